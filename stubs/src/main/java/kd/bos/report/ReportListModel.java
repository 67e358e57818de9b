// Stand-in for the host platform's report list model (the rows of the report's last query).
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ReportListModel {
    private final List<DynamicObject> rows = new ArrayList<>();

    public List<DynamicObject> getRows() {
        return rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** The row at this index (its fields are the data set's fields), or null. */
    public DynamicObject getRowData(int row) {
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }
}
