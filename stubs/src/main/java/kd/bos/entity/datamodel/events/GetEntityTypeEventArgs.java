// Stand-in for the host platform's args to replace the entity type a form builds its model on.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs extends EventObject {
    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        super(originalEntityType == null ? "" : originalEntityType);
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() { return originalEntityType; }
    public MainEntityType getNewEntityType() { return newEntityType; }
    public void setNewEntityType(MainEntityType newEntityType) { this.newEntityType = newEntityType; }
}
