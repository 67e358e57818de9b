// Stand-in for the host platform's metadata service (entity types from metadata/<id>.json).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import stubs.host.Meta;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.entityType(entityName);
    }
}
