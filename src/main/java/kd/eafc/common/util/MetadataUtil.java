/*
 * Looks up entity metadata: field properties of a main entity type, entity types by form id, and
 * metadata numbers by id.
 */
package kd.eafc.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 元数据工具
 */
public class MetadataUtil {

    private MetadataUtil() {
    }

    /**
     * 实体字段（表头字段，或 分录.字段 / 分录中的字段名）
     */
    public static DynamicProperty getDynamicPropertyByField(MainEntityType entityType, String fieldKey) {
        if (entityType == null || StringUtil.isBlank(fieldKey)) {
            return null;
        }
        // Only the part after the last dot is used, e.g. "entry.amount" looks up "amount".
        String key = fieldKey.contains(".") ? fieldKey.substring(fieldKey.lastIndexOf('.') + 1) : fieldKey;
        IDataEntityProperty property = entityType.getAllFields().get(key);
        // Falls back to getProperty when getAllFields lacks the key; a property that is not a
        // DynamicProperty gives null.
        if (property == null) {
            property = entityType.getProperty(key);
        }
        return property instanceof DynamicProperty ? (DynamicProperty) property : null;
    }

    public static MainEntityType getFormEntityType(String formId) {
        return EntityMetadataCache.getDataEntityType(formId);
    }

    /**
     * 元数据（如打印模板）的编码；不存在时返回 null
     */
    public static String getMetadata(String id) {
        return MetadataDao.getNumberById(id);
    }
}
