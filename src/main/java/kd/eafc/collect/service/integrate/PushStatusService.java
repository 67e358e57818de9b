/*
 * Reports archive outcomes for each bill back to external systems, one HTTP request per page of
 * records. `pushStatus(Map)` reads a batch's archive detail logs for business numbers PZ and DY
 * and builds one status record per log. It posts each page through `pushStatus(JSONArray)`, which
 * reads the global parameters prefixed `should_api_`, obtains an access token and posts the JSON.
 * `pushIntegrateStatus` does the same for integration-platform projects. It groups execution logs
 * by interface system, drops systems without a push-status data unit, and sends each page through
 * `ProjectService`. The status codes decide whether a bill counts as received or rejected.
 */
package kd.eafc.collect.service.integrate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.common.enums.IntegrateEnum;
import kd.eafc.collect.common.util.EnumUtils;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.CQAuthUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.StringUtil;

/**
 * 状态回传服务
 *
 */
public class PushStatusService {

    private final static Log LOGGER = LogFactory.getLog(PushStatusService.class);

    /**
     * The access token is appended to this path as the `access_token` query parameter.
     */
    private static final String PUSH_STATUS_URL = "/kapi/v2/aef/record/status?access_token=";
    //接收成功
    private static final String STATUS_RECEIVE_SUCCESS = "4001";
    //接收失败
    private static final String STATUS_RECEIVE_FAIL = "2003";
    //拒绝归档,检测不通过
    private static final String STATUS_INSPECT_FAIL = "3003";
    //删除
    private static final String STATUS_DELETE_SUCCESS = "2103";
    //归档成功
    private static final String STATUS_ARCHIVE_SUCCESS = "7004";

