/*
 * Runs an archive-collection scheme. It loads a scheme record with its organisations, content
 * types, period range and source system, then queues one task per organisation and month on a
 * single-thread pool, and returns before those tasks finish. Each task goes through every content
 * type: it fetches a token, asks the source system for a record count, pages through the records
 * 100 at a time, downloads and uploads each record's files, renames fields in the page JSON and
 * passes it to IntegrateService for XML creation. It then sends one analysis notice carrying the
 * task's batch number. Each HTTP call is defined by a configured interface record chosen by
 * interface type: its URL path is appended to the system's protocol, host and port, and its
 * parameter rows define the POST body.
 */
package kd.eafc.collect.service.integrate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.enums.IntegrateEnum;
import kd.eafc.collect.common.util.CommonUtils;
import kd.eafc.collect.common.util.EnumUtils;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Holds no per-call state in instance fields, so all data for one run moves through method
 * parameters, and through the interface JSON and parameter maps built inside execute.
 */
public class IntegrateProjectXKService {

    private static final Log log = LogFactory.getLog(IntegrateProjectXKService.class);

    /**
     * Distributed cache region shared across nodes, used here only for the per-tenant token entry.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    /**
     * Lifetime in seconds passed to the cache when a token is stored.
     */
    private static final int EXPIRES_TIME = 3600;
    /**
     * Pool with one thread, so queued org-month tasks run one after another in the order they were
     * submitted, each on the pool thread and not on the caller's.
     */
    private final static ExecutorService executorService = ThreadPools.newExecutorService("eafc-integrate-project-xk",1);

