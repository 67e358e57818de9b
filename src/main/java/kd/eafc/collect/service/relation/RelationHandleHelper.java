/*
 * Runs intelligent association for a set of source rows. It first saves a task record under a new
 * batch number, then groups the rows by archive org and splits each group into batches of
 * BATCH_SIZE. Each batch goes to a shared thread pool, where every relation config of that org
 * runs AutoMatchHelper on it. The calling thread waits on a CountDownLatch, up to TIMEOUT seconds,
 * for all batches. It then writes the task's final status and a description, which is either
 * counts from the relation log or a truncated stack trace. Worker threads share only the latch and
 * the error flag.
 */
package kd.eafc.collect.service.relation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.model.relation.RelationConfigDTO;
import kd.eafc.common.constant.collect.FpyRelationLogConstant;
import kd.eafc.common.constant.collect.FpyRelationTaskConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;

/**
 * 智能关联
 */
public class RelationHandleHelper {

    private static final Log LOGGER = LogFactory.getLog(RelationHandleHelper.class);

    /**
     * Distributed cache region holding the per-day counters behind batch numbers.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    private static final String REDIS_TASK_KEY = "relation:task:";

    private static final int BATCH_SIZE = 1000; //每批处理数据条数

    /**
     * The pool is created once at class load, with its thread count read from config key
     * "relationhandle_threads" (default 5). Every call to handle shares it, so concurrent runs
     * compete for the same threads.
     */
    private static final ExecutorService executeService = ThreadPools.newExecutorService("RelationHandleHelper", Integer.valueOf(ConfigHelper.getValueIfEmpty("relationhandle_threads", "5")));

    /**
     * Serves both as the latch wait limit and as the expiry of the daily batch-number counter.
     */
    private static final int TIMEOUT = 86400; //等待超时及缓存过期时间（秒）


