// Stand-in for the host platform's custom print data source (rows a print plug-in supplies for the bill being printed).
package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;

public class CustomDataSource extends PrtDataSource {
    private final Object pkId;
    private final List<String> queryField;

    public CustomDataSource(String dsName, Object pkId, List<String> queryField) {
        super(dsName);
        this.pkId = pkId;
        this.queryField = queryField == null ? new ArrayList<String>() : queryField;
    }

    /** Pk of the bill being printed. */
    public Object getPkId() {
        return pkId;
    }

    /** Fields the template reads from this source. */
    public List<String> getQueryField() {
        return queryField;
    }
}
