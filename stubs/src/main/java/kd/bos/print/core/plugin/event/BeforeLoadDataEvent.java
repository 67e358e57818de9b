// Stand-in for the host platform's event before a print data source loads its rows.
package kd.bos.print.core.plugin.event;

import kd.bos.print.core.data.datasource.PrtDataSource;

public class BeforeLoadDataEvent {
    private final PrtDataSource dataSource;
    private boolean cancel;

    public BeforeLoadDataEvent(PrtDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public PrtDataSource getDataSource() {
        return dataSource;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
