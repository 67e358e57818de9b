/*
 * Fills the difference-detail table tk_eafc_diff_detail with expected ("should") voucher records,
 * either pulled from a remote API or copied from received archive detail logs. checkAPIConfig
 * loads the active source system and its credentials into static fields, and fetchData relies on
 * those fields to choose between the paged HTTP path (fetchCQData) and the single-call path
 * (fetchEASData); both paths feed handleItems. handleItems and synToShouldDiff split rows into
 * updates and guarded inserts by asking checkFileIdExists, which keeps a per-combination set of
 * known file ids in a shared cache. Both write paths hold a distributed lock named from the same
 * period/org/book-type/business key and clear that key's cache before unlocking.
 */
package kd.eafc.collect.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.dto.perm.PermCollection;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.interfaces.IHasPermControl;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.CQAuthUtil;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EasApiUtil;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 通过API进行应归数据获取
 * 1、获取平台配置参数
 * 2、调用API获取应归数据
 * 3、根据查出的应归明细更新差异明细
 */
public class ShouldCollectDataHelper {

    private static Log logger = LogFactory.getLog(ShouldCollectDataHelper.class);
    /**
     * Passed to CacheHelper.addToSet as the lifetime of each combination's cached file-id set.
     */
    private static final int TIMEOUT = 604800; // 7*24*3600s

    /**
     * The connection fields below are static and shared by every caller; checkAPIConfig replaces
     * them only when all seven source-1 settings are present, otherwise these initial values stay
     * in use.
     */
    private static String user = "10000000000";
    /**
     * Read by fetchData to choose the fetch path, so checkAPIConfig must run first for a
     * configured source other than "1" to take effect.
     */
    private static String sourceSystem = "1";
    private static String userType = "Mobile";
    private static String tenantId = "your_tenant_id";
    private static String accountId = "your_account_id";
    private static String appId = "your_app_id";
    private static String appSecret = "your_app_secret";
    private static String baseUrl = "https://eafc-server.example:1026/sit";

    /**
     * Appended to baseUrl for every paged POST in fetchCQData.
     */
    private static String getShouldDataAPI = "/kapi/v2/aef/totalCount/docType/voucher";
    /**
     * Serves both as the requested page size and as the end-of-data test: a page shorter than this
     * ends the paging loop.
     */
    private static Integer PAGE_SIZE = 100;

