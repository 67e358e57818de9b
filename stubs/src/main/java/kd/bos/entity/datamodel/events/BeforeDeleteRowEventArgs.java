// Stand-in for the host platform's cancellable event before entry rows are deleted.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class BeforeDeleteRowEventArgs extends RowEventArgs {
    public BeforeDeleteRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) {
        super(entryProp, rowDataEntities);
    }
}
