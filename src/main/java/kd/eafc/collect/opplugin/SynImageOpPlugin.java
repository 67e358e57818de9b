/*
 * Runs the "synimage" operation by syncing image data for each selected bill inside the operation
 * transaction. Each bill goes to a shared thread pool, where a task reloads it and resolves a
 * business service from its business type. The task then syncs to the AWS image system, or else to
 * the other image system if the org parameter allows it. The operation thread waits on a latch
 * that every task counts down, then throws if the wait timed out or any task threw.
 */
package kd.eafc.collect.opplugin;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.servicehelper.BusinessFactory;
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.EafcUtil;

public class SynImageOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(SynImageOpPlugin.class);
    /**
     * The pool is static, so every plugin instance and operation shares it; its size is read once
     * at class load from "synImage_threads", defaulting to 3.
     */
    private static final ExecutorService executeService = ThreadPools.newExecutorService("SynImageOpPlugin", Integer.valueOf(ConfigHelper.getValueIfEmpty("synImage_threads", "3")));
    /**
     * 24 * 60 * 60 = 86400 seconds, one day, used as the latch wait limit.
     */
    private static final int TIMEOUT = 24 * 60 * 60;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        EafcUtil.addFields(e, billEntityType);
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String optKey = e.getOperationKey();
        // Only the "synimage" key starts a sync; other operation keys pass through with just the
        // super call.
        if ("synimage".equals(optKey)) {
            DynamicObject[] billObjs = e.getDataEntities();
            if (billObjs == null || billObjs.length == 0) {
                return;
            }
            synImage(billObjs);
        }
    }

    private void synImage(DynamicObject[] billObjs) {
        log.error("开始同步影像数据，条数={}", billObjs.length);
        // The count equals the bill count, and each task counts down exactly once in its finally
        // block, so it reaches zero even when executeSyn throws.
        CountDownLatch latch = new CountDownLatch(billObjs.length);
        // Tasks run on pool threads concurrently, so failures are tallied atomically.
        AtomicInteger failed = new AtomicInteger();
        for (DynamicObject dynamicObject : billObjs) {
            executeService.submit(() -> {
                try {
                    executeSyn(dynamicObject);
                } catch (Exception e) {
                    log.error("SynImageOpPlugin executeSyn error", e);
                    failed.incrementAndGet();
                } finally {
                    latch.countDown();
                }
            });
        }
        log.info("同步任务已提交");
        boolean finished = false;
        try {
            // Blocks the operation thread for at most TIMEOUT seconds. If that expires, the method
            // throws while unfinished tasks keep running in the pool.
            finished = latch.await(TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.error("executeBackup thread interrupted", e);
            // Restores the interrupt flag; finished stays false, so the timeout exception below is
            // thrown.
            Thread.currentThread().interrupt();
        }
        if (!finished) {
            throw new RuntimeException("同步影像数据未在限定时间内完成");
        }
        // Reached only after every task ended; for example, if 10 bills are submitted and 2 tasks
        // throw, the message reports 2.
        if (failed.get() > 0) {
            throw new RuntimeException("同步影像数据失败，失败条数=" + failed.get());
        }
        log.info("同步任务已完成");
    }

    /**
     * 同步单据影像信息：AWS 影像系统优先，否则按组织参数 eafc_online_syn_image 同步星瀚影像
     */
    private void executeSyn(DynamicObject dynamicObject) {
        // Reloads the bill by id with its own entity type, so the task reads what loadSingle
        // returns rather than the operation's entity.
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), dynamicObject.getDynamicObjectType());
        // A missing bill or business type is only logged and returned from, so it is not counted
        // as a failure.
        if (billObj == null) {
            log.error("SynImageOpPlugin synImage 根据id获取单据对象失败");
            return;
        }
        DynamicObject businessTypeObj = billObj.getDynamicObject("eafc_business");
        if (businessTypeObj == null) {
            log.error("SynImageOpPlugin 获取三级分类失败，单据id={}", billObj.getLong("id"));
            return;
        }
        // The service is chosen by the business type's eafc_businesstype value.
        AbstractBusinessService abstractBusinessService = BusinessFactory.getBusinessService(businessTypeObj.getString("eafc_businesstype"));
        // The AWS check wins; the org parameter is read only when it is false.
        boolean synAws = AwsInvoiceUtil.isAwsYXSys();
        if (synAws) {
            log.info("SynImageOpPlugin 同步影像信息:aws");
            abstractBusinessService.synAwsYXByImageNo(billObj, new StringBuilder());
        } else {
            // Uses the bill's org, or the current request's org when the bill has none.
            long orgId = billObj.getDynamicObject("org") == null ? RequestContext.get().getOrgId() : billObj.getDynamicObject("org").getLong("id");
            boolean synImage = ConfigHelper.getSysConfig("eafc_online_syn_image", Long.valueOf(orgId));
            if (synImage) {
                log.info("SynImageOpPlugin 同步影像信息:星瀚，组织id={}", orgId);
                BusinessTypeDto dto = new BusinessTypeDto();
                dto.setNumber(businessTypeObj.getString("number"));
                abstractBusinessService.synByImageNo(billObj, dto, new StringBuilder());
            } else {
                log.info("SynImageOpPlugin 同步影像信息:不同步，组织id={}", orgId);
            }
        }
    }
}
