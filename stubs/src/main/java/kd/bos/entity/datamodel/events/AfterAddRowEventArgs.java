// Stand-in for the host platform's event after entry rows were added.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends RowEventArgs {
    private final int insertRow;

    public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities, int insertRow) {
        super(entryProp, rowDataEntities);
        this.insertRow = insertRow;
    }

    public int getInsertRow() { return insertRow; }
}