    /**
     * Returns true only when the selected source system has every required setting; a false result
     * means fetchData would run with whatever connection values the static fields already hold.
     */
    public static boolean checkAPIConfig() {
        // The source-system setting decides which group of settings is checked below.
        sourceSystem = ConfigHelper.getValueIfEmpty("should_api_source_system", "1");
        if (StringUtil.equals(sourceSystem, "1")) {
            // 获取平台配置的应归数据获取参数
            Map<String, String> paramMap = ConfigHelper.getValueMap("should_api_");
            String shouldApiUser = paramMap.get("should_api_user");
            String shouldApiUserType = paramMap.get("should_api_user_type");
            String shouldApiTenantId = paramMap.get("should_api_tenant_id");
            String shouldApiAccountId = paramMap.get("should_api_account_id");
            String shouldApiAppId = paramMap.get("should_api_app_id");
            String shouldApiAppSecret = paramMap.get("should_api_app_secret");
            String shouldApiBaseUrl = paramMap.get("should_api_base_url");
            String shouldApiPageSize = paramMap.get("should_api_page_size");
            // The page size is parsed before the completeness check, so a numeric value is applied
            // even when the method then returns false; a non-numeric value aborts the whole check
            // with a RuntimeException.
            if (StringUtil.isNotEmpty(shouldApiPageSize)) {
                try {
                    PAGE_SIZE = Integer.valueOf(shouldApiPageSize);
                } catch (NumberFormatException e) {
                    throw new RuntimeException(e);
                }
            }
            // All seven values are checked before any field is assigned, so a partial
            // configuration never mixes new and old credentials.
            if (StringUtil.isEmpty(shouldApiUser) || StringUtil.isEmpty(shouldApiUserType)
                || StringUtil.isEmpty(shouldApiTenantId) || StringUtil.isEmpty(shouldApiAccountId)
                || StringUtil.isEmpty(shouldApiAppId) || StringUtil.isEmpty(shouldApiAppSecret)
                || StringUtil.isEmpty(shouldApiBaseUrl)) {
                return false;
            }
            user = shouldApiUser;
            userType = shouldApiUserType;
            tenantId = shouldApiTenantId;
            accountId = shouldApiAccountId;
            appId = shouldApiAppId;
            appSecret = shouldApiAppSecret;
            baseUrl = shouldApiBaseUrl;
        } else if (StringUtil.equals(sourceSystem, "2")) {
            // Source 2 only validates that its settings exist and assigns nothing here; the local
            // variable user shadows the static field, so the static credentials are unchanged by
            // this branch.
            Map<String, String> paramMap = ConfigHelper.getValueMap("eas_");
            String authPattern = paramMap.get("eas_authPattern");
            String dcName = paramMap.get("eas_dcName");
            String isEncodePwd = paramMap.get("eas_isEncodePwd");
            String language = paramMap.get("eas_language");
            String password = paramMap.get("eas_password");
            String user = paramMap.get("eas_user");
            String appid = paramMap.get("eas_appid");
            if (StringUtil.isEmpty(authPattern) || StringUtil.isEmpty(dcName)
                || StringUtil.isEmpty(isEncodePwd) || StringUtil.isEmpty(language)
                || StringUtil.isEmpty(password) || StringUtil.isEmpty(user)
                || StringUtil.isEmpty(appid)) {
                return false;
            }
        } else {
            // Any other source value is logged and rejected, and fetchData would then call neither
            // fetch method.
            logger.info("不支持的来源系统类型:{}", sourceSystem);
            return false;
        }
        return true;
    }

    /**
     * 通过API进行应归数据获取
     * 1、调用API获取应归数据
     * 2、根据查出的应归明细更新差异明细
     * 3、清除缓存
     *
     * @param period          账期
     * @param arcOrgIds       档案元数据主键
     * @param arcOrgNumbers   档案元数据编码
     * @param bookTypeNumbers 核算体系编码
     * @param orgSet          原始组织ID
     * @param businessType    业务类型
     */
    public static void fetchData(String period, List<Object> arcOrgIds, Set<String> arcOrgNumbers, Set<String> bookTypeNumbers, Set<Long> orgSet, Integer businessType) {
        logger.info("开始通过API进行应归数据获取,period:" + period + ",arcOrgIds:" + arcOrgIds + ",arcOrgNumbers:" + arcOrgNumbers + ",bookTypeNumbers:" + bookTypeNumbers + ",orgSet:" + orgSet + ",businessType:" + businessType);
        // Without a period or at least one archive-org number there is nothing to query, so the
        // method returns before touching locks or the cache.
        if (StringUtil.isEmpty(period) || arcOrgNumbers == null || arcOrgNumbers.isEmpty()) {
            return;
        }
        // A null business type defaults to 1; this value is sent to source 2 and is also used to
        // resolve the business id in the cache key.
        if (businessType == null) businessType = 1;
        // 获取有权限的核算体系
        if (bookTypeNumbers == null || bookTypeNumbers.isEmpty()) {
            // Only a null or empty set triggers the lookup of permitted book types; a non-empty
            // set passed by the caller is used as-is.
            bookTypeNumbers = getAllBookTypeNumbers(orgSet, arcOrgIds);
        }
        if (bookTypeNumbers == null || bookTypeNumbers.isEmpty()) return;

        // 按档案元数据和核算体系逐一调用API获取应归数据
        for (String org : arcOrgNumbers) {
            // One request sequence runs per org-number and book-type pair, so 3 orgs and 2 book
            // types give 6 locked fetches.
            for (String bookType : bookTypeNumbers) {
                // These ids come from synchronized in-memory maps and an unknown number resolves
                // to 0, so the key still forms, for example period_0_22_3.
                Long arcOrgId = getArcOrgId(org);
                Long bookTypeId = getBookTypeId(bookType);
                Long businessId = EafcBusinessTypeHelper.getBusinessTypeId(businessType);
                String cacheKey = getCacheKey(period, arcOrgId, bookTypeId, businessId);
                // synToShouldDiff uses the same lock name for the same key, so the two write paths
                // never update one combination at the same time.
                DLock dLock = DLock.create("shouldDLock_" + cacheKey);
                dLock.lock();
                try {
                    // Dispatches on the static sourceSystem set by checkAPIConfig; any other value
                    // writes nothing but still clears the cache.
                    if (StringUtil.equals(sourceSystem, "1")) {
                        fetchCQData(period, org, bookType, businessType);
                    } else if (StringUtil.equals(sourceSystem, "2")) {
                        fetchEASData(period, org, bookType, businessType);
                    }
                    // The cache is cleared before the lock is released, so the next existence check
                    // reloads the file ids, including the rows just written. This runs only when the
                    // fetch returns normally; an exception leaves the cached set in place.
                    clearCache(cacheKey);
                } finally {
                    dLock.unlock();
                }
            }
        }
        logger.info("结束通过API进行应归数据获取");
    }

