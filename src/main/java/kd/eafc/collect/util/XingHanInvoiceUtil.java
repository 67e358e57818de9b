/*
 * Fetches invoice records from a remote invoicing service over HTTP and renames their fields for
 * local use. getInvoiceXingHanFpy first obtains an access token through getXingHanToken, which
 * uses cached tokens or calls getToken twice: first for an app token from app id and secret, then
 * for an access token from the configured user and that app token. The invoice query is sent as a
 * JSON envelope whose data field is Base64 of UTF-8 JSON. The Base64 response is decoded and
 * passed through changeJsonArr and changeJsonObj, which rename keys recursively using one of two
 * static key maps.
 */
package kd.eafc.collect.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * All members are static; the two key maps are filled once by the static initialisers and are only
 * read afterwards.
 */
public class XingHanInvoiceUtil {
    private static Log logger = LogFactory.getLog(XingHanInvoiceUtil.class);

	//请求参数
	private static final String APP_ID = "appId";
	private static final String APP_SECRET = "appSecret";
	private static final String TENANTID = "tenantid";
	private static final String ACCOUNT_ID = "accountId";

	//参数字符编码
	private static final String CHARSET = "utf-8";

	//返回结果字段
	private static final String STATE_SUCCESS = "success";
	private static final String USER = "user";
	private static final String STATE = "state";
	private static final String DATA = "data";
	private static final String APP_TOKEN = "app_token";
	private static final String ACCESS_TOKEN = "access_token";

	// 缓存apptoken的字段名
	private static final String APPTOKEN = "apptoken";

	// redis缓存过期时间 10分钟
	private static int CACHE_TIME_OUT = 10 * 60;

	// 获取apptoken的url
	private static final String APPTOKENURL = "/api/getAppToken.do";

	// 获取accesstoke的url
	private static final String ACCESSTOKENURL = "/api/login.do";

	//开票接口

	private static String XINGHAN_OUTPUT_INVOICE_URL = "/kapi/app/sim/openApi?access_token=";

	// 仓穹的appTokenkey
	private static final String ERP_CANGQIONG_APP_TOKEN_KEY = "ERP_CANGQIONG_APP_TOKEN_KEY:";
	// 仓穹的accessTokenkey
	private static final String ERP_CANGQIONG_ACCESS_TOKEN_KEY = "ERP_CANGQIONG_ACCESS_TOKEN_KEY:";


	/**
	 * Renames fields of the serial-number query result, e.g. goods becomes items and invoiceNumber
	 * becomes invoiceNo; includeTaxAmount and mergeDifferTaxAmount both map to totalTaxAmount, so
	 * if both appear, whichever is visited later overwrites the other.
	 */
	private static Map<String,String> keyMap = Maps.newHashMap();
	/**
	 * Renames fields of the code-and-number query result; unlike keyMap it uses invoiceDetail and
	 * invoiceNum as source keys, maps totalTaxAmount to itself and has no contractNo entry.
	 */
	private static Map<String,String> keyMapSingle = Maps.newHashMap();

	/**
	 * INVOICE_QUERY is sent when no serial number is given, BILL_INVOICE_QUERY when one is; both
	 * requests carry BUSINESS_SYSTEM_CODE.
	 */
	private static final String INVOICE_QUERY = "INVOICE.QUERY";
	private static final String BILL_INVOICE_QUERY = "BILL.INVOICE.QUERY";
	private static final String BUSINESS_SYSTEM_CODE = "EAFC_ARCHIVE";