    /**
     * Validates the scheme, queues the work and returns at once with errcode and description. A
     * success result means only that every task was queued, not that any collection finished.
     */
    public Map<String, String> execute(Object projectId) {
        log.info("开始执行方案,方案ID:{}", projectId);
        Map<String, String> result = new HashMap<>();
        try {
            // Loads the full scheme record, including its entry collections, by id. The period
            // dates are reduced to yyyy-MM strings so YearMonth.parse can read them below.
            DynamicObject integrateProject = BusinessDataServiceHelper.loadSingle(projectId, "eafc_xk_project");
            Object billNo = integrateProject.get("billno");
            Object projectName = integrateProject.get("eafc_project_name");
            Object desc = integrateProject.get("eafc_desc");

            String fperiodStart = DateUtils.format(integrateProject.getDate("eafc_period_start"), "yyyy-MM");
            String fperiodEnd = DateUtils.format(integrateProject.getDate("eafc_period_end"), "yyyy-MM");
            DynamicObjectCollection orgCollections = integrateProject.getDynamicObjectCollection("eafc_entryentity");
            // Both checks return a failure result before anything is queued, so an empty scheme
            // never starts a task.
            if (null == orgCollections || orgCollections.size() == 0) {
                result.put("errcode", ErrorType.DEAL_SERVICE_IS_FAIL.getErrcode());
                result.put("description", "归档组织为空");
                return result;
            }
            DynamicObjectCollection contentCollections = integrateProject.getDynamicObjectCollection("eafc_entryentity1");
            if (null == contentCollections || contentCollections.size() == 0) {
                result.put("errcode", ErrorType.DEAL_SERVICE_IS_FAIL.getErrcode());
                result.put("description", "归档内容为空");
                return result;
            }
            // User name and tenant are read once on the calling thread, and each queued task uses
            // these captured values.
            String archivist = RequestContext.get().getUserName();
            String tenantId = RequestContext.get().getTenantId();

            DynamicObject eafcSystem = integrateProject.getDynamicObject("eafc_system");
            Object systemNumber = eafcSystem.get("number");
            Object systemId = eafcSystem.get("id");
            Object systemName = eafcSystem.get("name");
            Object systemIp = eafcSystem.get("eafc_ip");
            Object systemPort = eafcSystem.get("eafc_port");
            Object systemHttpProtocol = eafcSystem.get("eafc_http_protocol");

            String requestPath = EnumUtils.getEnumValue(Integer.parseInt(systemHttpProtocol + ""), IntegrateEnum.RequestHeaderEnum.class)
                    + "://" + systemIp + ":" + systemPort;
            log.info("开始执行方案: 名称{}, 编号:{}, 归档人:{}, 租户:{}, 归档期间范围:{} - {}, 描述:{}, 方案采用的系统配置信息: 系统名称:{}, 系统编码:{}, 请求路径:{}", projectName, billNo, archivist,
                    tenantId, fperiodStart, fperiodEnd, desc, systemName, systemNumber, requestPath);

            JSONObject interfaceJson = new JSONObject();

            // The query returns only ids, so each interface record is loaded in full to bring its
            // parameter rows. Records are keyed by meta type text, so a later record of the same
            // type replaces an earlier one.
            QFilter qFilter2 = new QFilter("eafc_system.id", "=", systemId);
            DynamicObjectCollection intefaceDynamicArr = QueryServiceHelper.query("eafc_xk_meta", "id", qFilter2.toArray());

            for (DynamicObject interfaceIdObj : intefaceDynamicArr) {
                DynamicObject interfaceObj = BusinessDataServiceHelper.loadSingle(interfaceIdObj.get("id"), "eafc_xk_meta");
                interfaceJson.put(interfaceObj.get("eafc_meta_type") + "", interfaceObj);
            }
            for (DynamicObject orgInfo : orgCollections) {
                String orgNo = orgInfo.getDynamicObject("eafc_org").getString("number");
                String orgName = orgInfo.getDynamicObject("eafc_org").getString("name");

                // Start and end are parsed again for each organisation, because the loop below
                // advances periodStart in place.
                YearMonth periodStart = YearMonth.parse(fperiodStart);
                YearMonth periodEnd = YearMonth.parse(fperiodEnd);
                // compareTo below 1 makes the end month inclusive, so a range whose start is three
                // months before its end queues four tasks per organisation.
                while (periodStart.compareTo(periodEnd) < 1) {
                    String period = periodStart.toString();
                    // The task captures period, orgNo, orgName, the content rows and the interface
                    // map. Its one batch number is shared by every content type collected for this
                    // organisation and month.
                    executorService.execute(() -> {
                        String batchNum = UUID.randomUuid();
                        for (DynamicObject contentObj : contentCollections) {
                            String contentNo = contentObj.getDynamicObject("eafc_content").getString("number");
                            // The content name is read in its zh_CN locale; this value names the
                            // generated XML files.
                            String contentName = ((OrmLocaleValue) contentObj.getDynamicObject("eafc_content").get("name")).get("zh_CN");

                            Object businessTypeId = contentObj.getDynamicObject("eafc_content").getDynamicObject("eafc_business_type").get("id");
                            // The business type is loaded in full to read eafc_businesstype, which
                            // goes to both file upload and XML creation.
                            DynamicObject businessTypeObj = BusinessDataServiceHelper.loadSingle(businessTypeId, "eafc_business_type");
                            String eafcBusinesstype = businessTypeObj.getString("eafc_businesstype");
                            log.info("开始执行方案,归档组织名称:{}, 编号:{}, 期属:{}, 批次号:{}, 内容名称:{}, 编码:{}", orgName, orgNo, period, batchNum, contentName, contentNo);
                            execute(tenantId, requestPath, period, batchNum, contentNo, contentName, orgNo, orgName, eafcBusinesstype, interfaceJson);
                        }
                        // Sent once per task after every content type has been processed, so
                        // analysis for a batch starts only after all its pages and files were
                        // handed over.
                        Map<String, Object> paramMap = new HashMap<>();
                        paramMap.put("accountBookNo", orgNo);
                        paramMap.put("accountBookName", orgName);
                        paramMap.put("period", period);
                        paramMap.put("batchNumber", batchNum);
                        paramMap.put("archivist", archivist);
                        paramMap.put("dataSource", systemNumber);
                        log.info("归档通知参数:{}",paramMap);
                        new IntegrateService().startAnalysis(paramMap);
                    });
                    periodStart = periodStart.plusMonths(1L);
                }
            }

            result.put("errcode", ErrorType.SUCCESS.getErrcode());
            result.put("description", "操作成功,请在收集整理-档案采集-在线接收日志页面查看进度");
        } catch (Exception e) {
            log.error("方案执行失败, Exp:{}", e);
            result.put("errcode", ErrorType.DEAL_SERVICE_IS_FAIL.getErrcode());
            result.put("description", ErrorType.DEAL_SERVICE_IS_FAIL.getDescription());
        }
        return result;
    }

