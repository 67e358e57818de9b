// Stand-in for the host platform's access to the main print row currently being printed.
package kd.bos.print.core.plugin;

import kd.bos.print.core.data.DataRowSet;

public class MainDataVisitor {
    private final DataRowSet dataRowSet;

    public MainDataVisitor(DataRowSet dataRowSet) {
        this.dataRowSet = dataRowSet;
    }

    public DataRowSet getDataRowSet() {
        return dataRowSet;
    }
}