	static {
		keyMap.put("buyerAddressAndTel","buyerAddressPhone");
		keyMap.put("buyerBankAndAccount","buyerAccount");
		keyMap.put("buyerRecipientMail","buyerEmail");
		keyMap.put("buyerRecipientPhone","buyerMobilePhone");
		keyMap.put("buyerTaxpayerId","buyerTaxNo");
		keyMap.put("skm","fwm");
		keyMap.put("contractNo","orderNo");
		keyMap.put("deviceNo","machineNo");
		keyMap.put("goods","items");
		keyMap.put("amount","detailAmount");
		keyMap.put("lineProperty","discountType");
		keyMap.put("price","unitPrice");
		keyMap.put("privilegeContent","preferentialPolicy");
		keyMap.put("quantity","num");
		keyMap.put("revenueCode","goodsCode");
		keyMap.put("specification","specModel");
		keyMap.put("taxAmount","taxAmount");
		keyMap.put("units","unit");
		keyMap.put("invoiceFileUrl","pdfurl");
		keyMap.put("invoiceImageUrl","snapshotUrl");
		keyMap.put("includeTaxAmount","totalTaxAmount");
		keyMap.put("invoiceNumber","invoiceNo");
		keyMap.put("invoiceProperty","type");
		keyMap.put("mergeDifferTaxAmount","totalTaxAmount");
		keyMap.put("originalInvoiceNumber","originalInvoiceNo");
		keyMap.put("sellerAddressAndTel","salerAddressPhone");
		keyMap.put("sellerBankAndAccount","salerAccount");
		keyMap.put("sellerName","salerName");
		keyMap.put("sellerTaxpayerId","salerTaxNo");
		keyMap.put("invoicePdfFileUrl","taxPdfUrl");
		keyMap.put("invoiceXmlFileUrl","taxXmlUrl");
	}


	static {
		keyMapSingle.put("buyerAddressAndTel","buyerAddressPhone");
		keyMapSingle.put("buyerBankAndAccount","buyerAccount");
		keyMapSingle.put("buyerRecipientMail","buyerEmail");
		keyMapSingle.put("buyerRecipientPhone","buyerMobilePhone");
		keyMapSingle.put("buyerTaxpayerId","buyerTaxNo");
		keyMapSingle.put("skm","fwm");
		keyMapSingle.put("deviceNo","machineNo");
		keyMapSingle.put("invoiceDetail","items");
		keyMapSingle.put("amount","detailAmount");
		keyMapSingle.put("lineProperty","discountType");
		keyMapSingle.put("price","unitPrice");
		keyMapSingle.put("privilegeContent","preferentialPolicy");
		keyMapSingle.put("quantity","num");
		keyMapSingle.put("revenueCode","goodsCode");
		keyMapSingle.put("specification","specModel");
		keyMapSingle.put("taxAmount","taxAmount");
		keyMapSingle.put("units","unit");
		keyMapSingle.put("invoiceFileUrl","pdfurl");
		keyMapSingle.put("invoiceImageUrl","snapshotUrl");
		keyMapSingle.put("includeTaxAmount","totalTaxAmount");
		keyMapSingle.put("invoiceNum","invoiceNo");
		keyMapSingle.put("invoiceProperty","type");
		keyMapSingle.put("totalTaxAmount","totalTaxAmount");
		keyMapSingle.put("originalInvoiceNumber","originalInvoiceNo");
		keyMapSingle.put("sellerAddressAndTel","salerAddressPhone");
		keyMapSingle.put("sellerBankAndAccount","salerAccount");
		keyMapSingle.put("sellerName","salerName");
		keyMapSingle.put("sellerTaxpayerId","salerTaxNo");
		keyMapSingle.put("invoicePdfFileUrl","taxPdfUrl");
		keyMapSingle.put("invoiceXmlFileUrl","taxXmlUrl");
	}

