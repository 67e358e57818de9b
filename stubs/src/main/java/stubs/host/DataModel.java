// Stand-in internals: the form data model over one DynamicObject of the form's entity; fires model events on the plug-ins.
package stubs.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormDataModel;

/**
 * Header fields live on the data entity; an entry field without a row index is read/written on the entry's
 * current row. A key the entity does not declare fails as on the host (the DynamicObject refuses it).
 * Changes made while the model is in init mode (beginInit/endInit) fire no events.
 */
public class DataModel extends FormDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    /** What changed since the last snapshot: header key -> new value, and entries whose rows changed. */
    private final Map<String, Object> changedValues = new LinkedHashMap<>();
    private final Set<String> changedEntries = new LinkedHashSet<>();

    public DataModel(FormView view, MainEntityType type, DynamicObject dataEntity) {
        this.view = view;
        this.type = type;
        this.dataEntity = dataEntity != null ? dataEntity : new DynamicObject(type);
    }

    // ---------- entity / properties ----------

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** Replaces the data entity (after a reload); the current rows start over. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        if (key == null) {
            return null;
        }
        IDataEntityProperty p = type.getProperty(key);
        if (p != null) {
            return p;
        }
        for (EntityType entry : type.getAllEntities().values()) {
            p = entry.getProperty(key);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** The entry key that owns a field, or null for a header field (or an unknown key). */
    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            if (e.getValue() != type && e.getValue().getProperty(key) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    private EntryProp entryProp(String entryKey) {
        IDataEntityProperty p = getProperty(entryKey);
        if (!(p instanceof EntryProp)) {
            throw new IllegalArgumentException("实体" + type.getName() + "中不存在分录" + entryKey);
        }
        return (EntryProp) p;
    }

    /** The rows of an entry: a header entry's rows, or a sub-entry's rows under its parent entry's current row. */
    private DynamicObjectCollection rows(String entryKey) {
        EntryProp prop = entryProp(entryKey);
        Object parent = prop.getParent();
        DynamicObjectType owner = parent instanceof DynamicObjectType ? (DynamicObjectType) parent : null;
        if (owner == null || owner == type || Objects.equals(owner.getName(), type.getName())) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        String parentEntry = owner.getName();
        int parentRow = getEntryCurrentRowIndex(parentEntry);
        DynamicObjectCollection parentRows = rows(parentEntry);
        if (parentRow < 0 || parentRow >= parentRows.size()) {
            return new DynamicObjectCollection(prop.getItemType(), null);
        }
        return parentRows.get(parentRow).getDynamicObjectCollection(entryKey);
    }

    // ---------- values ----------

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = rows(entry);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return null;
        }
        return rows.get(rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        DynamicObject target;
        int row;
        if (entry == null) {
            target = dataEntity;
            row = -1;
        } else {
            DynamicObjectCollection rows = rows(entry);
            if (rowIndex < 0 || rowIndex >= rows.size()) {
                return;
            }
            target = rows.get(rowIndex);
            row = rowIndex;
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (same(old, now)) {
            return;
        }
        if (entry == null) {
            changedValues.put(key, now);
        } else {
            changedEntries.add(entry);
        }
        if (initDepth > 0) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(getProperty(key),
                new ChangeData[]{new ChangeData(row, target, old, now)});
        for (AbstractFormPlugin p : view.plugins()) {
            p.propertyChanged(args);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    // ---------- entries ----------

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = rows(entryKey);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        int size = rows(entryKey).size();
        if (row == null || row >= size) {
            return size > 0 ? 0 : -1;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] indexes = new int[Math.max(rowCount, 0)];
        for (int i = 0; i < indexes.length; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        afterAdd(entryKey, rows, indexes);
        return indexes;
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] indexes = new int[values.getCount()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            for (String field : values.getFields()) {
                row.set(field, values.getValue(field, i));
            }
            indexes[i] = rows.size() - 1;
        }
        afterAdd(entryKey, rows, indexes);
    }

    @Override
    public int[] batchInsertEntryRow(EntryProp entryProp, int insertRow, DynamicObjectCollection newRows) {
        String entryKey = entryProp.getName();
        DynamicObjectCollection rows = rows(entryKey);
        int at = Math.max(0, Math.min(insertRow, rows.size()));
        List<DynamicObject> copy = new ArrayList<>(newRows);
        int[] indexes = new int[copy.size()];
        for (int i = 0; i < copy.size(); i++) {
            rows.add(at + i, copy.get(i));
            indexes[i] = at + i;
        }
        afterAdd(entryKey, rows, indexes);
        return indexes;
    }

    private void afterAdd(String entryKey, DynamicObjectCollection rows, int[] indexes) {
        changedEntries.add(entryKey);
        if (indexes.length == 0) {
            return;
        }
        currentRows.put(entryKey, indexes[indexes.length - 1]);
        if (initDepth > 0) {
            return;
        }
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            added[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added, indexes[0]);
        for (AbstractFormPlugin p : view.plugins()) {
            p.afterAddRow(args);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = rows(entryKey);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return;
        }
        RowDataEntity[] deleted = {new RowDataEntity(rowIndex, rows.get(rowIndex))};
        if (initDepth == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entryKey), deleted);
            for (AbstractFormPlugin p : view.plugins()) {
                p.beforeDeleteRow(before);
            }
            if (before.isCancel()) {
                return;
            }
        }
        rows.remove(rowIndex);
        changedEntries.add(entryKey);
        Integer current = currentRows.get(entryKey);
        if (current != null && current >= rowIndex) {
            currentRows.put(entryKey, Math.max(current - 1, rows.isEmpty() ? -1 : 0));
        }
        if (initDepth == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp(entryKey), deleted);
            for (AbstractFormPlugin p : view.plugins()) {
                p.afterDeleteRow(after);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey).clear();
        currentRows.remove(entryKey);
        changedEntries.add(entryKey);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        if (rows != null && rows.getDynamicObjectType() != null) {
            changedEntries.add(rows.getDynamicObjectType().getName());
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    // ---------- what changed (for the view's record) ----------

    /** Header values changed since the last call, and the current rows of every entry that changed; then forgets them. */
    public Map<String, Object> takeChanges() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (!changedValues.isEmpty()) {
            out.put("values", new LinkedHashMap<>(changedValues));
        }
        if (!changedEntries.isEmpty()) {
            Map<String, Object> entries = new LinkedHashMap<>();
            for (String entryKey : changedEntries) {
                try {
                    entries.put(entryKey, new ArrayList<Object>(rows(entryKey)));
                } catch (RuntimeException e) {
                    // an entry of another type (e.g. a sub-entry without a parent row) is left out
                }
            }
            out.put("entries", entries);
        }
        changedValues.clear();
        changedEntries.clear();
        return out;
    }
}