    /**
     * Requests pages starting at 1 and stops at the first page that is empty, fails or comes back
     * short.
     */
    private static void fetchCQData(String period, String org, String bookType, Integer businessType) {
        Integer pageNum = 1;
        // With PAGE_SIZE 100, pages of 100, 100 and 37 items give three calls; a source holding
        // exactly 200 items makes a third call that returns an empty page.
        while (fetchCQData(period, org, bookType, businessType, pageNum)) {
            pageNum++;
        }
    }

    /**
     * Returns true only when a full page was received and processed, which tells the caller
     * another page may exist.
     */
    private static boolean fetchCQData(String period, String org, String bookType, Integer businessType, Integer pageNum) {
        String param = postParam(period, org, bookType, pageNum);
        logger.info("开始调用会计电子档案-应归数-凭证接口,参数:{}", param);
        // headerParams requests a fresh access token, so each page costs a token request plus the
        // data request.
        String result = HttpClientUtil.doPost4(baseUrl + getShouldDataAPI, param, "utf-8", headerParams());
        logger.info("结束调用会计电子档案-应归数-凭证接口,返回:{}", result);
        if (StringUtil.isNotEmpty(result)) {
            JSONObject resultObj = JSONObject.parseObject(result);
            // A response whose status is not the string "true", or that has no data object, is
            // treated as the end of data rather than as an error.
            if (!"true".equals(resultObj.getString("status")) || null == resultObj.getJSONObject("data")) {
                return false;
            }
            JSONObject jsonObject = (JSONObject) resultObj.get("data");
            JSONArray items = (JSONArray) jsonObject.get("item");
            if (items == null || items.isEmpty()) return false;
            handleItems(period, org, bookType, businessType, items);
            // Compares against the current PAGE_SIZE, so the requested size and this test always
            // agree.
            if (items.size() == PAGE_SIZE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Source 2 has no paging: one call returns all items for the org and period.
     */
    private static void fetchEASData(String period, String org, String bookType, Integer businessType) {
        JSONObject param = postEASParam(period, org, bookType, businessType);
        logger.info("开始调用EAS应归数接口,参数:{}", param.toJSONString());
        JSONObject result = EasApiUtil.getEasData(param);
        logger.info("结束调用EAS应归数接口,返回:{}", result.toJSONString());
        // The data and result values are JSON strings nested inside the response, so each level is
        // parsed again before the item array is read.
        if (StringUtil.isNotEmpty(result) && StringUtil.isNotEmpty(result.get("data"))) {
            JSONObject dataObj = JSON.parseObject(result.getString("data"));
            if (StringUtil.isNotEmpty(dataObj.get("result"))) {
                JSONObject resultObj = JSON.parseObject(dataObj.getString("result"));
                if (CollectionUtils.isNotEmpty(resultObj.getJSONArray("data"))) {
                    JSONArray items = resultObj.getJSONArray("data");
                    handleItems(period, org, bookType, businessType, items);
                }

            }

        }
    }

    /**
     * 根据查出的应归明细更新差异明细
     *
     * @param period       账期
     * @param org          档案元数据编码
     * @param bookType    核算体系编码
     * @param businessType 业务类型
     * @param items        应归明细
     */
    private static void handleItems(String period, String org, String bookType, Integer businessType, JSONArray items) {
        if (items == null || items.isEmpty()) return;
        // Resolved the same way as in fetchData, so the cache key checked here matches the one
        // fetchData clears.
        Long arcOrgId = getArcOrgId(org);
        Long bookTypeId = getBookTypeId(bookType);
        Long businessId = EafcBusinessTypeHelper.getBusinessTypeId(businessType);
        List<Object[]> updateParam = new ArrayList<>();
        List<Object[]> insertParam = new ArrayList<>();
        // One id is reserved per item, and ids[i] is used only when item i is inserted, so ids
        // reserved for updated items go unused.
        long[] ids = DBServiceHelper.genLongIds("tk_eafc_diff_detail", items.size());
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = (JSONObject) items.get(i);
            String fileId = item.getString("id");
            String fileSign = item.getString("fileSign");
            String fileCode = item.getString("fileCode");
            // The cache is filled once per combination and is not updated as rows are added here,
            // so items in later pages are checked against the set loaded before the first insert;
            // the guarded insert SQL covers rows that were already written.
            if (checkFileIdExists(fileId, period, arcOrgId, bookTypeId, businessId)) {
                Object[] paramForUpdate = new Object[]{
                    new java.util.Date(), fileId, period, arcOrgId, bookTypeId, businessId
                };
                updateParam.add(paramForUpdate);
            } else {
                Object[] paramForInsert = new Object[]{
                    ids[i], fileId, arcOrgId, bookTypeId, businessId, period, period.substring(0, 4),
                    fileCode, fileSign, new java.util.Date(), new java.util.Date(), fileId,
                    arcOrgId, bookTypeId, businessId, period
                };
                insertParam.add(paramForInsert);
            }
        }
        if (!updateParam.isEmpty()) {
            // Only statements that report exactly one affected row are counted, so inserts skipped
            // by the NOT EXISTS guard show as 0 and are left out of the logged count.
            int[] updateCount = DB.executeBatch(DBRoute.of("eafc"), updateSQL, updateParam);
            logger.info("更新应归明细条数:{}", Arrays.stream(updateCount).filter(i -> i == 1).count());
        }
        if (!insertParam.isEmpty()) {
            int[] insertCount = DB.executeBatch(DBRoute.of("eafc"), insertSQL, insertParam);
            logger.info("插入应归明细条数:{}", Arrays.stream(insertCount).filter(i -> i == 1).count());
        }
    }

    /**
     * Builds the shared key for the lock name, the cache set and the grouping in synToShouldDiff,
     * as period_arcOrgId_bookTypeId_businessId, for example period_11_22_3.
     */
    private static String getCacheKey(String period, Long arcOrgId, Long bookTypeId, Long businessId) {
        return period + "_" + arcOrgId + "_" + bookTypeId + "_" + businessId;
    }

    /**
     * Synchronized because the backing HashMap is static and shared by all callers; only found ids
     * are stored, so a missing number queries again on each call and returns 0.
     */
    private static synchronized Long getArcOrgId(String archiveOrgNumber) {
        Long id = arcOrgNumberIdMap.get(archiveOrgNumber);
        if (id != null) return id;
        DynamicObjectCollection data = QueryServiceHelper.query("eafc_arc_org", "id", new QFilter[]{
            new QFilter("number", "=", archiveOrgNumber)
        }, null, 1);
        if (data != null && !data.isEmpty()) {
            id = data.get(0).getLong("id");
            arcOrgNumberIdMap.put(archiveOrgNumber, id);
            return id;
        }
        return 0L;
    }

    /**
     * Same lookup and caching scheme as getArcOrgId, applied to book-type numbers.
     */
    private static synchronized Long getBookTypeId(String bookTypeNumber) {
        Long id = bookTypeNumberIdMap.get(bookTypeNumber);
        if (id != null) return id;
        DynamicObjectCollection data = QueryServiceHelper.query("eafc_book_type", "id", new QFilter[]{
            new QFilter("number", "=", bookTypeNumber)
        }, null, 1);
        if (data != null && !data.isEmpty()) {
            id = data.get(0).getLong("id");
            bookTypeNumberIdMap.put(bookTypeNumber, id);
            return id;
        }
        return 0L;
    }


    /**
     * Reports whether a file id is already recorded for one combination, loading the combination's
     * ids from fpy_eafc_diffdetail when the cache holds none.
     */
    private static boolean checkFileIdExists(String fileId, String period, Long arcOrgId, Long bookTypeId, Long businessId) {
        String cacheKey = getCacheKey(period, arcOrgId, bookTypeId, businessId);
        String[] fileIds = CacheHelper.getSetValues(CacheDbEnum.EAFC, cacheKey);
        Set<String> eafcFileIds = new HashSet<>();
        // An empty cached set cannot be told apart from a missing one, so a combination with no
        // rows queries the database on every call.
        if (fileIds == null || fileIds.length == 0) {
            DynamicObjectCollection detailLogData = QueryServiceHelper.query("fpy_eafc_diffdetail", "eafc_file_id", new QFilter[]{
                new QFilter("eafc_period", "=", period),
                new QFilter("eafc_arcorg.id", "=", arcOrgId),
                new QFilter("eafc_book_type.id", "=", bookTypeId),
                new QFilter("eafc_business.id", "=", businessId)
            });
            eafcFileIds = detailLogData.stream().map(v -> v.getString("eafc_file_id")).collect(Collectors.toSet());
            fileIds = eafcFileIds.toArray(new String[0]);
            // Only a non-empty result is cached, because an empty set would not be stored anyway.
            if (!eafcFileIds.isEmpty()) {
                CacheHelper.addToSet(CacheDbEnum.EAFC, cacheKey, fileIds, TIMEOUT);
            }
        }
        // Runs only on a cache hit: eafcFileIds is filled by the query path, so here the cached
        // array is turned into a set for the lookup.
        if (eafcFileIds.isEmpty() && fileIds != null && fileIds.length > 0) {
            eafcFileIds = new HashSet<>(Arrays.asList(fileIds));
        }
        return eafcFileIds.contains(fileId);
    }

    /**
     * Returns the org ids the current user may access on fpy_eafc_diffdetail, using the form's app
     * id; the callback and the page cache are handed to PermCollection, which produces the result
     * read below.
     */
    public static List<Long> getCurrentUserAcrOrgList(IPageCache pageCache, IFormView view) {
        PermCollection cachePermCollection = PermCollection.getInstance(pageCache, new IHasPermControl() {
            @Override
            public HasEafcPermOrgResult getHasEafcPermOrgResult() {
                String appId = view.getFormShowParameter().getAppId();
                HasEafcPermOrgResult permOrgResult = PageUtils.hasPermOrgIds(appId, "fpy_eafc_diffdetail", "47150e89000000ac");
                return permOrgResult;
            }
        }, false);
        HasEafcPermOrgResult permOrgResult = cachePermCollection.getPermOrgResult();
        return permOrgResult.getHasPermOrgs();
    }

    /**
     * Builds the same key as fetchData and synToShouldDiff, so it clears the same cached set.
     */
    private static void clearCache(String period, Long arcOrgId, Long bookTypeId, Long businessId) {
        String cacheKey = getCacheKey(period, arcOrgId, bookTypeId, businessId);
        clearCache(cacheKey);
    }

    private static void clearCache(String cacheKey) {
        CacheHelper.removeAllSetValues(CacheDbEnum.EAFC, cacheKey);
    }

    /**
     * Copies received voucher logs (business number PZ) of one batch into the difference detail,
     * setting execute and receive status; failures are logged and not rethrown, so groups written
     * before an error keep their rows.
     */
    public static void synToShouldDiff(String batchNumber) {
        try {
            long startTime = System.currentTimeMillis();
            logger.info("接收详细日志数据同步到应归明细数据-开始");
            QFilter qFilter = new QFilter("eafc_batch_num", "=", batchNumber).and("eafc_business.number", "=", "PZ");
            // These are the primary keys of the matching log rows; they are paged 500 at a time so
            // each detail query stays bounded.
            List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log", qFilter.toArray(), null, -1);
            DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(fileIds, 500, new HashMap<>());
            dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObjectCollection detailLogData = QueryServiceHelper.query("eafc_archive_detail_log",
                        "eafc_arcorg.id,eafc_book_type.id,eafc_business.id,eafc_period,eafc_status,eafc_uniqueid,eafc_file_sign,eafc_file_code,fpy_desc",
                        new QFilter[]{new QFilter("id", "in", idList)});
                    // Groups the page's rows by the same period/org/book-type/business key that
                    // checkFileIdExists uses, so each group takes one lock and one cache set.
                    Map<String, List<DynamicObject>> detailLogDataMap = detailLogData.stream().collect(Collectors.groupingBy(v -> {
                        return getCacheKey(DateUtils.format(v.getDate("eafc_period"), "yyyy-MM"), v.getLong("eafc_arcorg.id"), v.getLong("eafc_book_type.id"), v.getLong("eafc_business.id"));
                    }));
                    detailLogDataMap.forEach((key, value) -> {
                        List<Object[]> updateParam = new ArrayList<>();
                        List<Object[]> insertParam = new ArrayList<>();
                        // Ids are reserved per group, and index i matches the row position inside
                        // the group.
                        long[] ids = DBServiceHelper.genLongIds("tk_eafc_diff_detail", value.size());
                        DLock dLock = DLock.create("shouldDLock_" + key);
                        dLock.lock();
                        try {
                            for (int i = 0; i < value.size(); i++) {
                                DynamicObject detailLog = value.get(i);
                                String fileId = detailLog.getString("eafc_uniqueid");
                                String fileSign = detailLog.getString("eafc_file_sign");
                                String fileCode = detailLog.getString("eafc_file_code");
                                Long arcOrgId = detailLog.getLong("eafc_arcorg.id");
                                Long bookTypeId = detailLog.getLong("eafc_book_type.id");
                                Long businessId = detailLog.getLong("eafc_business.id");
                                String period = DateUtils.format(detailLog.getDate("eafc_period"), "yyyy-MM");
                                String eafcDesc = detailLog.getString("fpy_desc");
                                String eafcStatus = detailLog.getString("eafc_status");
                                // Execute status is always "1" on this path; receive status is "0"
                                // only when the log status is "3" and "1" for every other value,
                                // including null.
                                String executeStatus = "1";
                                String receiveStatus = "0";
                                if (!"3".equals(eafcStatus)) {
                                    receiveStatus = "1";
                                }
                                if (checkFileIdExists(fileId, period, arcOrgId, bookTypeId, businessId)) {
                                    Object[] paramForUpdate = new Object[]{
                                        executeStatus, receiveStatus, eafcDesc, new java.util.Date(), fileId, period, arcOrgId, bookTypeId, businessId
                                    };
                                    updateParam.add(paramForUpdate);
                                } else {
                                    // Thirteen positional values precede the description in
                                    // insertSQLFromLog, which fixes should status at '0'; the last
                                    // five feed its NOT EXISTS guard.
                                    Object[] paramForInsert = new Object[]{
                                        ids[i], fileId, arcOrgId, bookTypeId, businessId, period, period.substring(0, 4),
                                        fileCode, fileSign, new java.util.Date(), new java.util.Date(), executeStatus, receiveStatus,
                                        eafcDesc, fileId, arcOrgId, bookTypeId, businessId, period
                                    };
                                    insertParam.add(paramForInsert);
                                }
                            }
                            if (!updateParam.isEmpty()) {
                                int[] updateCount = DB.executeBatch(DBRoute.of("eafc"), updateSQLFromLog, updateParam);
                                logger.info("更新应归明细条数:{}", Arrays.stream(updateCount).filter(i -> i == 1).count());
                            }
                            if (!insertParam.isEmpty()) {
                                int[] insertCount = DB.executeBatch(DBRoute.of("eafc"), insertSQLFromLog, insertParam);
                                logger.info("插入应归明细条数:{}", Arrays.stream(insertCount).filter(i -> i == 1).count());
                            }
                            // Cleared while the lock is held, so the next existence check reloads
                            // the ids including the rows just written.
                            clearCache(key);
                        } finally {
                            dLock.unlock();
                        }
                    });
                }
            });
            logger.info("接收详细日志数据同步到应归明细数据-结束，批次号：{}，耗时：{}", batchNumber, System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            logger.error("接收详细日志数据同步到应归明细数据失败", e);
        }
    }