    /**
     * 合规云标准归档接口状态回传
     */
    public static void pushStatus(Map<String, Object> paramMap) {
        LOGGER.info("开始标准归档状态回传,批次号:{}", paramMap.get("batchNumber"));
        // Only logs of this batch whose business number is PZ or DY are reported.
        QFilter qFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")).and("eafc_business.number", "in", new String[]{"PZ", "DY"});
        List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log", qFilter.toArray(), null, -1);
        // The ids are handed to `pageProvideList` in pages of at most 200, so each page becomes
        // one request.
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(fileIds, 200, new HashMap<>());
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int paramStartNum, int paramEndNUm) {
                DynamicObjectCollection detailLogDynamicObjects = QueryServiceHelper.query("eafc_archive_detail_log",
                        "eafc_period,eafc_uniqueid,eafc_business.eafc_businesstype,eafc_arcorg.number,eafc_book_type.number,eafc_status,fpy_desc_tag", new QFilter[]{new QFilter("id", "in", idList)});
                // Logs whose description tag starts with the duplicate-archive marker are skipped,
                // so duplicates get no status record.
                List<DynamicObject> dynamicObjects = detailLogDynamicObjects.stream().filter(log -> !log.getString("fpy_desc_tag").startsWith("数据重复归档")).collect(Collectors.toList());
                JSONArray requestArray = new JSONArray();
                requestArray.addAll(dynamicObjects.stream().map(detailLog -> {
                    JSONObject request = new JSONObject();
                    request.put("accountBookNo", detailLog.get("eafc_arcorg.number"));
                    request.put("institutionIssuesNo", detailLog.get("eafc_book_type.number"));
                    // Every record uses the batch period from `paramMap`, not the log's own
                    // period.
                    request.put("period", paramMap.get("period"));
                    request.put("businessType", detailLog.get("eafc_business.eafc_businesstype"));
                    request.put("billId", detailLog.get("eafc_uniqueid"));
                    // Only status "3" counts as a failure, sent as 2003 with the description tag
                    // as the message. Any other value, including null, is sent as 4001 with an
                    // empty message, so status "9" gives 4001 and "".
                    request.put("reverseStatus", !"3".equals(detailLog.get("eafc_status")) ? STATUS_RECEIVE_SUCCESS : STATUS_RECEIVE_FAIL);
                    request.put("errorMsg", !"3".equals(detailLog.get("eafc_status")) ? "" : detailLog.get("fpy_desc_tag"));
                    return request;
                }).collect(Collectors.toList()));
                // One POST per page, so 450 matching logs would give three requests.
                PushStatusService.pushStatus(requestArray);
            }
        });
        LOGGER.info("结束标准归档状态回传,批次号:{}", paramMap.get("batchNumber"));
    }

    /**
     * 合规云标准归档接口状态回传
     */
    public static void pushStatus(JSONArray requestArray) {
        JSONObject requestParam = new JSONObject();
        requestParam.put("request", requestArray);
        // Reads every global parameter whose key starts with `should_api_`.
        Map<String, String> paramMap = ConfigHelper.getValueMap("should_api_");
        String user = paramMap.get("should_api_user");
        String userType = paramMap.get("should_api_user_type");
        String tenantId = paramMap.get("should_api_tenant_id");
        String accountId = paramMap.get("should_api_account_id");
        String appId = paramMap.get("should_api_app_id");
        String appSecret = paramMap.get("should_api_app_secret");
        String baseUrl = paramMap.get("should_api_base_url");
        // If any of the seven values is empty, the method logs and returns without posting.
        // Nothing is thrown, so the caller cannot tell that no status was sent.
        if (StringUtil.isEmpty(user)||StringUtil.isEmpty(userType)||StringUtil.isEmpty(tenantId)||StringUtil.isEmpty(accountId)||StringUtil.isEmpty(appId)||StringUtil.isEmpty(appSecret)||StringUtil.isEmpty(baseUrl)) {
            LOGGER.info("未配置以'should_api_'开头的全局参数");
            return;
        }
        // A token is requested on every call, which means once per page.
        String accessToken = CQAuthUtil.getAccessToken(tenantId, accountId, appId, appSecret, user, userType, baseUrl);
        String requestUrl = baseUrl + PUSH_STATUS_URL + accessToken;
        // 日志中不输出access_token
        LOGGER.info("开始请求ERP状态回传接口,requestUrl:{},requestParam:{}", baseUrl + PUSH_STATUS_URL + "***", requestParam);
        // The response is only logged. Its content does not change the flow.
        String result = HttpClientUtil.doPost(requestUrl, requestParam.toJSONString(), "utf-8");
        LOGGER.info("结束请求ERP状态回传接口,result:{}", result);
    }

    /**
     * 集成平台归档状态回传
     */
    public static void pushIntegrateStatus(Map<String, Object> paramMap) {
        try {
            LOGGER.info("开始集成平台归档状态回传,批次号:{}", paramMap.get("batchNumber"));
            //根据接口方获取预置的日志信息
            QFilter logFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")).and("eafc_content.fpy_push_status", "=", "1");
            DynamicObjectCollection logDynamicObjects = QueryServiceHelper.query("eafc_im_project_exec_log", "id,eafc_content.group.id,eafc_project", logFilter.toArray());
            // The project comes from the first matching log. With no matching logs there is
            // nothing to push.
            if (logDynamicObjects.isEmpty()) {
                LOGGER.info("结束集成平台归档状态回传,批次号:{}", paramMap.get("batchNumber"));
                return;
            }
            // The project of the first log is used for every system in the batch.
            DynamicObject project = BusinessDataServiceHelper.loadSingle(logDynamicObjects.get(0).get("eafc_project"), "eafc_im_project");
            //按接口系统分组
            Map<Object, List<DynamicObject>> sysLogDynamicObjectsMap = logDynamicObjects.stream().collect(Collectors.groupingBy(log -> log.get("eafc_content.group.id")));
            // Removing through the key-set iterator also removes the map entry. The loop below
            // therefore sees only systems that have a push-status data unit.
            for (Iterator<Object> iterator = sysLogDynamicObjectsMap.keySet().iterator(); iterator.hasNext(); ) {
                Object systemId = iterator.next();
                //如果系统接口方未设置归档状态回传数据单元
                boolean exists = QueryServiceHelper.exists("eafc_im_ds",
                        new QFilter[]{new QFilter("group.id", "=", systemId)
                                , new QFilter("eafc_im_dstype.number", "=", IntegrateEnum.InterfaceTypeEnum.PUSHSTATUS.getVal() + "")
                        });
                if (!exists) {
                    iterator.remove();
                }
            }
            // One request object is shared by all systems and pages. Each page replaces its
            // `request` entry just before sending.
            JSONObject requestParam = new JSONObject();
            // A system id is added once per failed page or system attempt, so it can appear more
            // than once.
            List<Object> failedSystemIds = new ArrayList<>();
            for (Map.Entry<Object, List<DynamicObject>> entry : sysLogDynamicObjectsMap.entrySet()) {
                Object systemId = entry.getKey();
                try {
                    // 获取eafc_im_system表中的数据
                    DynamicObject system = BusinessDataServiceHelper.loadSingleFromCache(systemId, "eafc_im_system");
                    String requestPath = EnumUtils.getEnumValue(system.getInt("eafc_http_protocol"), IntegrateEnum.RequestHeaderEnum.class) + "://" + system.getString("eafc_ip") + (0 != system.getInt("eafc_port") ? ":" + system.getInt("eafc_port") : "");
                    JSONObject interfaceJson = new JSONObject();
                    interfaceJson.put("tenantId", RequestContext.get().getTenantId());
                    interfaceJson.put("archivist", RequestContext.get().getUserId());
                    interfaceJson.put("project", project);
                    interfaceJson.put("projectName", project.getString("name"));
                    interfaceJson.put("systemName", system.getString("name"));
                    interfaceJson.put("batchNum", paramMap.get("batchNumber"));
                    interfaceJson.put("requestPath", requestPath);
                    interfaceJson.put("keyMap", new HashMap<>());
                    Map<Object, DynamicObject> dsMap = BusinessDataServiceHelper.loadFromCache("eafc_im_ds", EafcUtil.getAllFieldSql("eafc_im_ds"), new QFilter("group.id", "=", systemId).toArray());
                    // Each data-unit type number becomes a key holding the list of that system's
                    // data units. A type number equal to one of the fixed keys above would replace
                    // that key's value.
                    interfaceJson.putAll(dsMap.values().stream().collect(Collectors.groupingBy(ds -> ds.getDynamicObject("eafc_im_dstype").getString("number"))));
                    List<DynamicObject> logDynamicObjectList = entry.getValue();
                    for (DynamicObject logDynamicObject : logDynamicObjectList) {
                        QFilter detailLogFilter = new QFilter("eafc_pro_logid", "=", logDynamicObject.get("id"));
                        // The sub-logs of one execution log hold the bill ids that were sent.
                        List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_im_proj_exec_sub_log", detailLogFilter.toArray(), null, -1);
                        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(fileIds, 200, new HashMap<>());
                        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                            @Override
                            public void pageProvideList(List<Object> idList, Map<String, Object> params, int paramStartNum, int paramEndNUm) {
                                try {
                                    DynamicObjectCollection subLogDynamicObjects = QueryServiceHelper.query("eafc_im_proj_exec_sub_log",
                                            "eafc_period,eafc_content.number,eafc_content.eafc_business_type.id,eafc_arcorg.number,eafc_billid,eafc_book_type.number", new QFilter[]{new QFilter("id", "in", idList)});
                                    List<String> billidList = subLogDynamicObjects.stream().map(detailLog -> detailLog.getString("eafc_billid")).collect(Collectors.toList());
                                    // Detail logs are matched by batch number and by the bill ids
                                    // of this page only.
                                    QFilter qFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")).and("eafc_uniqueid", "in", billidList);
                                    DynamicObjectCollection detailLogDynamicObjects = QueryServiceHelper.query("eafc_archive_detail_log",
                                            "eafc_period,eafc_uniqueid,eafc_business.eafc_businesstype,eafc_arcorg.number,eafc_book_type.number,eafc_status,fpy_desc_tag", qFilter.toArray());
                                    List<DynamicObject> dynamicObjects = detailLogDynamicObjects.stream().filter(log -> !log.getString("fpy_desc_tag").startsWith("数据重复归档")).collect(Collectors.toList());
                                    JSONArray requestArray = new JSONArray();
                                    requestParam.put("request", requestArray);
                                    requestArray.addAll(dynamicObjects.stream().map(detailLog -> {
                                        JSONObject request = new JSONObject();
                                        request.put("accountBookNo", detailLog.get("eafc_arcorg.number"));
                                        request.put("institutionIssuesNo", detailLog.get("eafc_book_type.number"));
                                        request.put("period", paramMap.get("period"));
                                        // The business type comes from the first sub-log of the
                                        // page and applies to every record in it.
                                        request.put("businessType", subLogDynamicObjects.get(0).get("eafc_content.number"));
                                        request.put("billId", detailLog.get("eafc_uniqueid"));
                                        // Here only status "9" is sent as success (4001), and any
                                        // other value as 2003. The message is always the
                                        // description tag, whatever the status.
                                        request.put("reverseStatus", "9".equals(detailLog.get("eafc_status")) ? STATUS_RECEIVE_SUCCESS : STATUS_RECEIVE_FAIL);
                                        request.put("errorMsg", detailLog.get("fpy_desc_tag"));
                                        return request;
                                    }).collect(Collectors.toList()));
                                    // One call per page, with the current system's
                                    // `interfaceJson`.
                                    ProjectService.getInstance().pushStatus(interfaceJson, requestParam);
                                } catch (Exception e) {
                                    LOGGER.error(e);
                                    // A failed page is recorded, and the remaining pages and
                                    // systems are still processed.
                                    failedSystemIds.add(systemId);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    LOGGER.error(e);
                    failedSystemIds.add(systemId);
                }
            }
            if (!failedSystemIds.isEmpty()) {
                // Thrown only after every system has been attempted, listing the ids that had
                // failures.
                throw new RuntimeException("集成平台归档状态回传失败,系统:" + failedSystemIds);
            }
            LOGGER.info("结束集成平台归档状态回传,批次号:{}", paramMap.get("batchNumber"));
        } catch (Exception e) {
            // Any failure is logged and passed to the caller.
            LOGGER.error(e);
            // Runtime exceptions are rethrown as they are. Checked exceptions are wrapped in a
            // `RuntimeException`.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }
}
