// Stand-in for the host platform's print data source (a named source of rows of a print template).
package kd.bos.print.core.data.datasource;

public class PrtDataSource {
    private final String dsName;

    public PrtDataSource(String dsName) {
        this.dsName = dsName;
    }

    public String getDsName() {
        return dsName;
    }
}
