/*
 * Wraps three remote HTTP services: an invoice query platform, an image (scan) system, and a bank
 * receipt document analyzer. Each service has a config reader that builds a JSON object from
 * ConfigHelper keys and returns null when the service is disabled. Each also has a token getter
 * that caches the access token in CacheHelper, and request methods that fetch the token, re-read
 * the config for the base url and append the token as an access_token query parameter. Every
 * config reader also writes the proxy host and port into static fields of HttpClientUtil, which
 * all later requests share. Scan files are downloaded with retries and stored through the
 * attachment file service.
 */
package kd.eafc.collect.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.model.archive.ScanBillInfo;
import kd.eafc.common.constant.syset.EafcInvsmAwsConstant;
import kd.eafc.common.constant.syset.FpyRecognitionConfigConstant;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.AES128;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.MD5;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

public class AwsInvoiceUtil {

    private static Log logger = LogFactory.getLog(AwsInvoiceUtil.class);

    /**
     * 发票查询url
     */
    public static final String QUERY_INVOICE_URL = "/m6/bill/invoice/serialnos/query";

    /**
     * Used only by getInvoiceBySerialNosOutput, whose response is read as a single data object
     * rather than an array.
     */
    public static final String GET_INVOICE_URL = "/m7/bill/invoice/group/query";

    /**
     * 获取token url
     */
    public static final String TOKEN_URL = "/base/oauth/token";

    /**
     * 影像获取token url
     */
    public static final String YX_TOKEN_URL = "/archivebase/scan/login/token";

    /**
     * aws平台token缓存
     */
    public static final String TOKEN_CACHE = "aws_access_token";

    /**
     * 影像系统token缓存
     */
    public static final String YX_TOKEN_CACHE = "aws_yx_access_token";

    /**
     * 缓存过期时间
     */
    private static int CACHE_TIME_OUT = 600;

    /**
     * 影像系统 明细及文件url
     */
    public static final String YX_GET_INFO_URL = "/imgsys/bill/outside/scanbill/getInfo";
    /**
     * getScanFile appends the fileId as a query parameter and treats the response body as the raw
     * file bytes.
     */
    public static final String YX_GET_FILE_URL = "/imgsys/bill/outside/scanbill/getFile";

    /**
     * Created once when the class loads and shared by every upload call.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    /**
     * Number of download attempts in getScanFile; a non-200 status and a thrown exception each use
     * one attempt, with no pause between attempts.
     */
    private static final int MAX_RETRIES = 3;

    //银行回单识别url
    public static final String DOCUMENT_ANALYZE_URL = "/ai/knowledge/nlpService/document/analyze";
    //aws文件识别 token 缓存
    public static final String REC_TOKEN_CACHE = "aws_rec_access_token";

    /**
     * aws平台获取token
     */
    public static String getAwsToken() {
        // A cache hit returns at once without reading the config, so the status check below runs
        // only when no cached token is present.
        String token = CacheHelper.get(CacheDbEnum.EAFC, TOKEN_CACHE);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }

        // Null means the status is empty or STOP; an empty string is returned so callers' isEmpty
        // test treats it as a failed token.
        JSONObject configJson = getAwsInvoiceConfigInfo();
        if (configJson == null) {
            return "";
        }

