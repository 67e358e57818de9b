package kd.eafc.collect.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.operate.FormOperate;

/**
 * 通用工具
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * null, a blank string, an empty collection, map or array count as empty
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }

    /**
     * 实体上定义的操作：the operation of the entity with that key, or null when the entity
     * defines no such operation.
     *
     * @deprecated the operation is looked up from the entity metadata only; call the view's
     * invokeOperation directly where the operation is known to exist
     */
    @Deprecated
    public static FormOperate getEntityOp(String entityId, String operateKey) {
        if (entityId == null || operateKey == null) {
            return null;
        }
        Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(entityId, operateKey);
        if (operate == null) {
            return null;
        }
        FormOperate formOperate = new FormOperate();
        formOperate.setEntityId(entityId);
        formOperate.setOperateKey(operateKey);
        formOperate.setOption(OperateOption.create());
        return formOperate;
    }
}
