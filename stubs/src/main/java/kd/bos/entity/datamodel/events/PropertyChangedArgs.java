// Stand-in for the host platform's event of a field value changed in the form's model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends EventObject {
    private final IDataEntityProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
        super(property == null ? "" : property);
        this.property = property;
        this.changeSet = changeSet == null ? new ChangeData[0] : changeSet;
    }

    public IDataEntityProperty getProperty() { return property; }
    public ChangeData[] getChangeSet() { return changeSet; }
}
