// Stand-in for the host platform's collection of dynamic objects (entry rows, query results); a List<DynamicObject>.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private Object parent;
    private final List<DynamicObject> deleted = new ArrayList<>();

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> items) {
        this(type, parent);
        addAll(items);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public void setDynamicObjectType(DynamicObjectType type) {
        this.type = type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    private void adopt(DynamicObject row) {
        if (row == null) {
            return;
        }
        if (type == null) {
            type = row.getDynamicObjectType();
        }
        if (parent != null) {
            row.setParent(parent);
        }
    }

    private void renumber() {
        if (type == null || type.getProperty("seq") == null || parent == null) {
            return;
        }
        for (int i = 0; i < size(); i++) {
            get(i).set("seq", i + 1);
        }
    }

    /** Adds without touching the row (used by copies). */
    void addRaw(DynamicObject row) {
        super.add(row);
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        boolean r = super.add(row);
        renumber();
        return r;
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
        renumber();
    }

    @Override
    public DynamicObject set(int index, DynamicObject row) {
        adopt(row);
        DynamicObject old = super.set(index, row);
        renumber();
        return old;
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : new ArrayList<DynamicObject>(rows)) {
            adopt(row);
            super.add(row);
        }
        renumber();
        return !rows.isEmpty();
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject old = super.remove(index);
        track(old);
        renumber();
        return old;
    }

    @Override
    public boolean remove(Object o) {
        boolean r = super.remove(o);
        if (r) {
            track((DynamicObject) o);
            renumber();
        }
        return r;
    }

    @Override
    public void clear() {
        for (DynamicObject row : this) {
            track(row);
        }
        super.clear();
    }

    private void track(DynamicObject row) {
        if (row != null && row.isFromDatabase()) {
            deleted.add(row);
        }
    }

    /** Rows added since the collection was loaded or saved. */
    public List<DynamicObject> getInsertRows() {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : this) {
            if (!row.isFromDatabase()) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Loaded rows removed since the collection was loaded or saved. */
    public List<DynamicObject> getDeleteRows() {
        return deleted;
    }

    public void clearDeleteRows() {
        deleted.clear();
    }
}
