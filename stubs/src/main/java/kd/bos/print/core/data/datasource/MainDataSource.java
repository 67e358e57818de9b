// Stand-in for the host platform's main print data source (the printed bills of the form).
package kd.bos.print.core.data.datasource;

import java.util.List;

public class MainDataSource extends PrtDataSource {
    private final String formId;
    private final List<Object> pkIds;

    public MainDataSource(String dsName, String formId, List<Object> pkIds) {
        super(dsName);
        this.formId = formId;
        this.pkIds = pkIds;
    }

    public String getFormId() {
        return formId;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }
}
