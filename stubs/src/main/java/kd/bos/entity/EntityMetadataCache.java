// Stand-in for the host platform's entity metadata cache (types built from metadata/<id>.json by stubs.host.Meta).
package kd.bos.entity;

import java.util.Map;

import stubs.host.Meta;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityId) {
        return Meta.entityType(entityId);
    }

    public static MainEntityType getDataEntityTypeOnly(String entityId) {
        return Meta.entityType(entityId);
    }

    /** The operation an entity declares under this key (its metadata "operations" entry), or null. */
    public static Map<String, Object> getDataEntityOperate(String entityId, String operateKey) {
        return Meta.exists(entityId) ? Meta.operation(entityId, operateKey) : null;
    }
}
