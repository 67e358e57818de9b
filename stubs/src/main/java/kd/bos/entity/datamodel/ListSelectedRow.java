// Stand-in for the host platform's selected list row (its primary key, bill no, entry key).
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private Object primaryKeyValue;
    private String billNo;
    private Object entryPrimaryKeyValue;
    private int rowKey;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public void setPrimaryKeyValue(Object primaryKeyValue) { this.primaryKeyValue = primaryKeyValue; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public Object getEntryPrimaryKeyValue() { return entryPrimaryKeyValue; }
    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) { this.entryPrimaryKeyValue = entryPrimaryKeyValue; }
    public int getRowKey() { return rowKey; }
    public void setRowKey(int rowKey) { this.rowKey = rowKey; }
}
