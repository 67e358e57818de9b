// Stand-in for the host platform's save service: writes objects to the in-memory store; saveOperate runs the save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.operate.result.OperationResult;
import stubs.host.Operations;
import stubs.host.Store;

public class SaveServiceHelper {

    /** Inserts new objects (ids assigned to header and entry rows) and updates stored ones; returns the saved objects. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return Store.get().save(dataEntities);
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[]{dataEntity});
    }

    /** Writes the fields an object carries: a new object with a stored pk and a few fields set changes only those fields of the row. */
    public static void update(DynamicObject[] dataEntities) {
        DynamicObject[] rows = dataEntities.clone();
        for (int i = 0; i < rows.length; i++) {
            DynamicObject o = rows[i];
            DynamicObject row = o == null || o.isFromDatabase() ? null : Store.get().find(o.getDynamicObjectType().getName(), o.getPkValue());
            if (row != null) {
                for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
                    if (!(p instanceof DynamicCollectionProperty) && o.isValueSet(p.getName())) {
                        row.set(p.getName(), o.get(p.getName()));
                    }
                }
                rows[i] = row;
            }
        }
        Store.get().save(rows);
    }

    /** Runs the entity's "save" operation (operation plug-ins, validators, then the store write). */
    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.run(entityName, "save", dataEntities, option == null ? OperateOption.create() : option);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities) {
        return saveOperate(entityName, dataEntities, OperateOption.create());
    }
}
