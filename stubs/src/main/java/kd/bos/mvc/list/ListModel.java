// Stand-in for the host platform's list model (the entity a list shows and its last query result).
package kd.bos.mvc.list;

import kd.bos.entity.list.QueryResult;

public class ListModel {
    private final String entityId;
    private ListDataProvider dataProvider;

    public ListModel(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public ListDataProvider getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(ListDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public QueryResult getQueryResult() {
        return dataProvider == null ? new QueryResult() : dataProvider.getQueryResult();
    }
}