	/**
	 * Returns a cached or newly fetched access token, or null if either step fails. The only
	 * up-front check is on accountId; the other settings are used as read, even if empty. Both
	 * cache keys end with the configured user, e.g. user u1 gives ERP_CANGQIONG_APP_TOKEN_KEY:u1.
	 */
	public static String getXingHanToken(){
		String noticeUrl = ConfigHelper.getValue("eafc_iss_url");
		String accountId = ConfigHelper.getValue("eafc_iss_accountid");
		String appId = ConfigHelper.getValue("eafc_iss_appid");
		String appSecret = ConfigHelper.getValue("eafc_iss_appsecret");
		String tenantid = ConfigHelper.getValue("eafc_iss_tenantid");
		String user = ConfigHelper.getValue("eafc_iss_phonenum");

		logger.info("NoticeErpService params: Url :{}, accountId :{}, appId :{}, tenantid :{}, user :{}", noticeUrl, accountId,
				appId, tenantid, user);

		if(!StringUtils.isNotEmpty(accountId)){
			logger.info("NoticeErpService Notify ERP system that required parameters are missing!");
			return null;
		}
		//获取APP_TOKEN
		//从redis中获取
		String appTokenKey = ERP_CANGQIONG_APP_TOKEN_KEY+user;
		// Lookups read CacheDbEnum.EAFC, while getToken stores newly fetched tokens under
		// CacheDbEnum.COLLECT with the same key.
		String appToken = CacheHelper.get(CacheDbEnum.EAFC, appTokenKey);
		if(StringUtils.isEmpty(appToken)){//如果没拿到
			appToken = getToken(noticeUrl, accountId, appId, appSecret, tenantid, APP_ID, APP_SECRET, APPTOKENURL,
					"NoticeErpService appTokenUrlAppend :{}, getappTokenResult :{}",
					"NoticeErpService getAppToken error! state :{}", APP_TOKEN,
					"NoticeErpService getAppToken error! appToken is null!", appTokenKey);
			//如果没获取到apptoken
			if(appToken == null) {
				return null;
			}
		}
		//获取ACCESS_TOKEN
		//从redis中获取
		String accessTokenKey = ERP_CANGQIONG_ACCESS_TOKEN_KEY+user;
		String accessToken = CacheHelper.get(CacheDbEnum.EAFC, accessTokenKey);
		if(StringUtils.isEmpty(accessToken)) {
			// The second call reuses getToken with different fields: the user goes under "user"
			// and the app token under "apptoken". It posts to the login path and reads
			// access_token from data.
			accessToken = getToken(noticeUrl, accountId, user, appToken, tenantid, USER, APPTOKEN, ACCESSTOKENURL,
					"NoticeErpService accessTokenUrlAppend :{}, getaccessTokenResult :{}",
					"NoticeErpService getAccessToken error! state :{}", ACCESS_TOKEN,
					"NoticeErpService getAccessToken error! accessToken is null!", accessTokenKey);
			// 如果没获取到access_token
			if(accessToken == null) {
				return null;
			}
		}
		return accessToken;
	}

	/**
	 * 向第三方请求token
	 */
	public static String getToken(String noticeUrl, String accountId, String paramVal1, String paramVal2, String tenantid,
								  String param1, String param2, String tokenUrl, String logMsg1, String logMsg2, String token_key,
								  String logMsg3, String token_redis_key) {
		// For the app token call the body becomes {appId, appSecret, tenantid when non-empty,
		// accountId}, posted to noticeUrl plus tokenUrl.
		JSONObject getTokenParams = new JSONObject();
		getTokenParams.put(param1, paramVal1);
		getTokenParams.put(param2, paramVal2);
		String usertype = "";
		if(StringUtils.isNotEmpty(usertype)) {
			getTokenParams.put("usertype", usertype);
		}
		if(StringUtils.isNotEmpty(tenantid)) {
			getTokenParams.put(TENANTID, tenantid);
		}
		getTokenParams.put(ACCOUNT_ID, accountId);
		// 获取token的全路径
		String tokenUrlAppend = noticeUrl + tokenUrl;
		// 执行请求获取token
		String getTokenResult = HttpClientUtil.doPost(tokenUrlAppend, getTokenParams.toJSONString(), CHARSET);
		logger.info(logMsg1, tokenUrlAppend, getTokenResult);
		// 解析结果
		JSONObject getTokenResultJsonObejct = JSONObject.parseObject(getTokenResult);
		String state = getTokenResultJsonObejct.getString(STATE);
		// Any state other than exactly "success", including a missing state, is logged and returns
		// null without caching anything.
		if(!STATE_SUCCESS.equals(state)) {
			logger.info(logMsg2, state);
			return null;
		}
		JSONObject getTokenResultDataJsonObejct = getTokenResultJsonObejct.getJSONObject(DATA);
		String token = getTokenResultDataJsonObejct.getString(token_key);
		if(StringUtils.isEmpty(token)) {
			logger.info(logMsg3);
			return null;
		}
		// Only a non-empty token reaches the cache, stored under token_redis_key with
		// CACHE_TIME_OUT (600) as its timeout.
		CacheHelper.put(CacheDbEnum.COLLECT, token_redis_key, token, CACHE_TIME_OUT);
		return token;
	}

