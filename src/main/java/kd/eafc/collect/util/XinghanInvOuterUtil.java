/*
 * Talks to a remote invoice service over HTTP and returns each parsed JSON response, or null when
 * input, settings or the token are missing. It gets an access token in two steps, an app token and
 * then a user login, and caches that token. getCacheToken copies the connection settings from
 * ConfigHelper into static fields, and each public query method calls it first, so baseUrl is set
 * before it is put into a request URL. defaultSetting separately seeds the eafc_global_params
 * entity with the invoice status and source keys when they are unset.
 */
package kd.eafc.collect.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class XinghanInvOuterUtil {
    private static Log logger = LogFactory.getLog(XinghanInvOuterUtil.class);

    // 星瀚请求地址
    private static String baseUrl;
    // 代理服务地址
    private static String proxy = "";
    // 应用appId
    private static String appId;
    // 应用秘钥
    private static String appSecret;
    // app调用令牌
    private static String appToken;
    // 手机号（注册用户）
    private static String phoneNum;
    // 用户令牌
    private static String accessToken;
    // 加密密钥
    private static String encryptKey;
    // 账套编码
    private static String accountId;
    // 租户
    private static String tenantId;
    // 影像识别匹配单据参数
    private static String XingHanInvUrl = "/kapi/app/rim/queryCover?access_token=";
    // 发票查询地址
    private static String invoiceQueryUrl = "/kapi/app/rim/message?access_token=";

    /**
     * Cache key under CacheDbEnum.EAFC for the access token; the token lives for CACHE_TIME_OUT
     * seconds, and once it expires the next call logs in again.
     */
    private static String CACHE_TOKEN_CACHE ="cache_access_token";
    private static final int CACHE_TIME_OUT = 600; // 600 seconds

    /**
     * Sent as messageType in the envelope of every invoice query.
     */
    private static final String MESSAGE_TAPE = "invoiceQuery"; // 查询方式

    /**
     * pageNo and pageSize are sent only by the query by invoice code and number.
     */
    private static final int PAGE_NO = 1; // 当前页码
    private static final int PAGE_SIZE = 0; // 一页多少条

    private static final String USER_TYPE="Mobile";

    private static final String LANGUAGE="zh_CN";

    /**
     * Reloads all six settings on every call, even on a cache hit, because later code reads
     * baseUrl, appId and phoneNum from these static fields. It returns the cached token when it is
     * non-empty and otherwise logs in through getAccessToken.
     */
    public static String getCacheToken(){
        baseUrl = ConfigHelper.getValue("eafc_inv_url");
        appId = ConfigHelper.getValue("eafc_inv_appid");
        appSecret = ConfigHelper.getValue("eafc_inv_appsecret");
        phoneNum = ConfigHelper.getValue("eafc_inv_phonenum");
        accountId = ConfigHelper.getValue("eafc_inv_accountid");
        tenantId = ConfigHelper.getValue("eafc_inv_tenentid");

        String token = CacheHelper.get(CacheDbEnum.EAFC, CACHE_TOKEN_CACHE);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }

        // 获取新的token
        String accessToken = getAccessToken(baseUrl, appId, appSecret, phoneNum, accountId, tenantId);
        // An empty token is not cached, so a failed login is retried on the next call rather than
        // being held for 600 seconds.
        if (StringUtils.isNotEmpty(accessToken)) {
            CacheHelper.put(CacheDbEnum.EAFC, CACHE_TOKEN_CACHE, accessToken, CACHE_TIME_OUT);
        }
        return accessToken;
    }

    /**
     * 获取AccessToken
     */
    private static String getAccessToken(String baseurl, String appId, String appSecret, String phoneNum, String accountId, String tenantId) {
        JSONObject appParams = new JSONObject();
        String appUrl = baseurl + "/api/getAppToken.do";
        appParams.put("appId", appId);
        appParams.put("appSecret", appSecret);
        appParams.put("accountId", accountId);
        appParams.put("tenantid", tenantId);
        // 日志中不输出秘钥
        JSONObject loggedAppParams = (JSONObject) appParams.clone();
        loggedAppParams.remove("appSecret");
        logger.info("getAppToken params :{}", JSON.toJSONString(loggedAppParams, true));
        String appTokenResult = HttpClientUtil.doPost(appUrl, appParams.toJSONString(), StandardCharsets.UTF_8.name());
        JSONObject appTokenJson = JSONObject.parseObject(appTokenResult);
        // parseObject yields null for an empty response, so both the parse result and its "data"
        // member are checked before use.
        JSONObject appTokenData = appTokenJson == null ? null : appTokenJson.getJSONObject("data");
        if (appTokenData == null) {
            logger.error("getAppToken failed, no data in response");
            return "";
        }
        String appToken = appTokenData.getString("app_token");

        JSONObject accessParams = new JSONObject();
        String accessUrl = baseurl + "/api/login.do";
        accessParams.put("user", phoneNum);
        accessParams.put("apptoken", appToken);
        accessParams.put("accountId", accountId);
        accessParams.put("tenantid", tenantId);
        accessParams.put("usertype", USER_TYPE);
        accessParams.put("language", LANGUAGE);
        // 日志中不输出令牌
        JSONObject loggedAccessParams = (JSONObject) accessParams.clone();
        loggedAccessParams.remove("apptoken");
        logger.info("getAccessToken params :{}", JSON.toJSONString(loggedAccessParams, true));
        String accessTokenResult = HttpClientUtil.doPost(accessUrl, accessParams.toJSONString(), StandardCharsets.UTF_8.name());
        JSONObject accessTokenJson = JSONObject.parseObject(accessTokenResult);
        JSONObject accessTokenData = accessTokenJson == null ? null : accessTokenJson.getJSONObject("data");
        if (accessTokenData == null) {
            logger.error("getAccessToken failed, no data in response");
            return "";
        }
        return accessTokenData.getString("access_token");
    }

    /** 根据单据id获取电子影像数据
     */
    public static JSONObject getXinghanInvOuter(Map<String, Object> param) {
        String billId = (String)param.get("billId");
        String billType = (String) param.get("entityId");
        if (StringUtils.isBlank(billId)) {
            logger.info("无法获取星瀚收票数据,ID异常");
            return null;
        }
        if(StringUtils.isBlank(billType)){
            logger.info("无法获取星瀚收票数据,发票类型异常");
            return null;
        }
        if(StringUtils.isBlank(ConfigHelper.getValue("eafc_inv_url"))){
            return null;
        }

        if(StringUtils.isBlank(ConfigHelper.getValue("eafc_inv_appid"))){
            return null;
        }

        if(StringUtils.isBlank(ConfigHelper.getValue("eafc_inv_appsecret"))){
            return null;
        }

        if(StringUtils.isBlank(ConfigHelper.getValue("eafc_inv_phonenum"))){
            return null;
        }

        // The token may be empty here; getInvoice checks for that.
        String accessToken = getCacheToken();
        JSONObject invoice = getInvoice(billId,billType,accessToken);
        return invoice;
    }

    /**
     * 详细查询
     */
    private static JSONObject getInvoice(String billId,String billType,String accessToken) {
        if(StringUtils.isBlank(accessToken)){
            logger.info("获取token异常，请重试");
            return null;
        }
        // baseUrl was set by the getCacheToken call that produced accessToken.
        String url = baseUrl+XingHanInvUrl+accessToken;
        JSONObject params = new JSONObject();
        params.put("billType",billType);
        params.put("billId",billId);
        String result = HttpClientUtil.doPost(url, params.toJSONString(),StandardCharsets.UTF_8.name());
        return JSON.parseObject(result);
    }

    /**
     * 根据发票流水号查询发票详情
     */
    public static JSONObject getInvoiceBySerialNos(List<String> serialNos){
        String accessToken = getCacheToken();
        if(StringUtils.isBlank(accessToken)){
            logger.info("获取token异常，请重试");
            return null;
        }
        // Logs the settings used to get the token, but not the secret or the token.
        JSONObject params1 = new JSONObject();
        params1.put("baseUrl",baseUrl);
        params1.put("appId",appId);
        params1.put("phoneNum",phoneNum);
        logger.info("查询token参数：{}",params1);

        String url = baseUrl+invoiceQueryUrl+accessToken;
        // Logs the URL without the token appended to it.
        logger.info("查询请求地址：{}",baseUrl+invoiceQueryUrl);
        JSONObject data = new JSONObject();
        JSONArray serialNosArray = JSONArray.parseArray(JSON.toJSONString(serialNos));
        data.put("serialNos",serialNosArray);
        JSONObject params = new JSONObject();
        params.put("messageType",MESSAGE_TAPE);
        // Each request gets a fresh random messageId.
        String uuid = XinghanInvOuterUtil.generateUUID();
        params.put("messageId",uuid);
        params.put("data",data);
        String result = "";
        logger.info("查询发票参数：{}",params);
        try {
            result = HttpClientUtil.doPost(url, params.toJSONString(),StandardCharsets.UTF_8.name());
            logger.info("查询发票结果：{}",result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            logger.error("查询发票异常，请重试", e);
            return null;
        }

    }

    /**
     * Takes serialNos as JSON array text, for example "[\"A1\",\"B2\"]", and sends it as
     * data.serialNos. The text is parsed outside the try block, so malformed text throws instead
     * of returning null.
     */
    public static JSONObject getInvoiceBySerialNos(String  serialNos){
        String accessToken = getCacheToken();
        if(StringUtils.isBlank(accessToken)){
            logger.info("获取token异常，请重试");
            return null;
        }

        String url = baseUrl+invoiceQueryUrl+accessToken;
        JSONObject data = new JSONObject();
        JSONArray serialNosArray = JSONArray.parseArray(serialNos);
        data.put("serialNos",serialNosArray);
        JSONObject params = new JSONObject();
        params.put("messageType",MESSAGE_TAPE);
        String uuid = XinghanInvOuterUtil.generateUUID();
        params.put("messageId",uuid);
        params.put("data",data);
        String result = "";
        logger.info("查询发票参数：{}",params);
        try {
            result = HttpClientUtil.doPost(url, params.toJSONString(),StandardCharsets.UTF_8.name());
            logger.info("查询发票结果：{}",result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            logger.error("查询发票异常，请重试", e);
            return null;
        }

    }


    /**
     * Queries by invoice code and number instead of serial numbers, sending page 1 with PAGE_SIZE
     * in the same envelope. Failures are logged and return null.
     */
    public static JSONObject getInvoiceByInvocieCodeNo(String invoiceCode,String invoiceNo){
        String accessToken = getCacheToken();
        if(StringUtils.isBlank(accessToken)){
            logger.info("获取token异常，请重试");
            return null;
        }

        String url = baseUrl+invoiceQueryUrl+accessToken;
        JSONObject data = new JSONObject();
        data.put("pageNo",PAGE_NO);
        data.put("pageSize",PAGE_SIZE);
        data.put("invoiceCode",invoiceCode);
        data.put("invoiceNo",invoiceNo);
        JSONObject params = new JSONObject();
        params.put("messageType",MESSAGE_TAPE);
        String uuid = XinghanInvOuterUtil.generateUUID();
        params.put("messageId",uuid);
        params.put("data",data);
        String result = "";
        logger.info("查询发票参数：{}",params);
        try {
            result = HttpClientUtil.doPost(url, params.toJSONString(),StandardCharsets.UTF_8.name());
            logger.info("查询发票结果：{}",result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            logger.error("查询发票异常，请重试", e);
            return null;
        }

    }

    /**
     * 生成消息ID
     */
    public static String generateUUID(){
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * 初始化配置
     */
    public static void defaultSetting(){
        boolean awsInputSys = AwsInvoiceUtil.isAwsInputSys();
        logger.info("初始化星瀚收票配置开始,AWS配置：{}",awsInputSys);
        List<DynamicObject> list = new ArrayList<>();
        // AWS反哺且未配置发票来源时，默认启用AWS配置
        if(awsInputSys && StringUtil.isEmpty(ConfigHelper.getValue("eafc_inv_config"))){
            logger.info("初始化Aws配置");
            DynamicObject globalParam1 = BusinessDataServiceHelper.newDynamicObject("eafc_global_params");
            globalParam1.set("eafc_configkey", "eafc_inv_status");
            globalParam1.set("eafc_configvalue", "true");
            DynamicObject globalParam2 = BusinessDataServiceHelper.newDynamicObject("eafc_global_params");
            globalParam2.set("eafc_configkey", "eafc_inv_config");
            globalParam2.set("eafc_configvalue", "invAws");
            list.add(globalParam1);
            list.add(globalParam2);
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }else if(StringUtil.isEmpty(ConfigHelper.getValue("eafc_inv_status")) && StringUtil.isEmpty(ConfigHelper.getValue("eafc_iss_status"))){
            // 收票和开票状态均未配置时，默认启用星瀚收票（共同部署）
            logger.info("初始化星瀚收票配置（共同部署）");
            DynamicObject globalParam1 = BusinessDataServiceHelper.newDynamicObject("eafc_global_params");
            globalParam1.set("eafc_configkey", "eafc_inv_status");
            globalParam1.set("eafc_configvalue", "true");
            DynamicObject globalParam2 = BusinessDataServiceHelper.newDynamicObject("eafc_global_params");
            globalParam2.set("eafc_configkey", "eafc_inv_config");
            globalParam2.set("eafc_configvalue", "invInner");
            list.add(globalParam1);
            list.add(globalParam2);
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
    }
}
