/*
 * Releases the archive numbers held by deleted records. delSerial loads each record in full, with
 * every field of its entity, and passes each loaded row to CustomArcMetaGenImpl.releaseNumbers.
 * The array overload only wraps the array as a list. Null or empty input does nothing.
 */
package kd.eafc.common.helper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.EafcUtil;

/**
 * 流水号管理：数据删除后释放其占用的编号
 */
public class SerialHelper {

    /**
     * 流水类型（为空表示全部类型）
     */
    private final Object serialType;

    public SerialHelper(Object serialType) {
        this.serialType = serialType;
    }

    /**
     * 释放这些数据占用的流水号（档号、案卷号）
     */
    public void delSerial(String entity, Collection<?> pkIds) {
        if (entity == null || pkIds == null || pkIds.isEmpty()) {
            return;
        }
        CustomArcMetaGenImpl metaGen = new CustomArcMetaGenImpl();
        // Ids with no stored record are not returned by the load, so nothing is released for them.
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, EafcUtil.getAllFieldSql(entity),
                new QFilter[]{new QFilter("id", "in", pkIds)});
        for (DynamicObject obj : objs) {
            metaGen.releaseNumbers(obj);
        }
    }

    /**
     * delSerial 的数组形式
     */
    public void delSerial(String entity, Object[] pkIds) {
        // A null array becomes a null collection, which the list overload returns on immediately.
        delSerial(entity, pkIds == null ? null : java.util.Arrays.asList(pkIds));
    }
}
