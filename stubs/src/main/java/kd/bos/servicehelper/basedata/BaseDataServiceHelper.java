// Stand-in for the host platform's base-data service: the rows an org may use are the globally shared
// ones (ctrlstrategy "5") and the ones it created; entities without org control are visible to all.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        DataEntityPropertyCollection props = EntityMetadataCache.getDataEntityType(entityName).getProperties();
        if (!props.containsKey("createorg")) {
            return new QFilter("id", "!=", 0L);
        }
        QFilter filter = new QFilter("createorg", "=", orgId);
        if (props.containsKey("ctrlstrategy")) {
            filter.or(new QFilter("ctrlstrategy", "=", "5"));
        }
        return filter;
    }
}