    /**
     * The request body for the paged voucher API; pageSize always equals PAGE_SIZE so the
     * full-page test in fetchCQData holds.
     */
    private static String postParam(String period, String orgNumber, String bookNo, Integer pageNum) {
        JSONObject param = new JSONObject();
        param.put("orgNumber", orgNumber);
        param.put("bookNo", bookNo);
        param.put("period", period);
        param.put("pageNum", pageNum);
        param.put("pageSize", PAGE_SIZE);
        return param.toJSONString();
    }

    /**
     * Wraps a single request object in the data array that EasApiUtil.getEasData receives; the
     * book-type number parameter is not placed in the request.
     */
    private static JSONObject postEASParam(String period, String orgNumber, String bookNo, Integer businessType) {
        JSONObject param = new JSONObject();
        param.put("api", "ElrecOpenAPIFacade-getVoucherByOrgAndPorid");
        JSONArray dataArray = new JSONArray();

        JSONObject data = new JSONObject();

        data.put("businessType", businessType + "");
        data.put("orgNo", orgNumber);
        // Removes every dash and "T" from the period, so a yyyy-MM value is sent as yyyyMM.
        data.put("period", period.replace("-", "").replace("T", ""));


        data.put("isRefBill", "false");
        dataArray.add(data);
        param.put("data", dataArray);
        return param;
    }

