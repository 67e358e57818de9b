/*
 * Exchanges a signed archivesCode request for a remote access token. getToken(Map) checks that the
 * parameters are present and loads an enabled app configuration by archivesCode. It then checks
 * the MD5 signature and requires the timestamp to be within five minutes of server time. Only
 * after these checks does it call the remote service: first the app-token endpoint, then the login
 * endpoint with that app token. Results come back as a map whose errcode is "0000" on success or
 * 1000, 1001, 1002, 1003 or 1009 for the step that stopped it.
 */
package kd.eafc.collect.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.eafc.common.util.HttpClientUtil;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * @Description 归档服务认证接口
 */
public class ArchiveAuthTokenService {

    private static final Log log = LogFactory.getLog(ArchiveAuthTokenService.class);

    /**
     * Path appended to the configured fpy_baseurl for the first call.
     */
    public static final String getAppTokenUrl = "/api/getAppToken.do";

    /**
     * Path appended to fpy_baseurl for the second call, which returns the access token.
     */
    public static final String loginUrl = "/api/login.do";

    /**
     * 请求时间戳（毫秒）与服务器时间相差的最大值，超过则签名失效
     */
    public static final long TIMESTAMP_VALID_MILLIS = 5 * 60 * 1000L;

    public Map<String, Object> getToken(Map<String, Object> paramMap) {
        JSONObject result = new JSONObject();
        // 入参格式转化
        JSONObject requestJson = JSONObject.parseObject(JSONObject.toJSONString(paramMap));
        String archivesCode = requestJson.getString("archivesCode");
        Long timestamp = requestJson.getLong("timestamp");
        String sign = requestJson.getString("sign");
        log.info("aws入参：{}", archivesCode + "&" + timestamp + "&" + sign);
        // 参数校验
        if (StringUtils.isEmpty(archivesCode) || Objects.equals(timestamp,null) || StringUtils.isEmpty(sign)) {
            result.put("errcode", "1000");
            result.put("description", "参数错误");
            return result;
        }
        // 查询数据库
        QFilter filter1 = new QFilter("fpy_appid", "=", archivesCode);
        // Only configurations with fpy_status "1" are found, so a disabled app returns 1001 like
        // an unknown code.
        QFilter filter2 = new QFilter("fpy_status", "=", "1");
        DynamicObject config = QueryServiceHelper.queryOne("fpy_eafc_collect_app", "fpy_appid, " +
                        "fpy_app_secret, fpy_accountid, fpy_tenantid, fpy_user, fpy_usertype, fpy_status, fpy_baseurl",
                new QFilter[]{filter1, filter2});
        // 校验archivesCode
        if (config == null) {
            result.put("errcode", "1001");
            result.put("description", "archivesCode参数不合法");
            return result;
        }
        // 日志中不输出密钥
        Map<String, String> dbData = getDataFromDb(config);
        // The map is a fresh copy, so removing the secret affects only the logged data and leaves
        // config untouched.
        dbData.remove("appSecret");
        log.info("数据库返回数据：{}", dbData);
        // 校验签名
        String signStr = DigestUtils.md5Hex(archivesCode + config.getString("fpy_app_secret") + timestamp);
        if (!MessageDigest.isEqual(signStr.getBytes(StandardCharsets.UTF_8), sign.getBytes(StandardCharsets.UTF_8))) {
            result.put("errcode", "1002");
            result.put("description", "sign参数错误");
            return result;
        }
        // 校验时间戳，过期的签名不能再换取token
        if (Math.abs(System.currentTimeMillis() - timestamp) > TIMESTAMP_VALID_MILLIS) {
            result.put("errcode", "1003");
            result.put("description", "timestamp参数已过期");
            return result;
        }
        // 获取token返回
        try {
            String token = getToken(config);
            result.put("accessToken", token);
            result.put("tokenType", "bearer");
            // A fixed 43200 seconds is reported as the lifetime; it is not read from the remote
            // response.
            result.put("expiresTime", 12 * 60 * 60);
            result.put("errcode", "0000");
            return result;
        } catch (Exception e) {
            // The description joins the prefix with the exception message, which here is one of
            // the generic messages thrown by getAppToken or login.
            result.put("errcode", "1009");
            result.put("description", "获取token失败" + e.getMessage());
            return result;
        }
    }


