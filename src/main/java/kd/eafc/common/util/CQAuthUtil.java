/*
 * Gets an access token from the platform OpenAPI in two POST calls. The app credentials obtain an
 * app token, and that token is sent with the user to log in and get the access token. Both calls
 * share one response check, so a failure at either step ends the chain with a KDBizException.
 */
package kd.eafc.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 平台 OpenAPI 认证：先取 app_token（/api/getAppToken.do），再登录取 access_token（/api/login.do）
 */
public class CQAuthUtil {

    private static final Log logger = LogFactory.getLog(CQAuthUtil.class);

    public static final String APP_TOKEN_URL = "/api/getAppToken.do";

    public static final String LOGIN_URL = "/api/login.do";

    private CQAuthUtil() {
    }

    public static String getAccessToken(String tenantId, String accountId, String appId, String appSecret,
                                        String user, String userType, String baseUrl) {
        JSONObject appParams = new JSONObject();
        appParams.put("appId", appId);
        appParams.put("appSecret", appSecret);
        appParams.put("tenantid", tenantId);
        appParams.put("accountId", accountId);
        JSONObject appData = call(baseUrl + APP_TOKEN_URL, appParams, "AppToken");
        String appToken = appData.getString("app_token");

        JSONObject loginParams = new JSONObject();
        loginParams.put("user", user);
        loginParams.put("usertype", userType);
        loginParams.put("apptoken", appToken);
        loginParams.put("tenantid", tenantId);
        loginParams.put("accountId", accountId);
        JSONObject loginData = call(baseUrl + LOGIN_URL, loginParams, "AccessToken");
        return loginData.getString("access_token");
    }

    /**
     * Posts params as a UTF-8 JSON body through HttpClientUtil.doPost and returns the data object.
     * A blank reply, a state other than "success", or a missing data object each throw, and only
     * the non-blank failure logs the raw reply. A reply that is not JSON fails inside
     * JSON.parseObject.
     */
    private static JSONObject call(String url, JSONObject params, String name) {
        String result = HttpClientUtil.doPost(url, params.toJSONString(), "UTF-8");
        if (StringUtil.isBlank(result)) {
            throw new KDBizException("获取" + name + "失败：返回结果为空");
        }
        JSONObject json = JSON.parseObject(result);
        if (!"success".equals(json.getString("state")) || json.getJSONObject("data") == null) {
            logger.info("获取" + name + "失败:" + result);
            throw new KDBizException("获取" + name + "失败");
        }
        return json.getJSONObject("data");
    }
}
