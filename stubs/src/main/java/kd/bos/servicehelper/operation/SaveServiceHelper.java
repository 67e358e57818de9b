// Stand-in for the host platform's save service: writes objects to the in-memory store; saveOperate runs the save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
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
        Store.get().save(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.get().save(dataEntities);
    }

    /** Runs the entity's "save" operation (operation plug-ins, validators, then the store write). */
    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.run(entityName, "save", dataEntities, option == null ? OperateOption.create() : option);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities) {
        return saveOperate(entityName, dataEntities, OperateOption.create());
    }
}