    /**
     * Collects one content type for one organisation and month: token, count, then page by page
     * file transfer and XML creation. A missing token or zero count ends it quietly.
     */
    private void execute(String tenantId, String requestPath, String fperiod, String batchNum, String contentNo, String contentName,
                         String orgNo, String orgName, String eafcBusinesstype, JSONObject interfaceJson) {
        String token = getToken(tenantId, requestPath, interfaceJson);
        if (CommonUtils.isEmpty(token)) {
            return;
        }
        Integer count = getCount(token, fperiod, orgNo, contentNo, requestPath, interfaceJson);
        if (count <= 0) {
            log.info("该组织:{}在期属:{}下应归档内容:{}数量为0", orgName, fperiod, contentName);
            return;
        }
        IntegrateService integrateService = new IntegrateService();
        // Rounds up to whole pages of 100, matching the pageSize sent by getInfo. For example, 250
        // records gives (250+99)/100 = 3 pages, and exactly 100 gives 1.
        int totalPage = (count + 99) / 100;
        for (int currentPage = 1; currentPage <= totalPage; currentPage++) {
            JSONObject infoJson = getInfo(token, fperiod, orgNo, contentNo, requestPath, currentPage, interfaceJson);
            // errcode "0000" marks success; a failed page is logged and the loop goes on to the
            // next page.
            if (!CommonUtils.isEmpty(infoJson.getString("errcode")) && "0000".equals(infoJson.getString("errcode"))) {

                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("accountBookNo", orgNo);
                paramMap.put("accountBookName", orgName);
                paramMap.put("period", fperiod);
                paramMap.put("batchNumber", batchNum);
                paramMap.put("businessType", eafcBusinesstype);
                // Files are transferred before the XML is built. downloadFile puts "fileName" and
                // "file" into this map, which is why fileName is set again just after.
                downloadFile(requestPath, fperiod, contentNo, orgNo, interfaceJson, token, integrateService, infoJson, paramMap);

                // For example, content "Voucher", period P and page 2 give "Voucher_P_2.xml".
                paramMap.put("fileName", contentName + "_" + fperiod + "_" + currentPage + ".xml");

                String notReplaceJsonStr = infoJson.toJSONString();
                // Renames source field names by text replacement over the whole serialized page,
                // values included. The patterns hold no regex metacharacters, so each matches
                // literally, and both billList and voucherList become refbill.
                notReplaceJsonStr = notReplaceJsonStr.replaceAll("voucherOrganizationName", "voucherOrgName")
                        .replaceAll("debit", "dr")
                        .replaceAll("credit", "cr")
                        .replaceAll("abstract", "desc")
                        .replaceAll("billList", "refbill")
                        .replaceAll("voucherList", "refbill")
                        .replaceAll("invoiceList", "invoice")
                        .replaceAll("voucherId", "billid")
                        .replaceAll("billId", "billid")
                        .replaceAll("billName", "billType");
                JSONObject replaceJson = JSONObject.parseObject(notReplaceJsonStr);
                JSONArray resultJsonArray = replaceJson.getJSONArray("data");

                // Each top-level data entry gets billid from its id, replacing any billid the
                // renaming produced at that level.
                for (Object resultObj : resultJsonArray) {
                    JSONObject dataObj = (JSONObject) resultObj;
                    dataObj.put("billid", dataObj.getString("id"));
                }
                log.info("调用生成xml文件接口开始, 数据：{}, 参数:{}", replaceJson, paramMap);
                integrateService.createXmlAndUpload(replaceJson, paramMap);
            } else {
                log.info("接口调用失败.");
            }
        }
    }