    /**
     * 自动关联 入口方法
     *
     * @param srcDynamicObjects 匹配数据源
     * @param source            源实体
     * @param targets           目标实体列表
     */
    public static void handle(DynamicObject[] srcDynamicObjects, DynamicObject source, List<DynamicObject> targets, Map<Long, List<RelationConfigDTO>> orgConfigMap, DynamicObject arcOrg) {
        //创建任务
        String taskNo = createRelationTask(source, targets, arcOrg);
        Map<Long, List<DynamicObject>> arcOrgMap = Arrays.stream(srcDynamicObjects)
                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("eafc_arcorg").getLong("id")));
        // The latch count must equal the number of batches submitted below. For example, orgs with
        // 2500 and 400 rows give ceil(2.5) + ceil(0.4) = 3 + 1 = 4, the same count partitionList
        // produces. A smaller count would release the wait early, and a larger one would hold it
        // until TIMEOUT.
        int totalTasks = arcOrgMap.values()
                .stream()
                .mapToInt(dataList -> (int) Math.ceil(dataList.size() / (double) BATCH_SIZE)) // 每个 orgId 的分页数
                .sum(); // 总任务数量
        // With no source rows the count is zero, so await returns at once.
        CountDownLatch latch = new CountDownLatch(totalTasks); // 初始化 CountDownLatch
        // Any worker can set this flag, and it decides the final task status.
        AtomicBoolean hasError = new AtomicBoolean(false); // 用于标记分页任务是否出现异常
        String status;
        String resultDesc;
        try {
            //提交批次前计时
            Long startTime = System.currentTimeMillis();
            LOGGER.info("智能关联-开始关联，批次号={}，任务总数={}，", taskNo, totalTasks);
            for (Map.Entry<Long, List<DynamicObject>> entry : arcOrgMap.entrySet()) {
                Long orgId = entry.getKey();
                List<DynamicObject> dataList = entry.getValue();
                // If orgConfigMap has no entry for the org, configList is null. The loop inside
                // the worker then throws, the failure is caught there, and the run is marked with
                // an error.
                List<RelationConfigDTO> configList = orgConfigMap.get(orgId);
                // 按照 BATCH_SIZE 分批处理数据
                List<List<DynamicObject>> partitionedData = partitionList(dataList, BATCH_SIZE);
                for (List<DynamicObject> pageData : partitionedData) {
                    // 提交到线程池
                    executeService.submit(() -> {
                        try {
                            // 遍历配置执行自动匹配
                            for (RelationConfigDTO config : configList) {
                                LOGGER.info("智能关联-关联方案名称={}， 批次号={}", config.getName(), taskNo);
                                // A fresh AutoMatchHelper is created per config and per batch, so
                                // no helper instance is shared between threads.
                                AutoMatchHelper autoMatchHelper = new AutoMatchHelper(taskNo, config);
                                autoMatchHelper.autoMatch(pageData); // 执行匹配逻辑
                            }
                        } catch (Exception e1) {
                            LOGGER.error("智能关联-分页处理失败，组织ID={}，批次号={}", orgId, taskNo, e1);
                            hasError.set(true); // 标记为有异常
                        } finally {
                            // 任务完成时计数 -1
                            latch.countDown();
                        }
                    });
                }
            }

            try {
                // On timeout this returns false, and the task is then marked as failed while the
                // remaining batches keep running.
                if (!latch.await(TIMEOUT, TimeUnit.SECONDS)) {
                    hasError.set(true);
                }
            } catch (InterruptedException e) {
                LOGGER.error("智能关联-RelationHandleHelper thread interrupted", e);
                hasError.set(true);
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }

            //计算耗时
            LOGGER.info("智能关联-结束关联，批次号={}，耗时={}，", taskNo, (System.currentTimeMillis() - startTime));
            if (hasError.get()) {
                // The status constant used for every error path. The description points to the
                // batch number for log lookup.
                status = FpyRelationTaskConstant.FpyStatus.VAR_3.getValue();
                resultDesc = "数据关联异常，可通过任务批次号到monitor日志平台中查询相关日志，并提供给开发人员排查";
            } else {
                status = FpyRelationTaskConstant.FpyStatus.VAR_2.getValue();
                // On success the description is built from the relation log records written under
                // this batch number.
                resultDesc = getCompleteDesc(taskNo);
            }
        } catch (Exception e) {
            LOGGER.error("智能关联-关联失败，批次号={}", taskNo, e);
            status = FpyRelationTaskConstant.FpyStatus.VAR_3.getValue();
            resultDesc = getExceptionDesc(e);
        }
        //更新任务
        updateRelationTask(taskNo, status, resultDesc);
    }


    // 拆分列表为每 size 条数据一批
    private static List<List<DynamicObject>> partitionList(List<DynamicObject> list, int size) {
        List<List<DynamicObject>> partitions = new ArrayList<>();
        // Splits by offset; 2500 rows at size 1000 give index ranges [0,1000), [1000,2000) and
        // [2000,2500). Each batch is a subList view backed by the org's list.
        for (int i = 0; i < list.size(); i += size) {
            partitions.add(list.subList(i, Math.min(i + size, list.size())));
        }
        return partitions;
    }

    private static String getExceptionDesc(Exception e) {
        // Keeps only the first 800 characters of the collected stack message.
        return truncateString(EafcUtil.collectExceptionStackMsg(e), 800);
    }

    /**
     * 根据批次号获取关联记录，描述关联成功与失败的个数
     *
     * @param taskNo 批次号
     * @return 关联结果描述
     */
    private static String getCompleteDesc(String taskNo) {
        QFilter filter = new QFilter("fpy_task_no", "=", taskNo);
        //分组查询关联记录
        DataSet dataSet = QueryServiceHelper.queryDataSet(RelationHandleHelper.class.getName(), "fpy_relation_log", "id, fpy_relation_status", new QFilter[]{filter}, "fpy_relation_status");
        DataSet groupDataSet = null;
        StringBuilder sb = new StringBuilder();
        try {
            // Counts log rows per fpy_relation_status value. Statuses other than VAR_1 and VAR_2
            // are left out of the description.
            groupDataSet = dataSet.groupBy(new String[]{"fpy_relation_status"}).count("count").finish();
            Iterator<Row> iterator = groupDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                int count = row.getInteger("count");
                String status = row.getString("fpy_relation_status");
                if (status.equals(FpyRelationLogConstant.FpyRelationStatus.VAR_1.getValue())) {
                    sb.append("关联成功：" + count + "条；");
                } else if (status.equals(FpyRelationLogConstant.FpyRelationStatus.VAR_2.getValue())) {
                    sb.append("关联失败：" + count + "条；");
                }
            }
        } finally {
            // The grouped set is closed first, then the source set, even when grouping or
            // iteration throws.
            if (groupDataSet != null) {
                groupDataSet.close();
            }
            dataSet.close();
        }
        if (sb.length() == 0) {
            return "";
        }
        // Drops the trailing "；" after the last segment, e.g. "关联成功：3条；关联失败：1条".
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * 截取字符串前 n 个字符
     */
    public static String truncateString(String str, int n) {
        // A null input, or one of n characters or fewer, is returned unchanged.
        if (str != null && str.length() > n) {
            return str.substring(0, n);
        }
        return str;
    }

    /**
     * 创建关联任务
     *
     * @return 批次号
     */
    private static String createRelationTask(DynamicObject source, List<DynamicObject> targets, DynamicObject orcOrg) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("fpy_relation_task");
        String targetNames = targets.stream()
                .map(target -> target.getString("name"))
                .collect(Collectors.joining(","));
        // The workers and updateRelationTask later use this same number to find the task and its
        // log records.
        String taskNo = getTaskNo();
        task.set("fpy_task_no", taskNo); // 批次号
        task.set("fpy_source", source.getString("name"));
        task.set("fpy_targets", targetNames); // 目标实体
        task.set("fpy_start_time", new Date());
        task.set("fpy_status", FpyRelationTaskConstant.FpyStatus.VAR_1.getValue()); // 任务开始 执行中
        RequestContext context = RequestContext.get();
        task.set("fpy_creater", context.getUserId());
        task.set("fpy_createdate", new Date());
        task.set("eafc_arcorg", orcOrg);
        // The task is saved before any batch starts, so updateRelationTask can load it by batch
        // number.
        SaveServiceHelper.save(new DynamicObject[]{task});

        return taskNo;
    }

    /**
     * 更新关联任务
     *
     * @param taskNo 批次号
     */
    private static void updateRelationTask(String taskNo, String status, String resultDesc) {
        QFilter qFilter = new QFilter("fpy_task_no", "=", taskNo);
        // Looks up the task by batch number and expects exactly the one record saved in
        // createRelationTask.
        DynamicObject task = BusinessDataServiceHelper.loadSingle("fpy_relation_task", EafcUtil.getAllFieldSql("fpy_relation_task"), new QFilter[]{qFilter});
        task.set("fpy_end_time", new Date());
        task.set("fpy_status", status); // 任务结束状态
        task.set("fpy_result_desc", resultDesc);
        SaveServiceHelper.update(new DynamicObject[]{task});
    }

    /**
     * 生成批次号
     *
     * @return 批次号
     */
    private static String getTaskNo() {
        String date = DateUtils.getDate("yyyyMMdd");
        // Increments the counter for today's key in the distributed cache, so batch numbers stay
        // unique across nodes within a day.
        long incr = CACHE.incrBy(REDIS_TASK_KEY + date, 1);
        // The expiry is reset on each call, so the day's key lives TIMEOUT seconds after its last
        // use.
        CACHE.expireAfter(REDIS_TASK_KEY + date, TIMEOUT);
        // The number is "GLRW_" followed by the eight-digit date and the counter zero-padded to
        // six digits. For example, counter 42 gives "000042". Counters past 999999 just grow
        // longer.
        return String.format("GLRW_%s%06d", date, incr);
    }
}
