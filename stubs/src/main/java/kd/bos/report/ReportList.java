// Stand-in for the host platform's report list control: holds the rows of the report's DataSet and its columns, and records them on the view.
package kd.bos.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.control.AbstractGrid;

public class ReportList extends AbstractGrid {
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private ReportListModel reportModel = new ReportListModel();

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public ReportListModel getReportModel() {
        return reportModel;
    }

    /** Shows the rows of the data set (reading it); columns not yet known are taken from its fields. */
    public void showData(DataSet dataSet) {
        reportModel = new ReportListModel();
        List<Map<String, Object>> shown = new ArrayList<>();
        if (dataSet != null) {
            RowMeta meta = dataSet.getRowMeta();
            String[] names = meta.getFieldNames();
            if (columns.isEmpty()) {
                for (String name : names) {
                    columns.add(new ReportColumn(name, null, new LocaleString(name)));
                }
            }
            DynamicObjectType type = new DynamicObjectType("reportrow");
            for (String name : names) {
                type.registerSimpleProperty(new DynamicSimpleProperty(name, Object.class, null));
            }
            for (Row row : dataSet) {
                DynamicObject data = new DynamicObject(type);
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    data.set(names[i], row.get(i));
                    values.put(names[i], row.get(i));
                }
                reportModel.getRows().add(data);
                shown.add(values);
            }
            dataSet.close();
        }
        List<String> hidden = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column.isHide() && column instanceof ReportColumn) {
                hidden.add(((ReportColumn) column).getFieldKey());
            }
        }
        for (Map<String, Object> values : shown) {
            values.keySet().removeAll(hidden);
        }
        show("rows", shown);
    }
}
