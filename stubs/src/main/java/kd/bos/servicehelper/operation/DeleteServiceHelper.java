// Stand-in for the host platform's delete service: removes rows (with their entries) from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import stubs.host.Meta;
import stubs.host.Query;
import stubs.host.Store;

public class DeleteServiceHelper {

    /** Deletes the matching rows; returns how many were deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        Meta.entityType(entityName);
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : Query.load(entityName, filters, null, 0, -1)) {
            pks.add(o.getPkValue());
        }
        return Store.get().delete(entityName, pks);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return pks == null ? 0 : Store.get().delete(type.getName(), Arrays.asList(pks));
    }
}