        String access_token = getTokenCommon(configJson);
        if (StringUtils.isNotEmpty(access_token)) {
            // Only non-empty tokens are cached with CACHE_TIME_OUT as the expiry, so a failed
            // fetch is retried on the next call.
            CacheHelper.put(CacheDbEnum.EAFC, TOKEN_CACHE, access_token, CACHE_TIME_OUT);
        }
        return access_token;
    }

    /**
     * Shared by the invoice and bank-recognition tokens; it reads the clientId, clientSecret and
     * url keys that both config readers put into the JSON.
     */
    public static String getTokenCommon(JSONObject configJson) {
        String clientId = configJson.getString("clientId");
        String clientSecret = configJson.getString("clientSecret");
        String url = configJson.getString("url");

        long times = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("client_id", clientId);
        // The sign is the MD5 of clientId, clientSecret and the millisecond timestamp joined
        // together; for example clientId "c", secret "s" and times 12345 sign the string
        // "cs12345".
        jsonObject.put("sign", MD5.md5crypt(clientId + clientSecret + times));
        jsonObject.put("timestamp", times);

        String requestUrl = url + TOKEN_URL;
        logger.info("getAwsToken url :{}, params:{}", requestUrl, jsonObject);
        String result = HttpClientUtil.doPost(requestUrl, jsonObject.toJSONString(), StandardCharsets.UTF_8.name());
        logger.info("getAwsToken result received :{}", StringUtils.isNotEmpty(result));
        if (StringUtils.isEmpty(result)) {
            return "";
        }
        // If the response has no access_token key this returns null, which callers treat like an
        // empty token and do not cache.
        return JSONObject.parseObject(result).getString("access_token");
    }


    /**
     * 获取aws发票数据
     */
    public static JSONArray getInvoiceBySerialNos(String serialNos, String invoiceCode, String invoiceNo) {
        // The token is fetched before the config, but the config is read again afterwards so that
        // the proxy fields are set before this request, even when the token came from the cache.
        String token = getAwsToken();
        if (StringUtils.isEmpty(token)) {
            logger.error("获取aws token失败");
            return null;
        }
        JSONObject configJson = getAwsInvoiceConfigInfo();
        if (configJson == null) {
            return null;
        }
        String url = configJson.getString("url");

        try {
            JSONObject paramJson = new JSONObject();
            paramJson.put("serialNos", serialNos);
            paramJson.put("invoiceCode", invoiceCode);
            paramJson.put("invoiceNo", invoiceNo);

            // The body is AES-encrypted with the eafc_encryptkey value, which is the same key the
            // config reader stores as encryptKey.
            String encryptStr = AES128.encrypt(paramJson.toJSONString(), ConfigHelper.getValue("eafc_encryptkey"));

            String requestUrl = url + QUERY_INVOICE_URL + "?access_token=" + token;

            Map<String, String> headerMap = new HashMap<>(4);
            headerMap.put("encType", "2");

            logger.info("getInvoiceBySerialNos url :{}, params :{}, encryptStr:{}", url + QUERY_INVOICE_URL, paramJson, encryptStr);

            // Any exception from this call, from the encryption or from parsing lands in the catch
            // below and turns into a null result.
            String result = HttpClientUtil.doPostException(requestUrl, encryptStr, headerMap, StandardCharsets.UTF_8.name());
            logger.info("getInvoiceBySerialNos  result :{}", result);

            if (StringUtils.isEmpty(result)) {
                logger.error("获取aws发票数据失败");
                return null;
            }

            // Returns the data array of the response, or null when the response has no data key.
            return JSONObject.parseObject(result).getJSONArray("data");

        } catch (Exception e) {
            logger.error("获取aws发票数据异常", e);
            return null;
        }
    }

    /**
     * 获取aws发票配置信息
     */
    public static JSONObject getAwsInvoiceConfigInfo() {
        // The service counts as disabled when eafc_aws_status is empty or equals the STOP value.
        String status = ConfigHelper.getValue("eafc_aws_status");
        if (StringUtils.isEmpty(status) || status.equals(EafcInvsmAwsConstant.AwsStatus.STOP.getValue())) {
            logger.error("未配置或启用aws发票授权配置");
            return null;
        }

        JSONObject json = new JSONObject();
        json.put("clientId", ConfigHelper.getValue("eafc_clientid"));
        json.put("clientSecret", ConfigHelper.getValue("eafc_clientsecret"));
        json.put("encryptKey", ConfigHelper.getValue("eafc_encryptkey"));
        json.put("url", ConfigHelper.getValue("eafc_aws_url"));

        // httpProxy设置
        String proxy = ConfigHelper.getValue("eafc_proxy");
        // The proxy string is split at its last colon; for example "proxy.local:3128" gives host
        // "proxy.local" and port 3128. A value without a colon leaves the current proxy fields
        // unchanged, and a non-numeric port makes Integer.valueOf throw NumberFormatException out
        // of this method.
        if (StringUtils.isNotEmpty(proxy)) {
            logger.info("getAwsInvoiceConfigInfo proxy={}", proxy);
            int lastIndex = proxy.lastIndexOf(':');
            if (lastIndex != -1) {
                String hostname = proxy.substring(0, lastIndex);
                String port = proxy.substring(lastIndex + 1);
                // These are static fields on HttpClientUtil, so whichever config reader ran last
                // decides the proxy for the next request of all three services.
                HttpClientUtil.httpProxyIp = hostname;
                HttpClientUtil.httpProxyPort = Integer.valueOf(port);
            }
        } else {
            // An empty proxy setting clears only the host; the port keeps its last value.
            HttpClientUtil.httpProxyIp = null;
        }
        return json;
    }

    /**
     * 获取aws 影像配置信息
     */
    public static JSONObject getAwsYXConfigInfo() {
        // Same pattern as the invoice config, read from the eafc_image_* keys and gated by
        // eafc_image_status.
        String status = ConfigHelper.getValue("eafc_image_status");
        if (StringUtils.isEmpty(status) || status.equals(EafcInvsmAwsConstant.AwsStatus.STOP.getValue())) {
            logger.error("未配置或启用aws发票授权配置");
            return null;
        }

        JSONObject json = new JSONObject();
        json.put("clientId", ConfigHelper.getValue("eafc_image_clientid"));
        json.put("clientSecret", ConfigHelper.getValue("eafc_image_clientsecret"));
        json.put("encryptKey", ConfigHelper.getValue("eafc_image_encryptkey"));
        json.put("url", ConfigHelper.getValue("eafc_image_url"));

        // httpProxy设置
        String proxy = ConfigHelper.getValue("eafc_image_proxy");
        // Uses the same last-colon proxy parsing and shared static fields as the invoice config.
        if (StringUtils.isNotEmpty(proxy)) {
            logger.info("getAwsYXConfigInfo proxy={}", proxy);
            int lastIndex = proxy.lastIndexOf(':');
            if (lastIndex != -1) {
                String hostname = proxy.substring(0, lastIndex);
                String port = proxy.substring(lastIndex + 1);
                HttpClientUtil.httpProxyIp = hostname;
                HttpClientUtil.httpProxyPort = Integer.valueOf(port);
            }
        } else {
            HttpClientUtil.httpProxyIp = null;
        }
        return json;
    }

    /**
     * 是否使用aws发票授权
     */
    public static boolean isAwsInputSys() {
        // Runs the same status test as getAwsInvoiceConfigInfo without building the config or
        // touching the proxy fields.
        String status = ConfigHelper.getValue("eafc_aws_status");
        logger.info("isAwsInputSys aws_status :{}", status);
        if (StringUtils.isEmpty(status) || status.equals(EafcInvsmAwsConstant.AwsStatus.STOP.getValue())) {
            return false;
        }
        return true;
    }

    /**
     * 是否使用aws影像系统
     */
    public static boolean isAwsYXSys() {
        // Runs the same status test as getAwsYXConfigInfo, with no side effects on the proxy.
        String status = ConfigHelper.getValue("eafc_image_status");
        logger.info("isAwsYXSys aws_status :{}", status);
        if (StringUtils.isEmpty(status) || status.equals(EafcInvsmAwsConstant.AwsStatus.STOP.getValue())) {
            return false;
        }
        return true;
    }

    /**
     * 获取aws 影像系统token
     */
    public static String getAwsYXToken() {
        // Has its own cache key, so image tokens and invoice tokens never overwrite each other.
        String token = CacheHelper.get(CacheDbEnum.EAFC, YX_TOKEN_CACHE);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }

        JSONObject configJson = getAwsYXConfigInfo();
        if (configJson == null) {
            return "";
        }
        String clientId = configJson.getString("clientId");
        String clientSecret = configJson.getString("clientSecret");
        String url = configJson.getString("url");

        long times = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        // This request body differs from getTokenCommon: it uses a camelCase clientId and adds
        // fixed fsource, fuserName and fphoneNumber fields.
        jsonObject.put("clientId", clientId);
        jsonObject.put("sign", MD5.md5crypt(clientId + clientSecret + times));
        jsonObject.put("timestamp", times);
        jsonObject.put("fsource", 1);
        jsonObject.put("fuserName", "admin");
        jsonObject.put("fphoneNumber", "admin");

        String requestUrl = url + YX_TOKEN_URL;
        logger.info("getAwsYXToken url :{}, params:{}", requestUrl, jsonObject);
        String result = HttpClientUtil.doPost(requestUrl, jsonObject.toJSONString(), StandardCharsets.UTF_8.name());
        logger.info("getAwsYXToken result received :{}", StringUtils.isNotEmpty(result));
        if (StringUtils.isEmpty(result)) {
            return "";
        }
        JSONObject tokenResultJson = JSONObject.parseObject(result);
        // The image system wraps its replies in an errcode envelope; any code other than "0000"
        // yields an empty token.
        String errcode = tokenResultJson.getString("errcode");
        if (!"0000".equals(errcode)) {
            return "";
        }
        // The token is read from data.accessToken and is cached only when it is non-empty.
        String access_token = tokenResultJson.getJSONObject("data").getString("accessToken");
        if (StringUtils.isNotEmpty(access_token)) {
            CacheHelper.put(CacheDbEnum.EAFC, YX_TOKEN_CACHE, access_token, CACHE_TIME_OUT);
        }
        return access_token;
    }

    /**
     * 从影像系统中调用接口统一获取影像明细信息
     */
    public static List<ScanBillInfo> getScanBillInfo(String scanBillNo) {
        // Used only to log how long the token fetch and the detail request took.
        Long startTime = System.currentTimeMillis();
        String token = getAwsYXToken();
        if (StringUtils.isEmpty(token)) {
            logger.error("getScanBillInfo 获取影像系统token失败");
            return null;
        }
        JSONObject configJson = getAwsYXConfigInfo();
        if (configJson == null) {
            return null;
        }
        String url = configJson.getString("url");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fscanBillNo", scanBillNo);

        String requestUrl = url + YX_GET_INFO_URL + "?access_token=" + token;
        logger.info("getScanInfo url :{}, params :{}", url + YX_GET_INFO_URL, jsonObject);
        String result = HttpClientUtil.doPost(requestUrl, jsonObject.toJSONString(), StandardCharsets.UTF_8.name());
        logger.info("getScanInfo time：{}, result :{}， ", System.currentTimeMillis() - startTime, result);

        if (StringUtils.isEmpty(result)) {
            logger.error("getScanInfo 获取aws影像明细数据异常");
            return null;
        }

        // A non-empty body is parsed, and any errcode other than "0000" is treated as failure,
        // returning null.
        JSONObject billInfoResultJson = JSONObject.parseObject(result);
        String errcode = billInfoResultJson.getString("errcode");
        if (!"0000".equals(errcode)) {
            logger.error("getScanInfo 获取aws影像明细数据失败");
            return null;
        }
        // A successful reply must carry data.scanOutsideFileVoList, otherwise the chained call
        // throws. The array is turned back into JSON text and bound element by element to
        // ScanBillInfo by field name.
        JSONArray scanOutsideFileVoList = billInfoResultJson.getJSONObject("data").getJSONArray("scanOutsideFileVoList");
        return JSONArray.parseArray(scanOutsideFileVoList.toJSONString(), ScanBillInfo.class);
    }

    /**
     * Downloads one scan file by id and stores it under the bill number and scan type, returning
     * the stored path, or null when the token, the arguments, the file name, the config or all
     * download attempts fail.
     */
    public static String getScanFile(String fileId, String fileName, Integer fileType, Integer scanType, String scanBillNo) {
        String token = getAwsYXToken();
        if (StringUtils.isEmpty(token)) {
            logger.error("getScanFile 获取影像系统token失败");
            return null;
        }
        logger.info("getScanFile fileId:{}, fileName:{}, fileType:{}", fileId, fileName, fileType);
        // These argument checks run only after the token fetch, so a blank id still costs a token
        // lookup.
        if (StringUtils.isBlank(fileId) ||
                StringUtils.isBlank(fileName)) {
            return null;
        }

        // A null fileType throws NullPointerException when the switch unboxes it. A name with no
        // extension and an unknown type comes back empty and ends the call with null.
        fileName = addSuffixIfMissing(fileName, fileType);
        if (StringUtils.isBlank(fileName)) {
            logger.error("getScanFile getFileName error");
            return null;
        }

        JSONObject configJson = getAwsYXConfigInfo();
        if (configJson == null) {
            return null;
        }

        String url = configJson.getString("url");
        String downLoadUrl = url + YX_GET_FILE_URL + "?access_token=" + token + "&fileId=" + fileId;
        logger.info("getScanFile downLoadUrl:{}", url + YX_GET_FILE_URL + "?fileId=" + fileId);

        for (int i = 0; i < MAX_RETRIES; i++) {
            // try-with-resources closes each attempt's response before the next attempt starts.
            try (CloseableHttpResponse closeableHttpResponse = HttpClientUtil.doHttpsGetHttpEntity(downLoadUrl, "utf-8")) {
                if (closeableHttpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity httpEntity = closeableHttpResponse.getEntity();
                    // The whole body is buffered in memory so the upload gets a complete stream
                    // that does not depend on the closed response.
                    InputStream inputStream = new ByteArrayInputStream(EntityUtils.toByteArray(httpEntity));
                    // The method returns after the first 200 response whatever upload gives back,
                    // so an upload failure yields "" and is not retried.
                    String filePath = upload(inputStream, fileName, scanType, scanBillNo);
                    logger.info("getScanFile filePath={}", filePath);
                    return filePath;
                } else {
                    logger.info("getScanFile 下载文件请求返回异常，返回码={}", closeableHttpResponse.getStatusLine().getStatusCode());
                }
            } catch (Exception e) {
                logger.error("getScanFile 根据影像ID:{}获取对应文件:{}失败! exp:{}", fileId, fileName, e);
            }
        }

        return null;
    }

    /**
     * Appends a suffix chosen by fileType only when the name has no extension: 1 gives .pdf, 2
     * .jpg, 4 .xlsx, 5 .docx, 6 .pptx, and any other type gives "".
     */
    public static String addSuffixIfMissing(String fileName, Integer fileType) {
        Path path = Paths.get(fileName);
        String fileNameWithoutExtension = path.getFileName().toString();
        // The extension is the text between the first and second dots of the last path element, so
        // "a.b.c" gives "b". Because split keeps trailing empty parts, "report." gives "" and
        // becomes "report..pdf" for type 1.
        String extension = path.getFileName().toString().contains(".") ? path.getFileName().toString().split("\\.", -1)[1] : "";

        if (extension.isEmpty()) {
            switch (fileType) {
                case 1:
                    return fileNameWithoutExtension + ".pdf";
                case 2:
                    return fileNameWithoutExtension + ".jpg";
                case 4:
                    return fileNameWithoutExtension + ".xlsx";
                case 5:
                    return fileNameWithoutExtension + ".docx";
                case 6:
                    return fileNameWithoutExtension + ".pptx";
                default:
                    return "";
            }
        }

        // With an extension the full input is returned, directories included, while the suffix
        // branch keeps only the last element: "dir/a" with type 1 gives "a.pdf", but "dir/a.pdf"
        // is returned unchanged.
        return fileName;
    }

    /**
     * Returns the file service path, or "" when any step throws.
     */
    public static String upload(InputStream stream, String fileName, Integer scanType, String scanBillNo) {
        try {
            // The store path is the SCAN download directory, then the scan bill number, then the
            // scan type, then the file name; for example bill "B1", type 3 and "x.pdf" end in
            // B1/3/x.pdf.
            String storePath = FileUtils.getDownLoadDir("SCAN") + File.separator + scanBillNo + File.separator + scanType + File.separator + fileName;
            logger.info("AwsInvoiceUtil upload storePath={}", storePath);
            // An existing file at the path is reused as is and the stream is never read, so
            // repeated downloads for the same bill, type and name keep the first copy.
            if (fileService.exists(storePath)) {
                return storePath;
            }
            FileItem fileItem = new FileItem(fileName, storePath, stream);
            if (fileService.exists(storePath)) {
                fileService.delete(storePath);
            }
            // Returns the path reported by the file service for the uploaded item.
            return fileService.upload(fileItem);
        } catch (Exception e) {
            logger.error("AwsInvoiceUtil upload error, fileName={}", fileName, e);
        }
        return "";
    }

    /**
     * 识别银行回单文件
     *
     * @param file        文件
     * @param contentType 内容类型
     */
    public static JSONObject analyzeBankReceipt(File file, String contentType) {

        // 1.获取token
        String token = getAwsRecToken();
        // An empty token means the recognition config is disabled or the token call failed.
        if (StringUtils.isEmpty(token)) {
            logger.error("获取aws token失败");
            return null;
        }

        // 2.获取配置信息
        JSONObject configJson = getAwsBankRecConfig();
        if (configJson == null) {
            return null;
        }

        // 3.拼请求url
        String reqUrl = configJson.getString("url") + DOCUMENT_ANALYZE_URL + "?access_token=" + token;

        // 4.组织请求参数
        FileBody fileBody = new FileBody(file, ContentType.create(contentType, "utf-8"));
        // The multipart form sends the file with the caller's content type and a utf-8 charset,
        // plus fixed templateId and language text parts.
        StringBody templateIdBody = new StringBody("2", ContentType.TEXT_PLAIN);
        StringBody languageBody = new StringBody("chs", ContentType.TEXT_PLAIN);
        Map<String, ContentBody> reqParam = new HashMap<>(4);
        reqParam.put("file", fileBody);
        reqParam.put("templateId", templateIdBody);
        reqParam.put("language", languageBody);

        Map<String, String> header = new HashMap<>(4);
        // Every analyze request carries this client-platform header.
        header.put("client-platform", "common");

        logger.info("analyzeBankReceipt url={}", configJson.getString("url") + DOCUMENT_ANALYZE_URL);
        String result = HttpClientUtil.postMultiPartFile(header, reqUrl, reqParam);
        logger.info("analyzeBankReceipt result={}", result);

        // The raw result is parsed and returned as is, with no check of a success code.
        return JSONObject.parseObject(result);
    }

    /**
     * 获取aws银行回单识别配置信息
     */
    public static JSONObject getAwsBankRecConfig() {
        // Enabled only when fpy_status_bank parses as true (Boolean.valueOf ignores case) and
        // fpy_type_bank equals VAR_2. If the status is true, the type is dereferenced, so a
        // missing type throws NullPointerException.
        String status = ConfigHelper.getValue("fpy_status_bank");
        String type = ConfigHelper.getValue("fpy_type_bank");
        if (StringUtils.isEmpty(status) ||
                !Boolean.valueOf(status) || !type.equals(FpyRecognitionConfigConstant.FpyTypeBank.VAR_2.getValue())) {
            logger.error("未配置aws银行回单识别");
            return null;
        }

        JSONObject json = new JSONObject();
        json.put("clientId", ConfigHelper.getValue("fpy_clientid_bank"));
        json.put("clientSecret", ConfigHelper.getValue("fpy_clientsecret_bank"));
        json.put("encryptKey", ConfigHelper.getValue("fpy_encryptkey_bank"));
        json.put("url", ConfigHelper.getValue("fpy_url_bank"));

        // httpProxy设置
        String proxy = ConfigHelper.getValue("fpy_proxy_bank");
        // Uses the same last-colon proxy parsing as the other two config readers.
        if (StringUtils.isNotEmpty(proxy)) {
            logger.info("getAwsBankRecConfig proxy={}", proxy);
            int lastIndex = proxy.lastIndexOf(':');
            if (lastIndex != -1) {
                String hostname = proxy.substring(0, lastIndex);
                String port = proxy.substring(lastIndex + 1);
                HttpClientUtil.httpProxyIp = hostname;
                HttpClientUtil.httpProxyPort = Integer.valueOf(port);
            }
        } else {
            HttpClientUtil.httpProxyIp = null;
        }
        return json;
    }

    /**
     * 获取aws文件识别token
     */
    public static String getAwsRecToken() {
        // Has a separate cache key from the invoice token, even though both are fetched through
        // getTokenCommon.
        String token = CacheHelper.get(CacheDbEnum.EAFC, REC_TOKEN_CACHE);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }
        JSONObject configJson = getAwsBankRecConfig();
        if (configJson == null) {
            return "";
        }

        // Goes through getTokenCommon, since this service uses the same client_id, sign and
        // timestamp token body as the invoice platform.
        String access_token = getTokenCommon(configJson);
        if (StringUtils.isNotEmpty(access_token)) {
            CacheHelper.put(CacheDbEnum.EAFC, REC_TOKEN_CACHE, access_token, CACHE_TIME_OUT);
        }
        return access_token;
    }

    /**
     * 判断是否启用aws银行识别
     */
    public static boolean isAwsBankRecognition() {
        // Runs the same checks as getAwsBankRecConfig, including the NullPointerException on a
        // missing type when the status is true, but has no proxy side effects.
        String status = ConfigHelper.getValue("fpy_status_bank");
        String type = ConfigHelper.getValue("fpy_type_bank");
        if (StringUtils.isEmpty(status)
                || !Boolean.valueOf(status)
                || !type.equals(FpyRecognitionConfigConstant.FpyTypeBank.VAR_2.getValue())) {
            return false;
        }
        return true;
    }

    /**
     * 获取aws发票数据(以发票为单元)
     */
    public static JSONArray getInvoiceBySerialNosOutput(String serialNos, String invoiceCode, String invoiceNo) {
        // Same encrypted request as getInvoiceBySerialNos, but against GET_INVOICE_URL.
        String token = getAwsToken();
        if (StringUtils.isEmpty(token)) {
            logger.error("获取aws token失败");
            return null;
        }
        JSONObject configJson = getAwsInvoiceConfigInfo();
        if (configJson == null) {
            return null;
        }
        String url = configJson.getString("url");

        try {
            JSONObject paramJson = new JSONObject();
            paramJson.put("serialNos", serialNos);
            paramJson.put("invoiceCode", invoiceCode);
            paramJson.put("invoiceNo", invoiceNo);

            String encryptStr = AES128.encrypt(paramJson.toJSONString(), ConfigHelper.getValue("eafc_encryptkey"));

            String requestUrl = url + GET_INVOICE_URL + "?access_token=" + token;

            Map<String, String> headerMap = new HashMap<>(4);
            headerMap.put("encType", "2");

            logger.info("getInvoiceBySerialNosOutput url :{}, params :{}, encryptStr:{}", url + GET_INVOICE_URL, paramJson, encryptStr);

            String result = HttpClientUtil.doPostException(requestUrl, encryptStr, headerMap, StandardCharsets.UTF_8.name());
            logger.info("getInvoiceBySerialNosOutput  result :{}", result);

            if (StringUtils.isEmpty(result)) {
                logger.error("获取aws发票数据失败");
                return null;
            }
            // The single data object is wrapped in a one-element array so callers get the same
            // return type as getInvoiceBySerialNos; if data is absent, the array holds one null
            // element.
            JSONArray datas = new JSONArray();
            JSONObject data = JSONObject.parseObject(result).getJSONObject("data");
            datas.add(data);
            return datas;

        } catch (Exception e) {
            logger.error("获取aws发票数据异常", e);
            return null;
        }
    }
}