    /**
     * Builds the header from the static credentials, so it reflects whatever checkAPIConfig last
     * assigned.
     */
    private static Map<String, Object> headerParams() {
        String accessToken = CQAuthUtil.getAccessToken(tenantId, accountId, appId, appSecret, user, userType, baseUrl);
        Map<String, Object> headerParams = new HashMap<>();
        headerParams.put("access_token", accessToken);
        return headerParams;
    }

    /**
     * Returns null when no permitted book type exists, which fetchData treats as nothing to fetch.
     */
    private static Set<String> getAllBookTypeNumbers(Set<Long> orgSet, List<Object> arcOrgIds) {
        // Only a null orgSet triggers the lookup of permitted orgs across all collect entities; an
        // empty set is passed through unchanged.
        if (orgSet == null) {
            Map<String, List<Long>> collectPermMap = PageUtils.getPermOrgIdByFormIds(
                "eafc_collect",
                EafcCollectConstant.getEntityMap().values().toArray(new String[0]),
                "47150e89000000ac"
            );
            orgSet = collectPermMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        }
        List<Long> bookTypeIds = BookTypeUtil.getPermBookTypeIds(orgSet, arcOrgIds, -1);
        if (bookTypeIds == null || bookTypeIds.isEmpty()) return null;
        DynamicObjectCollection bookTypes = QueryServiceHelper.query("eafc_book_type", "number", new QFilter[]{
            new QFilter("id", "in", bookTypeIds)
        });
        return bookTypes.stream().map(v -> v.getString("number")).collect(Collectors.toSet());
    }

