/*
 * Copies DynamicObjects property by property into new objects of the same type. Entry collections
 * are copied recursively, so their rows become new objects. Every other value is passed to set as
 * it was read from the source.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * DynamicObject 工具
 */
public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * 深拷贝（分录递归拷贝，基础资料引用共享）
     *
     * @param withPk 是否保留主键
     */
    public static List<DynamicObject> copy(List<DynamicObject> objs, boolean withPk) {
        // A null list gives an empty list, and null elements come back as null entries because the
        // single-object copy returns null for them.
        List<DynamicObject> result = new ArrayList<>(objs == null ? 0 : objs.size());
        if (objs != null) {
            for (DynamicObject obj : objs) {
                result.add(copy(obj, withPk));
            }
        }
        return result;
    }

    public static DynamicObject copy(DynamicObject source, boolean withPk) {
        if (source == null) {
            return null;
        }
        DynamicObjectType type = source.getDynamicObjectType();
        DynamicObject target = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            // With withPk false, only a property named id is skipped, both on the header and on
            // every entry row reached by recursion.
            if (!withPk && "id".equals(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                // Rows go into the target's own collection, fetched by name, instead of setting
                // the source collection on the target, so each row is a fresh recursive copy.
                DynamicObjectCollection targetCol = target.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject rowCopy = copy(row, withPk);
                    targetCol.add(rowCopy);
                }
            } else {
                target.set(name, value);
            }
        }
        return target;
    }
}