    /**
     * Transfers every file listed under each record of one page. A file that fails to download or
     * upload is logged and skipped, so the remaining files and the page's XML still go ahead.
     */
    private void downloadFile(String requestPath, String fperiod, String contentNo, String orgNo, JSONObject interfaceJson, String token, IntegrateService integrateService, JSONObject infoJson, Map<String, Object> paramMap) {
        JSONArray dataJson = infoJson.getJSONArray("data");
        for (Object archiveInfoObj : dataJson) {
            JSONObject info = (JSONObject) archiveInfoObj;
            JSONArray fileArr = info.getJSONArray("file");
            for (Object fileObj : fileArr) {
                JSONObject fileInfoJsonObj = (JSONObject) fileObj;
                String fileName = fileInfoJsonObj.getString("fileName");
                Integer isMainFile = fileInfoJsonObj.getInteger("isMainFile");
                // fileName is put into the shared map before the download, so a log line or upload
                // for this file sees this file's name.
                paramMap.put("fileName", fileName);
                try {
                    File tempFile = downLoad(token, fperiod, orgNo, contentNo, fileName, isMainFile, requestPath, interfaceJson);
                    log.info("文件下载接口参数:{}", paramMap);
                    if (tempFile == null) {
                        continue;
                    }
                    paramMap.put("file", tempFile);
                    // The temp file is deleted whether the upload succeeds or throws, so no
                    // downloaded file is kept on local disk.
                    try {
                        integrateService.upload(paramMap);
                    } finally {
                        tempFile.delete();
                    }
                } catch (Exception e) {
                    log.info("下载文件失败, Exp:{}", e);
                }
            }
        }
    }

    /**
     * Tokens are kept per tenant under one key. A null return makes the calling collection stop
     * for that content type.
     */
    private String getToken(String tenantId, String requestPath, JSONObject interfaceJson) {
        String redisKey = "eafc:" + tenantId + ":xk:token";
        CACHE.remove(redisKey);
        String token = (String) CACHE.get(redisKey);
        if (!CommonUtils.isEmpty(token)) {
            return token;
        }
        JSONObject defaultParams = new JSONObject();
        defaultParams.put("rootPath", requestPath);
        // The auth call gets only rootPath from the code; any other body values come from the
        // interface's configured parameter defaults.
        String result = callInterface(IntegrateEnum.InterfaceTypeEnum.AUTH, interfaceJson, defaultParams);

        JSONObject tokenResultJson = JSONObject.parseObject(result);
        // On errcode "0000" the accessToken is stored with EXPIRES_TIME as its lifetime and
        // returned.
        if (!CommonUtils.isEmpty(tokenResultJson.getString("errcode")) && "0000".equals(tokenResultJson.getString("errcode"))) {
            token = tokenResultJson.getString("accessToken");
            CACHE.put(redisKey, token, EXPIRES_TIME);
            return token;
        }
        log.info("获取token失败");
        return null;
    }

    /**
     * Returns the record total from the data field on success, and 0 on any other errcode. execute
     * then treats that 0 the same as an empty result.
     */
    private Integer getCount(String token, String period, String organizationNo, String docType, String requestPath, JSONObject interfaceJson) {
        JSONObject defaultParams = new JSONObject();
        defaultParams.put("organizationNo", organizationNo);
        defaultParams.put("period", period);
        defaultParams.put("doctype", docType);
        defaultParams.put("access_token", token);
        defaultParams.put("rootPath", requestPath);
        String result = callInterface(IntegrateEnum.InterfaceTypeEnum.COUNT, interfaceJson, defaultParams);
        JSONObject resultJson = JSONObject.parseObject(result);
        if (!CommonUtils.isEmpty(resultJson.getString("errcode")) && "0000".equals(resultJson.getString("errcode"))) {
            return resultJson.getInteger("data");
        }
        log.info("调用应归档总数接口失败.");
        return 0;
    }
    /**
     * Requests one page of up to 100 records. The caller checks the returned errcode, so the raw
     * response is passed back unchanged.
     */
    private JSONObject getInfo(String token, String period, String organizationNo, String docType, String requestPath, Integer currentPage, JSONObject interfaceJson) {
        JSONObject defaultParams = new JSONObject();
        defaultParams.put("organizationNo", organizationNo);
        defaultParams.put("period", period);
        defaultParams.put("doctype", docType);
        defaultParams.put("access_token", token);
        defaultParams.put("currentPage", currentPage);
        defaultParams.put("pageSize", 100);
        defaultParams.put("rootPath", requestPath);
        String result = callInterface(IntegrateEnum.InterfaceTypeEnum.LIST, interfaceJson, defaultParams);
        return JSONObject.parseObject(result);
    }

