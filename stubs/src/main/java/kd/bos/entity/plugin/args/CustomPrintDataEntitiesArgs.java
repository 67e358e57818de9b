// Stand-in for the host platform's print-service event args (the rows of one print data source).
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CustomPrintDataEntitiesArgs {

    private final String dataSourceName;
    private final List<Object> pkIds;
    private final List<DynamicObject> dataEntities;

    public CustomPrintDataEntitiesArgs(String dataSourceName, List<Object> pkIds, List<DynamicObject> dataEntities) {
        this.dataSourceName = dataSourceName;
        this.pkIds = pkIds;
        this.dataEntities = dataEntities;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }
}
