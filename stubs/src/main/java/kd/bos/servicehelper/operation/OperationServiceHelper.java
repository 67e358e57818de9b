// Stand-in for the host platform's operation service (runs the entity's operation pipeline, stubs.host.Operations).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stubs.host.Operations;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return Operations.run(entityNumber, operationKey, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        return executeOperate(operationKey, entityNumber, dataEntities, OperateOption.create());
    }

    /** Loads the bills by primary key, then runs the operation on them. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
                                                 OperateOption option) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(pkIds, EntityMetadataCache.getDataEntityType(entityNumber));
        return executeOperate(operationKey, entityNumber, objs, option);
    }
}
