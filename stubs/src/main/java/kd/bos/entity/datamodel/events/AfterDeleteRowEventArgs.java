// Stand-in for the host platform's event after entry rows were deleted.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs extends RowEventArgs {
    public AfterDeleteRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) {
        super(entryProp, rowDataEntities);
    }
}
