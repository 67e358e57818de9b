// Stand-in for the host platform's data-entity cloner (deep copy, optionally with cleared primary keys).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public boolean isOnlyDbProperty() {
        return onlyDbProperty;
    }

    /** A deep copy of the object (entries included) that counts as new; pks cleared when asked. */
    public Object clone(DynamicObject dataEntity) {
        if (dataEntity == null) {
            return null;
        }
        DynamicObject c = dataEntity.copy(false);
        reset(c);
        return c;
    }

    private void reset(DynamicObject o) {
        o.setFromDatabase(false);
        IDataEntityProperty pk = o.getDynamicObjectType().getPrimaryKey();
        if (clearPrimaryKeyValue && pk != null) {
            o.set(pk.getName(), 0L);
        }
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) o.get(p.getName());
                rows.clearDeleteRows();
                for (DynamicObject row : rows) {
                    reset(row);
                }
            }
        }
    }
}
