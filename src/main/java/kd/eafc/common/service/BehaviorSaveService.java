/*
 * Writes and deletes rows of the behavior log entity, one row per archive object and behavior.
 * Each row stores the object's primary key as a string together with its entity name and behavior
 * code. It also carries the file code and sign when the object has those fields, plus the current
 * user and the time. Rows are deleted by matching that same string key and behavior code.
 */
package kd.eafc.common.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 档案行为日志（fpy_behavior_log）：记录档案数据上发生的行为（接收、检测、关联、组卷、归档、删除……）
 */
public class BehaviorSaveService {

    public static final String ENTITY = "fpy_behavior_log";

    /**
     * 上游系统推送数据（接收保存）的行为编码
     */
    public static final String BEHAVIOR_UPSTREAM = "1";

    /**
     * The class has only static methods, so it is not meant to be instantiated.
     */
    private BehaviorSaveService() {
    }

    /**
     * 为每个档案对象写一条行为日志
     */
    public static void saveBehavior(DynamicObject[] bills, String behavior) {
        if (bills == null || bills.length == 0) {
            return;
        }
        // Null entries are skipped, and all log rows are stored with a single save call.
        List<DynamicObject> logs = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            if (bill != null) {
                logs.add(newLog(bill.getPkValue(), bill.getDataEntityType().getName(), bill, behavior));
            }
        }
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 删除这些档案对象某一行为的日志（如反归档时删除“归档”行为）
     */
    public static void deleteBehavior(DynamicObject[] bills, String behavior) {
        if (bills == null || bills.length == 0) {
            return;
        }
        List<Object> ids = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            if (bill != null) {
                // The ids are turned into strings the same way newLog stores fpy_billid, so the
                // "in" filter matches the rows saved before.
                ids.add(String.valueOf(bill.getPkValue()));
            }
        }
        // Only rows with this behavior code are removed. Log rows of other behaviors for the same
        // objects stay in place.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("fpy_billid", "in", ids), new QFilter("fpy_behavior", "=", behavior)});
    }

    /**
     * 上游系统推送的数据保存后记录“接收”行为
     */
    public static void saveUpstreamBehavior(Object pkId, String entityName) {
        if (pkId == null) {
            return;
        }
        // The object is loaded only to copy its file code and sign into the log row. The row is
        // saved in any case.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, entityName);
        SaveServiceHelper.save(new DynamicObject[]{newLog(pkId, entityName, bill, BEHAVIOR_UPSTREAM)});
    }

    private static DynamicObject newLog(Object pkId, String entityName, DynamicObject bill, String behavior) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("fpy_billid", String.valueOf(pkId));
        log.set("fpy_entity", entityName);
        log.set("fpy_behavior", behavior);
        // Without a loaded object, file code and sign are left unset on the log row.
        if (bill != null) {
            log.set("fpy_file_code", value(bill, "eafc_file_code"));
            log.set("fpy_file_sign", value(bill, "eafc_file_sign"));
        }
        RequestContext context = RequestContext.get();
        // Without a request context the operator is null. The operate time is always the current
        // time.
        log.set("fpy_operator", context == null ? null : context.getUserName());
        log.set("fpy_operate_time", new Date());
        return log;
    }

    private static String value(DynamicObject bill, String key) {
        // This returns null when the object's entity has no such property, so objects of any
        // entity can be logged.
        return bill.getDataEntityType().getProperties().containsKey(key) ? bill.getString(key) : null;
    }
}
