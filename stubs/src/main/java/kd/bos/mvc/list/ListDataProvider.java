// Stand-in for the host platform's list data provider: reads one page of an entity's rows from the store with the list's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private final QueryResult queryResult = new QueryResult();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** The rows start .. start+limit (limit &lt;= 0: all) of the entity under the filters, in the list's order. */
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        // Unlike the platform's provider, which asks the database for one page, this stub loads
        // every matching row and then copies start..end into the page; a negative start counts
        // from 0, and the data count is the full number of matches.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityId, selectFields(type),
                qFilters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(type, null);
        int end = limit <= 0 ? rows.length : Math.min(rows.length, start + limit);
        for (int i = Math.max(0, start); i < end; i++) {
            page.add(rows[i]);
        }
        queryResult.setCollection(page);
        queryResult.setDataCount(rows.length);
        return page;
    }

    /** "id" and every header field of the entity. */
    private static String selectFields(MainEntityType type) {
        StringBuilder select = new StringBuilder("id");
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof DynamicCollectionProperty || "id".equals(prop.getName())
                    || prop instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) prop).getRefPropName() != null) {
                continue;
            }
            select.append(',').append(prop.getName());
        }
        return select.toString();
    }
}