    /**
     * Packs the file request values and delegates to the three-argument downloadFile. The result
     * is a temp file, or null when the HTTP call failed.
     */
    public File downLoad(String token, String period, String organizationNo, String docType, String fileName, Integer isMainFile, String requestPath, JSONObject interfaceJson) throws Exception {
        JSONObject defaultParams = new JSONObject();
        defaultParams.put("organizationNo", organizationNo);
        defaultParams.put("period", period);
        defaultParams.put("doctype", docType);
        defaultParams.put("access_token", token);
        defaultParams.put("fileName", fileName);
        defaultParams.put("isMainFile", isMainFile);
        defaultParams.put("rootPath", requestPath);
        return this.downloadFile(IntegrateEnum.InterfaceTypeEnum.DOWNLOAD, interfaceJson, defaultParams);
    }

    /**
     * Resolves the configured interface for the given type, builds the full URL and JSON body, and
     * returns the raw response text. A type with no configured record fails here when its fields
     * are read.
     */
    private String callInterface(IntegrateEnum.InterfaceTypeEnum enums, JSONObject interfaceJson, JSONObject defaultParams) {
        DynamicObject interfaceObj = (DynamicObject) interfaceJson.get(enums.getVal());

        Object url = interfaceObj.get("eafc_url");
        Object requestType = interfaceObj.get("eafc_request_type");
        String requestTypeName = EnumUtils.getEnumValue(Integer.parseInt(requestType + ""), IntegrateEnum.RequestTypeEnum.class);
        Object interfaceName = interfaceObj.get("eafc_name");
        boolean needAuth = interfaceObj.getBoolean("eafc_need_auth");

        String rootPath = defaultParams.getString("rootPath");

        String realPath = rootPath + url;

        log.info("接口信息: " +
                        "接口名称:{}, " +
                        "是否需要授权:{}, " +
                        "请求方式:{}, " +
                        "请求路径:{}",

                interfaceName, needAuth, requestTypeName, realPath
        );

        JSONObject params = getParams(defaultParams, interfaceObj);
        // only parameter names are logged, values may hold credentials or tokens
        log.info("获取数据请求参数:{}", params.keySet());

        // Every interface goes through doPost with a UTF-8 JSON body; the configured request type
        // name is only written to the log.
        String resultStr = HttpClientUtil.doPost(realPath, params.toJSONString(), "utf-8");
        // AUTH responses are masked because they carry the access token.
        log.info("获数据请求返回结果:{}", enums == IntegrateEnum.InterfaceTypeEnum.AUTH ? "***" : resultStr);
        return resultStr;
    }

