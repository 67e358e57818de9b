// Stand-in internals: the one in-memory data store of the process (table -> rows, entries nested), with transactions.
package stubs.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Store {
    private static final Store INSTANCE = new Store();
    private static final long FIRST_ID = 1_000_000_000_000_000L;
    private static final ThreadLocal<Deque<Tx>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    private final Map<String, LinkedHashMap<Object, DynamicObject>> tables = new HashMap<>();
    private final AtomicLong lastId = new AtomicLong(FIRST_ID);

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    /** Empties the store (tests). */
    public synchronized void reset() {
        tables.clear();
        lastId.set(FIRST_ID);
        FRAMES.get().clear();
    }

    // ---------- ids ----------

    public long newId() {
        return lastId.incrementAndGet();
    }

    public long[] newIds(int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = newId();
        }
        return ids;
    }

    private void seen(Object pk) {
        if (pk instanceof Long) {
            long v = (Long) pk;
            lastId.accumulateAndGet(v, Math::max);
        }
    }

    // ---------- reads (always copies; references kept as pks and resolved when read) ----------

    private LinkedHashMap<Object, DynamicObject> table(String entityId) {
        return tables.computeIfAbsent(key(entityId), k -> new LinkedHashMap<>());
    }

    /** Rows are kept per physical table, so forms that share their base entity's table share its rows. */
    private static String key(String entityId) {
        return Meta.exists(entityId) ? Meta.table(entityId).toLowerCase() : entityId;
    }

    /**
     * An entity and the entities it holds the rows of ("parts" in its metadata: a base bill whose typed bills are
     * read and written through it as well as through their own entity).
     */
    private static List<String> withParts(String entityId) {
        List<String> ids = new ArrayList<>();
        ids.add(entityId);
        JSONObject j = Meta.json(entityId);
        Set<String> keys = new TreeSet<>();
        keys.add(key(entityId));
        for (String part : j == null || j.getJSONArray("parts") == null ? new ArrayList<String>() : j.getJSONArray("parts").toJavaList(String.class)) {
            if (keys.add(key(part))) {
                ids.add(part);
            }
        }
        return ids;
    }

    /** The entity (itself or a part) whose table holds the row, or null. */
    private String holder(String entityId, Object pk) {
        for (String id : withParts(entityId)) {
            LinkedHashMap<Object, DynamicObject> t = tables.get(key(id));
            if (t != null && t.containsKey(pk)) {
                return id;
            }
        }
        return null;
    }

    /** A stored row as an object of the entity it is read through (a form sharing the table of another). */
    private static DynamicObject adapt(DynamicObject row, String entityId) {
        if (row.getDynamicObjectType().getName().equals(entityId) || !Meta.exists(entityId)) {
            return row;
        }
        DynamicObject out = new DynamicObject(Meta.entityType(entityId));
        copyCommon(row, out);
        markLoaded(out);
        return out;
    }

    private static void copyCommon(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty p : to.getDynamicObjectType().getProperties()) {
            if (!from.getDynamicObjectType().getProperties().containsKey(p.getName())) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                // rows kept by pk keep the columns the writing entity does not declare
                DynamicObjectCollection rows = to.getDynamicObjectCollection(p.getName());
                Map<Object, DynamicObject> prior = new HashMap<>();
                for (DynamicObject r : rows) {
                    prior.put(Values.normPk(r.getPkValue()), r);
                }
                rows.clear();
                for (DynamicObject r : from.getDynamicObjectCollection(p.getName())) {
                    DynamicObject row = prior.get(Values.normPk(r.getPkValue()));
                    if (row == null) {
                        row = rows.addNew();
                    } else {
                        rows.add(row);
                    }
                    copyCommon(r, row);
                }
            } else {
                to.set(p.getName(), from.get(p.getName()));
            }
        }
    }

    public synchronized Set<String> entities() {
        return new TreeSet<>(tables.keySet());
    }

    /** Copies of all rows of an entity, in insertion order. */
    public synchronized List<DynamicObject> rows(String entityId) {
        List<DynamicObject> list = new ArrayList<>();
        Set<Object> pks = new java.util.HashSet<>();
        for (String id : withParts(entityId)) {
            LinkedHashMap<Object, DynamicObject> t = tables.get(key(id));
            for (Map.Entry<Object, DynamicObject> row : t == null ? new HashMap<Object, DynamicObject>().entrySet() : t.entrySet()) {
                // a row of the entity's own table comes before a part's row with the same pk
                if (pks.add(row.getKey())) {
                    list.add(adapt(row.getValue().copy(true), entityId));
                }
            }
        }
        return list;
    }

    /** Copy of one row, or null. */
    public synchronized DynamicObject find(String entityId, Object pk) {
        String holder = holder(entityId, Values.normPk(pk));
        if (holder == null) {
            return null;
        }
        DynamicObject row = tables.get(key(holder)).get(Values.normPk(pk));
        return adapt(row.copy(true), entityId);
    }

    public synchronized boolean contains(String entityId, Object pk) {
        return holder(entityId, Values.normPk(pk)) != null;
    }

    /** The referenced row of a reference property, or null when it is not (or no longer) stored. */
    public DynamicObject resolveRef(DynamicComplexProperty prop, Object pk) {
        String entity = prop.getReferenceEntityId();
        return entity == null ? null : find(entity, pk);
    }

    // ---------- writes ----------

    /** Inserts new objects (assigning ids to header and entry rows) and replaces stored ones; returns the same objects. */
    public synchronized DynamicObject[] save(DynamicObject[] objs) {
        if (objs == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject o : objs) {
            if (o == null) {
                continue;
            }
            DynamicObjectType type = o.getDynamicObjectType();
            if (type.getPrimaryKey() == null) {
                throw new IllegalArgumentException("cannot save an object of type " + type.getName() + " (no primary key)");
            }
            assignIds(o);
            Object pk = Values.normPk(o.getPkValue());
            DynamicObject stored = o.copy(true);
            markLoaded(stored);
            String holder = holder(type.getName(), pk);
            DynamicObject prior = holder == null ? null : tables.get(key(holder)).get(pk);
            if (prior != null && !prior.getDynamicObjectType().getName().equals(type.getName())) {
                merge(holder, pk, stored);
                markLoaded(o);
                continue;
            }
            put(type.getName(), pk, stored);
            markLoaded(o);
        }
        return objs;
    }

    /**
     * Written through another entity of the row (its base bill, a form sharing its table): the fields go onto the row;
     * the columns (header and entry) the writing entity does not declare stay.
     */
    private void merge(String holder, Object pk, DynamicObject stored) {
        DynamicObject row = tables.get(key(holder)).get(pk).copy(true);
        copyCommon(stored, row);
        markLoaded(row);
        put(holder, pk, row);
    }

    private void assignIds(DynamicObject o) {
        IDataEntityProperty pkProp = o.getDynamicObjectType().getPrimaryKey();
        if (pkProp != null) {
            Object pk = o.getPkValue();
            if (Values.isEmptyPk(pk)) {
                o.set(pkProp.getName(), newId());
            } else {
                seen(Values.normPk(pk));
            }
        }
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) o.get(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    private static void markLoaded(DynamicObject o) {
        o.setFromDatabase(true);
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) o.get(p.getName());
                rows.clearDeleteRows();
                for (DynamicObject row : rows) {
                    markLoaded(row);
                }
            }
        }
    }

    /** Deletes rows by pk (entries go with them); returns how many existed. */
    public synchronized int delete(String entityId, Collection<?> pks) {
        if (pks == null) {
            return 0;
        }
        int n = 0;
        for (Object pk : pks) {
            Object key = Values.normPk(pk);
            String holder = holder(entityId, key);
            if (holder != null) {
                LinkedHashMap<Object, DynamicObject> t = tables.get(key(holder));
                journal(holder, key, t.get(key));
                t.remove(key);
                n++;
            }
        }
        return n;
    }

    /** Replaces all rows of an entity (the SQL mirror writes back through this). */
    public synchronized void replaceRows(String entityId, Collection<DynamicObject> rows) {
        LinkedHashMap<Object, DynamicObject> t = table(entityId);
        Map<Object, DynamicObject> incoming = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            assignIds(row);
            Object pk = Values.normPk(row.getPkValue());
            DynamicObject stored = row.copy(true);
            markLoaded(stored);
            incoming.put(pk, stored);
        }
        for (Object pk : new ArrayList<>(t.keySet())) {
            if (!incoming.containsKey(pk)) {
                journal(entityId, pk, t.get(pk));
                t.remove(pk);
            }
        }
        for (Map.Entry<Object, DynamicObject> e : incoming.entrySet()) {
            String holder = holder(entityId, e.getKey());
            if (holder != null && !key(holder).equals(key(entityId))) {
                // a part's row read through its base entity goes back to the part
                merge(holder, e.getKey(), e.getValue());
            } else {
                put(entityId, e.getKey(), e.getValue());
            }
        }
    }

    private void put(String entityId, Object pk, DynamicObject stored) {
        LinkedHashMap<Object, DynamicObject> t = table(entityId);
        journal(entityId, pk, t.get(pk));
        t.put(pk, stored);
    }

    // ---------- transactions ----------

    private void journal(String entityId, Object pk, DynamicObject prior) {
        Tx tx = activeOwner();
        if (tx == null) {
            return;
        }
        String key = entityId + '\u0000' + pk;
        if (!tx.journal.containsKey(key)) {
            tx.journal.put(key, new Object[]{entityId, pk, prior});
        }
    }

    private static Tx activeOwner() {
        Tx top = FRAMES.get().peek();
        if (top == null || top.mode == Mode.NONE) {
            return null;
        }
        return top.owner;
    }

    private synchronized void undo(Tx tx) {
        List<Object[]> entries = new ArrayList<>(tx.journal.values());
        for (int i = entries.size() - 1; i >= 0; i--) {
            Object[] e = entries.get(i);
            LinkedHashMap<Object, DynamicObject> t = table((String) e[0]);
            if (e[2] == null) {
                t.remove(e[1]);
            } else {
                t.put(e[1], (DynamicObject) e[2]);
            }
        }
        tx.journal.clear();
    }

    /** Transaction modes: join or start (REQUIRED), always start (REQUIRES_NEW), run outside any (NONE). */
    public enum Mode { REQUIRED, REQUIRES_NEW, NONE }

    public static Tx begin(Mode mode, String name) {
        Deque<Tx> frames = FRAMES.get();
        Tx outer = activeOwner();
        Tx tx = new Tx(mode, name);
        tx.owner = mode == Mode.REQUIRED && outer != null ? outer : tx;
        frames.push(tx);
        return tx;
    }

    /** One transaction scope; writes in an owning scope are undone on close when it was marked for rollback. */
    public static final class Tx {
        private final Mode mode;
        private final String name;
        private Tx owner;
        private boolean rollback;
        private boolean closed;
        private final LinkedHashMap<String, Object[]> journal = new LinkedHashMap<>();

        private Tx(Mode mode, String name) {
            this.mode = mode;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void markRollback() {
            if (mode != Mode.NONE) {
                owner.rollback = true;
            }
        }

        public boolean isRollback() {
            return mode != Mode.NONE && owner.rollback;
        }

        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            Deque<Tx> frames = FRAMES.get();
            while (!frames.isEmpty()) {
                Tx top = frames.pop();
                if (top == this) {
                    break;
                }
            }
            if (owner == this && mode != Mode.NONE) {
                if (rollback) {
                    INSTANCE.undo(this);
                }
                journal.clear();
            }
        }
    }
}