    /**
     * 接口获取
     */
    private String getToken(DynamicObject config) {
        // 第一步 获取app_token
        String apptoken = getAppToken(config);
        // 第二步 登录 返回token
        return login(config, apptoken);
    }

    /**
     * 获取app_token
     */
    public String getAppToken(DynamicObject config) {
        // The request body carries the app id, secret, tenant and account from the configuration
        // row.
        JSONObject map = new JSONObject();
        map.put("appId", config.getString("fpy_appid"));
        map.put("appSecret", config.getString("fpy_app_secret"));
        map.put("tenantid", config.getString("fpy_tenantid"));
        map.put("accountId", config.getString("fpy_accountid"));
        String url = config.getString("fpy_baseurl") + getAppTokenUrl;
        try {
            String data = HttpClientUtil.doPost(url, map.toJSONString(), "UTF-8");
            if (StringUtils.isBlank(data)) {
                throw new KDBizException("获取AppToken失败：返回结果为空");
            }
            JSONObject json = JSON.parseObject(data);
            // Any state other than "success", including a missing state, is treated as failure.
            if (!"success".equals(json.getString("state"))) {
                throw new KDBizException("获取AppToken失败");
            }
            JSONObject respData = json.getJSONObject("data");
            log.info("获取apptoken成功");
            return respData.getString("app_token");
        } catch (Exception e) {
            // This catch also captures the KDBizException thrown above, so callers see only the
            // generic message, never the empty-response one.
            throw new KDBizException("获取AppToken失败");
        }
    }

    /**
     * 获取Token
     */
    public String login(DynamicObject config, String apptoken) {
        // The app token from the first call is sent together with the configured user, user type
        // and account.
        JSONObject params = new JSONObject();
        params.put("user", config.getString("fpy_user"));
        params.put("usertype", config.getString("fpy_usertype"));
        params.put("apptoken", apptoken);
        params.put("accountId", config.getString("fpy_accountid"));
        String url = config.getString("fpy_baseurl") + loginUrl;
        try {
            String data = HttpClientUtil.doPost(url, params.toJSONString(), "UTF-8");
            if (StringUtils.isBlank(data)) {
                throw new KDBizException("获取AccessToken失败：返回结果为空");
            }
            JSONObject json = JSON.parseObject(data);
            if (!"success".equals(json.getString("state"))) {
                throw new KDBizException("获取AccessToken失败");
            }
            JSONObject respData = json.getJSONObject("data");
            String token = respData.getString("access_token");
            log.info("获取token成功");
            return token;
        } catch (Exception e) {
            // Here too, every failure inside the try, including a missing data object, surfaces as
            // the same generic message.
            throw new KDBizException("获取AccessToken失败");
        }
    }

    /**
     * Maps the configuration columns to request-style keys; the appSecret entry is present, so
     * callers that log the map must remove it first.
     */
    public Map<String, String> getDataFromDb(DynamicObject dynamicObject){
        Map<String, String> map = new HashMap<>();
        map.put("appId", dynamicObject.getString("fpy_appid"));
        map.put("appSecret", dynamicObject.getString("fpy_app_secret"));
        map.put("tenantid", dynamicObject.getString("fpy_tenantid"));
        map.put("accountId", dynamicObject.getString("fpy_accountid"));
        map.put("user", dynamicObject.getString("fpy_user"));
        map.put("usertype", dynamicObject.getString("fpy_usertype"));
        map.put("fpy_baseurl", dynamicObject.getString("fpy_baseurl"));
        map.put("fpy_status", dynamicObject.getString("fpy_status"));
        return map;
    }

}
