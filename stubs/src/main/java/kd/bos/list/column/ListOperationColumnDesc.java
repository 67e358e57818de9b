// Stand-in for the host platform's descriptor of a list operation column (a cell of operation links).
package kd.bos.list.column;

import java.util.List;

import kd.bos.entity.list.column.ColumnDesc;

public class ListOperationColumnDesc extends ColumnDesc {
    private final List<String> operationKeys;

    public ListOperationColumnDesc(String key, List<String> operationKeys) {
        super(key, key);
        this.operationKeys = operationKeys;
    }

    public List<String> getOperationKeys() {
        return operationKeys;
    }
}
