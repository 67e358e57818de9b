// Stand-in for the host platform's base of entry row add/delete events.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class RowEventArgs extends EventObject {
    private final EntryProp entryProp;
    private final RowDataEntity[] rowDataEntities;
    private final int[] rowIndexs;
    private boolean cancel;

    public RowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) {
        super(entryProp == null ? "" : entryProp);
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities == null ? new RowDataEntity[0] : rowDataEntities;
        this.rowIndexs = new int[this.rowDataEntities.length];
        for (int i = 0; i < rowIndexs.length; i++) {
            rowIndexs[i] = this.rowDataEntities[i].getRowIndex();
        }
    }

    public EntryProp getEntryProp() { return entryProp; }
    public RowDataEntity[] getRowDataEntities() { return rowDataEntities; }
    public int[] getRowIndexs() { return rowIndexs; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