	/**
	 * 调用星瀚接口获取发票信息
	 * @param salerTaxNo 归档组织销售方纳税人识别号
	 */
	public static JSONArray getInvoiceXingHanFpy(String serialNo, String salerTaxNo,String invoiceCode,String invoiceNo){
		try {
			// Both query forms need the seller tax number, so without it the method returns null
			// before requesting a token.
			if(StringUtils.isEmpty(salerTaxNo)){
				logger.error("\u65e0\u6cd5\u83b7\u53d6\u661f\u701a\u5f00\u7968\u6570\u636e\uff0c\u5f52\u6863\u7ec4\u7ec7\u672a\u914d\u7f6e\u7a0e\u53f7\uff01");
				return null;
			}
			//获取token
			String accessToken = getXingHanToken();
			if(accessToken == null){
				logger.error("\u65e0\u6cd5\u83b7\u53d6\u661f\u701a\u5f00\u7968\u6570\u636e\uff0c\u8bf7\u68c0\u67e5\u661f\u701a\u63a5\u53e3\u914d\u7f6e\uff01");
				return null;
			}
			String noticeUrl = ConfigHelper.getValue("eafc_iss_url");
			// The access token travels as a query parameter appended to the invoice endpoint path.
			String url = noticeUrl  + XINGHAN_OUTPUT_INVOICE_URL +accessToken;
			// An empty serial number selects the lookup by invoice code and number. Otherwise the
			// serial number is added to the query and the bill interface code is used.
			if(StringUtil.isEmpty((Object) serialNo)) {
				JSONObject params = new JSONObject();
				//构建请求对象
				params.put("requestId", System.currentTimeMillis());
				params.put("businessSystemCode", BUSINESS_SYSTEM_CODE);
				params.put("interfaceCode", INVOICE_QUERY);
				Map<String,String> dataObject = new HashMap<>();
				dataObject.put("sellerTaxpayerId",salerTaxNo);
				dataObject.put("invoiceCode",invoiceCode);
				// Start and end numbers are equal, so the range covers exactly one invoice number.
				dataObject.put("invoiceNumberS",invoiceNo);
				dataObject.put("invoiceNumberE",invoiceNo);

				// The query map is serialised to JSON, encoded as UTF-8 bytes and Base64-encoded;
				// getBytes with a named charset is what can throw the caught
				// UnsupportedEncodingException.
				params.put("data", Base64.getEncoder().encodeToString(JSON.toJSONString(dataObject).getBytes(CHARSET)));
				String erpResult = HttpClientUtil.doPost(url, params.toJSONString(), CHARSET);
				logger.info("XingHanInvoiceByCode result:{},  url :{}, params :{}",erpResult,url,params);

				JSONObject resultObject = JSON.parseObject(erpResult);
				// Success requires errorCode to equal the string "0"; a numeric value or a missing
				// field takes the failure path and returns null.
				if (!"0".equals((resultObject.get("errorCode")))) {
					logger.info("\u661f\u701a\u5f00\u7968\u67e5\u8be2\u63a5\u53e3\u8fd4\u56de\u53d1\u7968\u6570\u636e\u5f02\u5e38,{}",erpResult);
					logger.error("\u65e0\u6cd5\u83b7\u53d6\u5230\u53d1\u7968,\u661f\u701a\u63a5\u53e3\u8fd4\u56de\u7ed3\u679c"+erpResult);
					return null;
				}
				// The response mirrors the request: Base64 text decoded to UTF-8 JSON and parsed
				// as an array of invoices.
				byte[] data = Base64.getDecoder().decode(resultObject.getString("data"));
				JSONArray jsonArray = JSONArray.parseArray(new String(data, CHARSET));
				//转换报文字段的格式
				jsonArray = changeJsonArr(jsonArray,keyMapSingle);
				return jsonArray;
			}else{
				JSONObject params = new JSONObject();
				//构建请求对象
				params.put("requestId", System.currentTimeMillis());
				params.put("businessSystemCode", BUSINESS_SYSTEM_CODE);
				params.put("interfaceCode", BILL_INVOICE_QUERY);
				Map<String,String> object = new HashMap<>();
				object.put("sellerTaxpayerId",salerTaxNo);
				object.put("serialNo",serialNo);
				object.put("invoiceCode",invoiceCode);
				object.put("invoiceNumberS",invoiceNo);
				object.put("invoiceNumberE",invoiceNo);

				params.put("data", Base64.getEncoder().encodeToString(JSON.toJSONString(object).getBytes(CHARSET)));
				String erpResult = HttpClientUtil.doPost(url, params.toJSONString(), CHARSET);
				logger.info("XingHanInvoiceBySerialNo result:{},  url :{}, params :{}",erpResult,url,params);

				JSONObject jsonObject = JSON.parseObject(erpResult);
				if (!"0".equals((jsonObject.get("errorCode")))) {
					logger.info("\u661f\u701a\u5f00\u7968\u67e5\u8be2\u63a5\u53e3\u8fd4\u56de\u53d1\u7968\u6570\u636e\u5f02\u5e38,{}",erpResult);
					logger.error("\u65e0\u6cd5\u83b7\u53d6\u5230\u53d1\u7968,\u661f\u701a\u63a5\u53e3\u8fd4\u56de\u7ed3\u679c"+erpResult);
					return null;
				}

				byte[] data = Base64.getDecoder().decode(jsonObject.getString("data"));
				// Parsed as in the other branch, but here each element wraps an invoiceList, and
				// only the first element's list is kept and renamed.
				JSONArray jsonArray = JSONArray.parseArray(new String(data, CHARSET));
				//转换报文字段的格式
				JSONArray invoiceList = jsonArray.getJSONObject(0).getJSONArray("invoiceList");
				invoiceList = changeJsonArr(invoiceList,keyMap);

				invoiceList.forEach(obj->{
					JSONObject objJson = (JSONObject)JSON.toJSON(obj);
					// invoiceDate arrives as epoch milliseconds; a non-zero value is replaced by a
					// yyyy-MM-dd string, while 0 or an absent field is left untouched.
					Long invoiceDate = objJson.getLong("invoiceDate");
					if(null!=invoiceDate && 0L!=invoiceDate){
						String invoiceDateStr = DateUtils.format(new Date(invoiceDate),"yyyy-MM-dd");
						objJson.put("invoiceDate",invoiceDateStr);
					}
				});

				return invoiceList;

			}



		}catch (UnsupportedEncodingException e){
				// Only encoding failures are caught here; they are logged and fall through to the
				// final null return, while runtime errors such as a malformed response reach the
				// caller.
				logger.error("\u83b7\u53d6\u661f\u701a\u53d1\u7968\u6570\u636e\u5f02\u5e38",e);
			logger.error("\u83b7\u53d6\u661f\u701a\u53d1\u7968\u6570\u636e\u5f02\u5e38;");
		}
		return null;

	}

