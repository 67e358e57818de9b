// Stand-in for the host platform's cancellable event before entry rows are added.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class BeforeAddRowEventArgs extends RowEventArgs {
    public BeforeAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) {
        super(entryProp, rowDataEntities);
    }
}
