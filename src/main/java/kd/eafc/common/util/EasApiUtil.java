/*
 * Calls the legacy ERP OpenAPI. It reads all global parameters with the eas_ prefix and copies the
 * authentication values into a JSON body, together with the caller's api name and data. It then
 * posts the body and parses the reply. A missing URL, an empty reply and a non-JSON reply all
 * return the same shape, errCode 1 plus an errMsg, so callers check errCode.
 */
package kd.eafc.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.helper.ConfigHelper;

/**
 * 旧版 ERP 的 OpenAPI 调用：POST {eas_url}，请求体为认证参数（全局参数 eas_*）加 api 与 data
 */
public class EasApiUtil {

    private static final Log logger = LogFactory.getLog(EasApiUtil.class);

    private EasApiUtil() {
    }

    /**
     * @param param {api: "Facade-method", data: [...]}
     * @return 接口返回；失败时为 {errCode: 1, errMsg: ...}
     */
    public static JSONObject getEasData(Map<String, Object> param) {
        Map<String, String> config = ConfigHelper.getValueMap("eas_");
        String url = config.get("eas_url");
        // The error object is built once up front and filled with a different errMsg on each
        // failure branch.
        JSONObject error = new JSONObject();
        error.put("errCode", 1);
        if (StringUtil.isBlank(url)) {
            error.put("errMsg", "未配置全局参数eas_url");
            return error;
        }
        JSONObject body = new JSONObject();
        body.put("authPattern", config.get("eas_authPattern"));
        body.put("dcName", config.get("eas_dcName"));
        body.put("isEncodePwd", config.get("eas_isEncodePwd"));
        body.put("language", config.get("eas_language"));
        body.put("user", config.get("eas_user"));
        body.put("password", config.get("eas_password"));
        body.put("appid", config.get("eas_appid"));
        body.put("api", param.get("api"));
        // data is serialized to a JSON string and sent as a string field inside the body, not as a
        // nested object.
        body.put("data", JSON.toJSONString(param.get("data")));
        String result = HttpClientUtil.doPost(url, body.toJSONString(), "UTF-8");
        if (StringUtil.isBlank(result)) {
            error.put("errMsg", "ERP接口无返回");
            return error;
        }
        try {
            // A reply that parses as JSON is returned as is, even when it reports an error of its
            // own.
            return JSON.parseObject(result);
        } catch (RuntimeException e) {
            logger.error("ERP接口返回不是JSON:" + result, e);
            error.put("errMsg", result);
            return error;
        }
    }
}