    /**
     * Streams one file response into a new temp file. On any exception during the request or copy
     * the temp file is deleted and null is returned, which the caller skips.
     */
    private File downloadFile(IntegrateEnum.InterfaceTypeEnum enums, JSONObject interfaceJson, JSONObject defaultParams) throws Exception {
        DynamicObject interfaceObj = (DynamicObject) interfaceJson.get(enums.getVal());

        Object url = interfaceObj.get("eafc_url");
        Object requestType = interfaceObj.get("eafc_request_type");
        String requestTypeName = EnumUtils.getEnumValue(Integer.parseInt(requestType + ""), IntegrateEnum.RequestTypeEnum.class);
        Object interfaceName = interfaceObj.get("eafc_name");
        boolean needAuth = interfaceObj.getBoolean("eafc_need_auth");
        String rootPath = defaultParams.getString("rootPath");
        String realPath = rootPath + url;

        log.info("接口信息: " +
                        "接口名称:{}, " +
                        "是否需要授权:{}, " +
                        "请求方式:{}, " +
                        "请求路径:{}",
                interfaceName, needAuth, requestTypeName, realPath
        );
        JSONObject params = getParams(defaultParams, interfaceObj);
        // only parameter names are logged, values may hold credentials or tokens
        log.info("获取数据请求参数:{}", params.keySet());

        InputStream in = null;
        String fileName = defaultParams.getString("fileName");
        // The suffix is the second dot-separated part of the name, so "scan.pdf" gives a temp file
        // ending in ".pdf".
        String[] s = fileName.split("\\.");
        String pre = s[1];
        File tempFile = File.createTempFile("temp", "." + pre);
        try {
            CloseableHttpResponse httpResponse = HttpClientUtil.doPostInputException(realPath, params.toJSONString(), new HashMap<>());
            // Records the first error so that a failure while closing the response is attached to
            // it as suppressed, not thrown in its place.
            Throwable primaryError = null;
            try {
                if (null != httpResponse) {
                    in = httpResponse.getEntity().getContent();
                    FileUtils.copyInputStreamToFile(in, tempFile);
                }
            } catch (Throwable e) {
                primaryError = e;
                throw e;
            } finally {
                if (httpResponse != null) {
                    if (primaryError != null) {
                        try {
                            httpResponse.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        httpResponse.close();
                    }
                }
            }
        } catch (Exception e) {
            log.info("文件下载接口调用异常, exp :{}", e);
            tempFile.delete();
            return null;
        } finally {
            // The content stream is closed here after the response handling, whether the copy
            // succeeded or failed.
            if (null != in) {
                in.close();
            }
        }
        return tempFile;
    }

    /**
     * Builds the request body from the interface's configured parameter rows. Only configured
     * names are sent, and a name with no row is never sent, even if defaultParams holds it.
     */
    private JSONObject getParams(JSONObject defaultParams, DynamicObject interfaceObj) {
        DynamicObjectCollection fparamArrObj = interfaceObj.getDynamicObjectCollection("eafc_entryentity");
        JSONObject params = new JSONObject();
        for (DynamicObject paramObj : fparamArrObj) {
            String paramName = paramObj.getString("eafc_param_name");
            Object paramType = paramObj.get("eafc_param_type");
            Object paramDesc = paramObj.get("eafc_param_desc");
            Boolean paramNeed = paramObj.getBoolean("eafc_param_need");
            Object defaultValue = paramObj.get("eafc_default_value");

            // For these eight names the run's own value replaces the configured default. Any other
            // name keeps its configured default, so rootPath is not sent unless a row named
            // rootPath gives it a value.
            if ("organizationNo".equals(paramName)) {
                defaultValue = defaultParams.getString("organizationNo");
            } else if ("period".equals(paramName)) {
                defaultValue = defaultParams.getString("period");
            } else if ("doctype".equals(paramName)) {
                defaultValue = defaultParams.getString("doctype");
            } else if ("access_token".equals(paramName)) {
                defaultValue = defaultParams.getString("access_token");
            } else if ("pageSize".equals(paramName)) {
                defaultValue = defaultParams.getInteger("pageSize");
            } else if ("currentPage".equals(paramName)) {
                defaultValue = defaultParams.getInteger("currentPage");
            } else if ("fileName".equals(paramName)) {
                defaultValue = defaultParams.getString("fileName");
            } else if ("isMainFile".equals(paramName)) {
                defaultValue = defaultParams.getInteger("isMainFile");
            }
            params.put(paramName, defaultValue);
        }
        return params;
    }

}
