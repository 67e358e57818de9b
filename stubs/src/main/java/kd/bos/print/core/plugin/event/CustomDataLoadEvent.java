// Stand-in for the host platform's event where a print plug-in supplies the rows of a custom data source.
package kd.bos.print.core.plugin.event;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;

public class CustomDataLoadEvent {
    private final CustomDataSource dataSource;
    private final List<DataRowSet> customDataRows;

    public CustomDataLoadEvent(CustomDataSource dataSource, List<DataRowSet> customDataRows) {
        this.dataSource = dataSource;
        this.customDataRows = customDataRows;
    }

    public CustomDataSource getDataSource() {
        return dataSource;
    }

    public List<DataRowSet> getCustomDataRows() {
        return customDataRows;
    }
}
