/*
 * Supports editing a data source record (eafc_im_ds). When its type changes, the type's input
 * parameter rows are copied into the input grid and, unless the type is numbered "2", its output
 * rows into the output grid. Saving is cancelled when checkDuplicate finds the type already used
 * in the same group. The test operation is refused on an unsaved record; once it goes through,
 * afterDoOperation opens a modal test form. That form receives a map from buildTestParams built
 * from the form fields and the group's eafc_im_system record.
 */
package kd.eafc.collect.formplugin.integrate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.util.XmlUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class DataSourceFormPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (StringUtil.equals(key, "eafc_im_dstype")) {
            ChangeData[] changeData = e.getChangeSet();
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            // Clearing the type returns early, so both grids keep their current rows.
            if (newValue == null) {
                return;
            }
            // The full type record is loaded by its key, because the picked value may not carry
            // the entry collections.
            DynamicObject dstype = BusinessDataServiceHelper.loadSingleFromCache(newValue.getPkValue(), "eafc_im_dstype");
            this.getModel().deleteEntryData("eafc_entryentity_in");
            DynamicObjectCollection inParams = dstype.getDynamicObjectCollection("eafc_entryentity_in");
            if (CollectionUtils.isNotEmpty(inParams)) {
                // One row is created per input parameter, and inIndex[i] follows the iteration
                // order of inParams.
                int[] inIndex = this.getModel().batchCreateNewEntryRow("eafc_entryentity_in", inParams.size());
                int i = 0;

                for (DynamicObject param : inParams) {
                    this.getModel().setValue("eafc_req_param_name", param.get("eafc_req_param_name"), inIndex[i]);
                    this.getModel().setValue("eafc_req_param_type", param.get("eafc_req_param_type"), inIndex[i]);
                    this.getModel().setValue("eafc_req_param_desc", param.get("eafc_req_param_desc"), inIndex[i]);
                    this.getModel().setValue("eafc_req_param_need", param.get("eafc_req_param_need"), inIndex[i]);
                    // Every copied row gets eafc_req_param_sysset set to 1, as the output rows do
                    // below.
                    this.getModel().setValue("eafc_req_param_sysset", 1, inIndex[i]);
                    i++;
                }
            }
            // The output grid is always cleared but refilled only when the type number is not "2",
            // so a type numbered "2" ends with an empty output grid.
            this.getModel().deleteEntryData("eafc_entryentity_out");

            if(!StringUtil.equals(dstype.getString("number"),"2")){
                DynamicObjectCollection outParams = dstype.getDynamicObjectCollection("eafc_entryentity_out");
                if (CollectionUtils.isNotEmpty(outParams)) {
                    //输出参数
                    int[] outIndex = this.getModel().batchCreateNewEntryRow("eafc_entryentity_out", outParams.size());
                    int j = 0;
                    for (DynamicObject param : outParams) {
                        this.getModel().setValue("eafc_res_param_name", param.get("eafc_res_param_name"), outIndex[j]);
                        this.getModel().setValue("eafc_res_param_type", param.get("eafc_res_param_type"), outIndex[j]);
                        this.getModel().setValue("eafc_res_param_desc", param.get("eafc_res_param_desc"), outIndex[j]);
                        this.getModel().setValue("eafc_res_param_need", param.get("eafc_res_param_need"), outIndex[j]);
                        this.getModel().setValue("eafc_res_param_sysset", 1, outIndex[j]);
                        j++;
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
                // A true result from checkDuplicate means another record already uses this type in
                // this group.
                if (checkDuplicate()) {
                    this.getView().showErrorNotification("数据源类型已存在。");
                    args.setCancel(true);
                }
                break;

            case "test":
                //提示先保存
                if (this.getModel().getValue("id").equals(0L)) {
                    this.getView().showTipNotification("请先保存单据。");
                    args.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey) {

            case "test":
                // This runs only when beforeDoOperation did not cancel the test operation, so the
                // record has an id here.
                openDataSourceTestPage();
                break;
        }
    }

    /**
     * Returns true when saving would duplicate a type within a group. For a saved record whose
     * type is unchanged, it returns false without querying. Otherwise it filters eafc_im_ds by the
     * form's group and type. For a type not numbered "1", any matching row counts as a duplicate.
     * For type "1", the count must exceed 1.
     */
    private boolean checkDuplicate() {
        Object id = this.getModel().getValue("id");
        if (!id.equals(0L)) {
            //编辑保存，先确认数据源类型是否被改变
            DynamicObject ds = BusinessDataServiceHelper.loadSingleFromCache(id, "eafc_im_ds");
            DynamicObject oldDsType = ds.getDynamicObject("eafc_im_dstype");
            DynamicObject newDsType = (DynamicObject) this.getModel().getValue("eafc_im_dstype");
            // The identity test covers the case where both values are null, and the key comparison
            // covers two distinct objects for the same type.
            if (oldDsType == newDsType || (oldDsType != null && newDsType != null
                    && Objects.equals(oldDsType.getPkValue(), newDsType.getPkValue()))) {
                return false;
            }
        }
        // The group and type fields are dereferenced without a null check, so both must be set
        // when saving.
        QFilter systemFilter = new QFilter("group", "=", ((DynamicObject) this.getModel().getValue("group")).get("id"));
        QFilter dsTypeFilter = new QFilter("eafc_im_dstype", "=", ((DynamicObject) this.getModel().getValue("eafc_im_dstype")).get("id"));
        if (!StringUtil.equals(((DynamicObject) this.getModel().getValue("eafc_im_dstype")).getString("number"), "1")) {
            return ORM.create().exists("eafc_im_ds", new QFilter[]{systemFilter, dsTypeFilter});
        }
        // For type "1", a single matching row is not a duplicate; the count must be at least 2.
        return ORM.create().count(this.getClass().getName(), "eafc_im_ds",
                new QFilter[]{systemFilter, dsTypeFilter}) > 1;
    }

    /**
     * 展示测试页面
     */
    private void openDataSourceTestPage() {

        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParams(buildTestParams());
        fsp.setFormId("eafc_im_ds_test");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(true);
        this.getView().showForm(fsp);
    }

    /**
     * 构建测试页面参数
     *
     * @return 参数map
     */
    private Map<String, Object> buildTestParams() {
        // The map carries name, interfaceType, url and dsType in every case, plus branch-specific
        // keys for the test form.
        Map<String, Object> params = Maps.newHashMap();
        params.put("name", ((OrmLocaleValue) (this.getModel().getValue("name"))).getLocaleValue());
        DynamicObject system = BusinessDataServiceHelper.loadSingle(((DynamicObject) this.getModel().getValue("group"))
                .getPkValue(), "eafc_im_system");
        // The scheme is http when eafc_http_protocol is "1" and https otherwise, and the port is
        // appended only when non-zero; port 8080 adds ":8080", and port 0 adds nothing before the
        // request path.
        String url = String.format("%s://%s%s%s", ("1".equals(system.getString("eafc_http_protocol")) ? "http" : "https"),
                system.getString("eafc_ip"),
                system.getInt("eafc_port") != 0 ? (":" + system.getInt("eafc_port")) : "",
                this.getModel().getValue("eafc_request_url"));
        DynamicObjectCollection entity = this.getModel().getEntryEntity("eafc_entryentity_in");
        DynamicObjectCollection headerEntity = this.getModel().getEntryEntity("fpy_entryentity_header");
        Object interfaceType = this.getModel().getValue("eafc_interface_type");
        params.put("interfaceType", interfaceType);
        // Interface type "1" takes the HTTP path, and any other value builds a SOAP request.
        if ("1".equals(interfaceType)) {
            Object requestType = this.getModel().getValue("eafc_request_type");
            params.put("requestType", requestType);
            if (StringUtil.equals(requestType.toString(), "2")) {
                // Request type "2" sends a JSON body keyed by eafc_req_ds_param_name, falling back
                // to eafc_req_param_name when that is blank. A parameter of type "int" or "2"
                // gives an int default, and any other type a string. Two rows with the same key
                // make Collectors.toMap throw IllegalStateException.
                String param = JSON.toJSONString(entity.stream().collect(Collectors.toMap(p -> StringUtil.defaultIfBlank(p.getString("eafc_req_ds_param_name"), p.getString("eafc_req_param_name")), p -> {
                    if ("int".equals(p.getString("eafc_req_param_type")) || "2".equals(p.getString("eafc_req_param_type"))) {
                        return p.getInt("eafc_default_value");
                    }
                    return p.getString("eafc_default_value");
                })), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    ");
                params.put("param", param);
                String header = JSON.toJSONString(headerEntity.stream().collect(Collectors.toMap(p -> p.getString("fpy_req_header_name"), p -> p.getString("fpy_req_header_value"))), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    ");
                params.put("header", header);
            } else {
                // Other request types put the parameters in the query string without encoding;
                // rows a=1 and b=x give "?a=1&b=x", and an empty grid still appends "?".
                url = url + "?" + entity.stream().map(p -> StringUtil.defaultIfBlank(p.getString("eafc_req_ds_param_name"), p.getString("eafc_req_param_name")) + "=" + p.getString("eafc_default_value")).collect(Collectors.joining("&"));
            }
        } else {
            Object soapType = this.getModel().getValue("eafc_soap_type");
            params.put("soapType", soapType);
            params.put("namespace", this.getModel().getValue("eafc_ws_namespace"));
            params.put("method", this.getModel().getValue("eafc_ws_method"));
            params.put("soapAction", this.getModel().getValue("eafc_soap_action"));
            // The same key fallback applies, and default values are passed as strings.
            Map<String, Object> paramMap = entity.stream().collect(Collectors.toMap(p -> StringUtil.defaultIfBlank(p.getString("eafc_req_ds_param_name"), p.getString("eafc_req_param_name")), p -> p.getString("eafc_default_value")));

            // Soap type, namespace and method are passed as strings built with + "", so a null
            // field becomes "null".
            params.put("param", XmlUtils.getSoapXml(paramMap, soapType + "", this.getModel().getValue("eafc_ws_namespace") + "", this.getModel().getValue("eafc_ws_method") + ""));
        }
        // The url is stored last, so it includes any query string added in the HTTP branch.
        params.put("url", url);
        params.put("dsType", ((DynamicObject) this.getModel().getValue("eafc_im_dstype")).getString("number"));
        return params;

    }


}