    /**
     * Number-to-id caches shared across callers and guarded by the synchronized getters; entries
     * are never removed.
     */
    private static HashMap<String, Long> arcOrgNumberIdMap = new HashMap<>();
    private static HashMap<String, Long> bookTypeNumberIdMap = new HashMap<>();

    /**
     * Leaves the receive, execute and description columns unchanged, so statuses written by
     * synToShouldDiff survive a later API fetch.
     */
    private static String updateSQL = "UPDATE " +
        "tk_eafc_diff_detail " +
        "SET fk_eafc_should_status='1',fmodifytime=? " +
        "WHERE fk_eafc_file_id=? AND fk_eafc_period=? AND fk_eafc_arcorg=? AND fk_eafc_book_type=? AND fk_eafc_business=?";
    /**
     * The derived MAX(FID) table always yields one row, so the SELECT inserts at most one row and
     * none when the NOT EXISTS guard finds the same file id and combination.
     */
    private static String insertSQL = "INSERT INTO " +
        "tk_eafc_diff_detail(FID,fk_eafc_file_id,fk_eafc_arcorg,fk_eafc_book_type,fk_eafc_business,fk_eafc_period" +
        ",fk_eafc_period_year,fk_eafc_file_code,fk_eafc_file_sign,fcreatetime,fmodifytime,fk_eafc_should_status" +
        ",fk_eafc_receive_status,fk_eafc_execute_status,fk_eafc_describe,fcreatorid,fmodifierid) " +
        "SELECT top 1 ?,?,?,?,?,?,?,?,?,?,?,'1','0','0',' ',0,0 FROM (SELECT MAX(FID) mfid FROM tk_eafc_diff_detail) t " +
        "WHERE NOT EXISTS (SELECT 1 FROM tk_eafc_diff_detail WHERE fk_eafc_file_id=? AND fk_eafc_arcorg=? " +
        "AND fk_eafc_book_type=? AND fk_eafc_business=? AND fk_eafc_period=?) ";


