// Stand-in for the host platform's column-ordered batch of entry row values.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> columns = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            addField(field);
        }
    }

    /** Adds a column; the given values are its values for rows 0, 1, ... */
    public void addField(String field, Object... values) {
        List<Object> column = new ArrayList<>();
        if (values != null) {
            for (Object v : values) {
                column.add(v);
            }
        }
        fields.add(field);
        columns.add(column);
    }

    /** Adds one row; the values follow the order of the fields. */
    public void addRow(Object... values) {
        int row = getCount();
        for (int i = 0; i < columns.size(); i++) {
            List<Object> column = columns.get(i);
            while (column.size() < row) {
                column.add(null);
            }
            column.add(values != null && i < values.length ? values[i] : null);
        }
    }

    public List<String> getFields() { return fields; }

    public int getCount() {
        int count = 0;
        for (List<Object> column : columns) {
            count = Math.max(count, column.size());
        }
        return count;
    }

    public Object getValue(String field, int row) {
        int i = fields.indexOf(field);
        if (i < 0 || row >= columns.get(i).size()) {
            return null;
        }
        return columns.get(i).get(row);
    }
}