	/**
	 * JsonArray转化公用方法
	 * @param keyMap key存报文中原来的字段名，值存修改后的字段名
	 */
	public static JSONArray changeJsonArr(JSONArray jsonArr, Map<String,String> keyMap) {
		// Builds a new array rather than editing the input; elements that are not JSONObjects,
		// such as strings, numbers or nested arrays, are dropped from the result.
		JSONArray resJson = new JSONArray();
		for (int i = 0; i < jsonArr.size(); i++) {
			if (jsonArr.get(i) instanceof JSONObject) {
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				resJson.add(changeJsonObj(jsonObj,keyMap));
			}

		}
		return resJson;
	}

	/**
	 * jsonobj转化公共方法
	 * @param keyMap key存报文中原来的字段名，值存修改后的字段名
	 */
	public static JSONObject changeJsonObj(JSONObject jsonObj,Map<String,String> keyMap) {
		JSONObject resJson = new JSONObject();
		// A null input yields an empty object.
		if(null != jsonObj){
			Set<String> keySet = jsonObj.keySet();
			for (String key : keySet) {
				// A key is renamed when keyMap has it and kept otherwise; nested objects and
				// arrays are renamed recursively with the same map, so {"goods":[{"price":1}]}
				// with keyMap becomes {"items":[{"unitPrice":1}]}.
				String resKey = keyMap.get(key)==null?key:keyMap.get(key);
				//如果属于json对象需要再处理一次
				if (jsonObj.get(key) instanceof JSONObject) {
					JSONObject jsonobj1 = jsonObj.getJSONObject(key);
					resJson.put(resKey, changeJsonObj(jsonobj1,keyMap));
				}else if (jsonObj.get(key) instanceof JSONArray) {
					JSONArray jsonArr = jsonObj.getJSONArray(key);
					resJson.put(resKey, changeJsonArr(jsonArr,keyMap));
				} else {
					resJson.put(resKey, jsonObj.get(key));
				}

			}
		}

		return resJson;
	}
}
