// Stand-in for the host platform's list operation column (a column of operation links per row).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.list.column.ListOperationColumnDesc;

public class ListOperationColumn extends ListColumn {
    private final List<String> operationKeys = new ArrayList<>();

    public List<String> getOperationKeys() {
        return operationKeys;
    }

    @Override
    public ColumnDesc createColumnDesc() {
        return new ListOperationColumnDesc(getKey(), new ArrayList<>(operationKeys));
    }
}
