/*
 * Shows the full text of a log entry in a form opened with custom parameters id and type. Types 1
 * and 2 load the request log and read its parameter or result field. Any other type loads the
 * project execution sub log and reads its data field. formatJson then pretty-prints JSON objects
 * and leaves any other text as it is before the text is put into eafc_full_text.
 */
package kd.eafc.collect.formplugin.integrate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.util.StringUtil;

public class DataSourceRequestViewFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object id = formShowParameter.getCustomParam("id");
        // The type parameter is cast straight to int, so the opener must pass it as an integer.
        int type = (int) formShowParameter.getCustomParam("type");
        String jsonStr;
        //数据抽取，没有请求参数和请求结果
        if (type == 1 || type == 2) {
            getView().setFormTitle(new LocaleString(type == 1 ? "查看完整请求参数" : "查看完整请求结果"));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eafc_im_ds_request_log");
            jsonStr = dynamicObject.getString(type == 1 ? "eafc_request_param_tag" : "eafc_request_result_tag");
        } else {
            getView().setFormTitle(new LocaleString("查看完整数据"));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eafc_im_proj_exec_sub_log");
            jsonStr = dynamicObject.getString("eafc_data_json_tag");
        }
        getModel().setValue("eafc_full_text", formatJson(jsonStr));
    }

    /**
     * Blank input gives "". Text that starts with "{" and ends with "}" is parsed as a JSON object
     * and pretty-printed with null values kept and tabs turned into four spaces. Anything else,
     * such as "[1]" or plain text, is returned as is.
     */
    private String formatJson(String result) {
        if (StringUtil.isBlank(result)) {
            return "";
        }
        //是否是json，如果是字符串则不做处理
        if (result.startsWith("{") && result.endsWith("}")) {
            return JSON.toJSONString(JSON.parseObject(result), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    ");
        }
        return result;
    }
}