    /**
     * Leaves the should status unchanged, so a row first created by the API path keeps its '1'
     * after log data arrives.
     */
    private static String updateSQLFromLog = "UPDATE " +
        "tk_eafc_diff_detail " +
        "SET fk_eafc_execute_status=?,fk_eafc_receive_status=?,fk_eafc_describe=?" +
        ",fmodifytime=? " +
        "WHERE fk_eafc_file_id=? AND fk_eafc_period=? AND fk_eafc_arcorg=? AND fk_eafc_book_type=? AND fk_eafc_business=?";
    /**
     * Same single-row guarded insert as insertSQL, with execute status, receive status and
     * description taken from the log.
     */
    private static String insertSQLFromLog = "INSERT INTO " +
        "tk_eafc_diff_detail(FID,fk_eafc_file_id,fk_eafc_arcorg,fk_eafc_book_type,fk_eafc_business,fk_eafc_period" +
        ",fk_eafc_period_year,fk_eafc_file_code,fk_eafc_file_sign,fcreatetime,fmodifytime" +
        ",fk_eafc_execute_status,fk_eafc_receive_status,fk_eafc_should_status" +
        ",fk_eafc_describe,fcreatorid,fmodifierid) " +
        "SELECT top 1 ?,?,?,?,?,?,?,?,?,?,?,?,?,'0',?,0,0 FROM (SELECT MAX(FID) mfid FROM tk_eafc_diff_detail) t " +
        "WHERE NOT EXISTS (SELECT 1 FROM tk_eafc_diff_detail WHERE fk_eafc_file_id=? AND fk_eafc_arcorg=? " +
        "AND fk_eafc_book_type=? AND fk_eafc_business=? AND fk_eafc_period=?) ";

}
