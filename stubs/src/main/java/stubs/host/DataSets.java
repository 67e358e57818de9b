// Stand-in for the host platform's algo engine: builds in-memory kd.bos.algo.DataSet objects over plain rows.
package stubs.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Factory of data sets. A data set is read once, as on the host: iterating it, counting it or deriving
 * another data set from it (where, select, join, groupBy, orderBy, distinct) consumes the rows not yet
 * read; {@code copy()} gives a second data set over them and leaves the original unread.
 */
public final class DataSets {

    private DataSets() {
    }

    /** A data set over the given rows; each row holds one value per field name, in that order. */
    public static DataSet of(String[] fieldNames, List<Object[]> rows) {
        List<Object[]> copy = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] values = new Object[fieldNames.length];
            System.arraycopy(r, 0, values, 0, Math.min(r.length, values.length));
            copy.add(values);
        }
        return new MemDataSet(new RowMeta(fieldNames.clone()), copy);
    }

    private static int fieldIndex(RowMeta meta, String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("DataSet has no field '" + name + "', fields: "
                    + Arrays.toString(meta.getFieldNames()));
        }
        return i;
    }

    /** Join/group/distinct key of a value: numbers compare by value, so 5L, 5 and "5" meet. */
    private static Object keyOf(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return DataSetExpr.toDecimal(v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v.toString();
    }

    private static List<Object> keyOf(Object[] values, int[] indexes) {
        List<Object> key = new ArrayList<>(indexes.length);
        for (int i : indexes) {
            key.add(keyOf(values[i]));
        }
        return key;
    }

    // ------------------------------------------------------------------ data set

    static final class MemDataSet implements DataSet {
        private final RowMeta meta;
        private final List<Object[]> rows;
        private int pos;

        MemDataSet(RowMeta meta, List<Object[]> rows) {
            this.meta = meta;
            this.rows = rows;
        }

        /** Takes the rows not yet read and marks them read. */
        private List<Object[]> consume() {
            List<Object[]> rest = new ArrayList<>(rows.subList(pos, rows.size()));
            pos = rows.size();
            return rest;
        }

        private DataSetExpr.Fields fields(Object[] values) {
            return name -> values[fieldIndex(meta, name)];
        }

        /** Fails on a field this data set does not have, even when it has no rows. */
        private void check(DataSetExpr.Node node) {
            node.eval(name -> {
                fieldIndex(meta, name);
                return null;
            });
        }

        @Override
        public Iterator<Row> iterator() {
            return this;
        }

        @Override
        public boolean hasNext() {
            return pos < rows.size();
        }

        @Override
        public Row next() {
            if (pos >= rows.size()) {
                throw new NoSuchElementException();
            }
            return new MemRow(meta, rows.get(pos++));
        }

        @Override
        public RowMeta getRowMeta() {
            return meta;
        }

        @Override
        public int count(String field, boolean distinct) {
            int idx = fieldIndex(meta, field);
            Set<Object> seen = new HashSet<>();
            int n = 0;
            for (Object[] r : consume()) {
                if (r[idx] == null) {
                    continue;
                }
                if (!distinct || seen.add(keyOf(r[idx]))) {
                    n++;
                }
            }
            return n;
        }

        @Override
        public JoinDataSet join(DataSet right) {
            return join(right, JoinType.INNER);
        }

        @Override
        public JoinDataSet join(DataSet right, JoinType type) {
            // Only a right-hand data set built by this factory can be joined here, since any other
            // DataSet implementation fails the cast with a ClassCastException, whereas the host
            // engine's join takes any of its own data sets.
            return new MemJoin(this, (MemDataSet) right, type);
        }

        @Override
        public GroupbyDataSet groupBy(String[] fields) {
            return new MemGroupby(this, fields);
        }

        @Override
        public DataSet where(String expr) {
            DataSetExpr.Node cond = DataSetExpr.parse(expr);
            check(cond);
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : consume()) {
                Object v = cond.eval(fields(r));
                if (DataSetExpr.isTrue(v)) {
                    out.add(r);
                }
            }
            return new MemDataSet(meta, out);
        }

        @Override
        public DataSet select(String exprs) {
            List<String> parts = DataSetExpr.splitTopLevel(exprs);
            List<DataSetExpr.Item> items = new ArrayList<>();
            for (String part : parts) {
                DataSetExpr.Item item = DataSetExpr.parseItem(part);
                check(item.node);
                items.add(item);
            }
            String[] names = new String[items.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = items.get(i).name;
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : consume()) {
                DataSetExpr.Fields f = fields(r);
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = items.get(i).node.eval(f);
                }
                out.add(values);
            }
            return new MemDataSet(new RowMeta(names), out);
        }

        @Override
        public DataSet orderBy(String[] fields) {
            final List<int[]> keys = new ArrayList<>();
            for (String f : fields) {
                String[] parts = f.trim().split("\\s+");
                boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
                keys.add(new int[]{fieldIndex(meta, parts[0]), desc ? -1 : 1});
            }
            List<Object[]> out = consume();
            // Stable sort; nulls come first ascending and last descending.
            Collections.sort(out, (a, b) -> {
                for (int[] k : keys) {
                    Object x = a[k[0]];
                    Object y = b[k[0]];
                    int c;
                    if (x == null || y == null) {
                        c = x == null ? (y == null ? 0 : -1) : 1;
                    } else {
                        c = DataSetExpr.compare(x, y);
                    }
                    if (c != 0) {
                        return c * k[1];
                    }
                }
                return 0;
            });
            return new MemDataSet(meta, out);
        }

        @Override
        public DataSet distinct() {
            int[] all = new int[meta.getFieldCount()];
            for (int i = 0; i < all.length; i++) {
                all[i] = i;
            }
            Set<List<Object>> seen = new HashSet<>();
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : consume()) {
                if (seen.add(keyOf(r, all))) {
                    out.add(r);
                }
            }
            return new MemDataSet(meta, out);
        }

        @Override
        public DataSet copy() {
            return new MemDataSet(meta, new ArrayList<>(rows.subList(pos, rows.size())));
        }

        @Override
        public void close() {
            pos = rows.size();
        }
    }

    // ------------------------------------------------------------------ row

    static final class MemRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        MemRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[fieldIndex(meta, field)];
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            if (v == null) {
                return null;
            }
            if (v instanceof BigDecimal) {
                return ((BigDecimal) v).toPlainString();
            }
            return v.toString();
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            if (v == null) {
                return null;
            }
            if (v instanceof Number) {
                return ((Number) v).longValue();
            }
            if (v instanceof Boolean) {
                return (Boolean) v ? 1L : 0L;
            }
            if (v instanceof Date) {
                return ((Date) v).getTime();
            }
            return DataSetExpr.toDecimal(v).longValue();
        }

        @Override
        public Integer getInteger(String field) {
            Long v = getLong(field);
            return v == null ? null : v.intValue();
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            return v == null ? null : DataSetExpr.toDecimal(v);
        }

        @Override
        public Date getDate(String field) {
            Object v = get(field);
            if (v == null || v instanceof Date) {
                return (Date) v;
            }
            if (v instanceof Number) {
                return new Date(((Number) v).longValue());
            }
            throw new IllegalArgumentException("DataSet field '" + field + "' is not a date: " + v);
        }

        @Override
        public String toString() {
            Map<String, Object> m = new LinkedHashMap<>();
            String[] names = meta.getFieldNames();
            for (int i = 0; i < names.length; i++) {
                m.put(names[i], values[i]);
            }
            return m.toString();
        }
    }

    // ------------------------------------------------------------------ join

    static final class MemJoin implements JoinDataSet {
        private final MemDataSet left;
        private final MemDataSet right;
        private final JoinType type;
        private final List<String[]> keys = new ArrayList<>();
        private List<DataSetExpr.Item> leftItems;
        private List<DataSetExpr.Item> rightItems;

        MemJoin(MemDataSet left, MemDataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            keys.add(new String[]{leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            leftItems = new ArrayList<>();
            rightItems = new ArrayList<>();
            for (String f : fields) {
                DataSetExpr.Item item = DataSetExpr.parseItem(f);
                boolean onLeft = item.node instanceof DataSetExpr.FieldRef
                        && left.meta.getFieldIndex(((DataSetExpr.FieldRef) item.node).name) >= 0;
                (onLeft ? leftItems : rightItems).add(item);
            }
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            leftItems = items(leftFields);
            rightItems = items(rightFields);
            return this;
        }

        private static List<DataSetExpr.Item> items(String[] fields) {
            List<DataSetExpr.Item> list = new ArrayList<>();
            for (String f : fields) {
                list.add(DataSetExpr.parseItem(f));
            }
            return list;
        }

        private static List<DataSetExpr.Item> all(RowMeta meta) {
            List<DataSetExpr.Item> list = new ArrayList<>();
            for (String n : meta.getFieldNames()) {
                list.add(new DataSetExpr.Item(new DataSetExpr.FieldRef(n), n));
            }
            return list;
        }

        @Override
        public DataSet finish() {
            if (keys.isEmpty()) {
                throw new IllegalStateException("join without on(...)");
            }
            List<DataSetExpr.Item> li = leftItems == null ? all(left.meta) : leftItems;
            List<DataSetExpr.Item> ri = rightItems == null ? all(right.meta) : rightItems;
            int[] lk = new int[keys.size()];
            int[] rk = new int[keys.size()];
            for (int i = 0; i < keys.size(); i++) {
                lk[i] = fieldIndex(left.meta, keys.get(i)[0]);
                rk[i] = fieldIndex(right.meta, keys.get(i)[1]);
            }
            for (DataSetExpr.Item item : li) {
                left.check(item.node);
            }
            for (DataSetExpr.Item item : ri) {
                right.check(item.node);
            }
            List<Object[]> leftRows = left.consume();
            List<Object[]> rightRows = right.consume();
            Map<List<Object>, List<Object[]>> index = new LinkedHashMap<>();
            for (Object[] r : rightRows) {
                List<Object> key = keyOf(r, rk);
                if (!key.contains(null)) {
                    index.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
                }
            }
            String[] names = new String[li.size() + ri.size()];
            for (int i = 0; i < li.size(); i++) {
                names[i] = li.get(i).name;
            }
            for (int i = 0; i < ri.size(); i++) {
                names[li.size() + i] = ri.get(i).name;
            }
            DataSetExpr.Fields noRight = name -> {
                fieldIndex(right.meta, name);
                return null;
            };
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : leftRows) {
                List<Object> key = keyOf(l, lk);
                List<Object[]> matches = key.contains(null) ? null : index.get(key);
                if (matches == null || matches.isEmpty()) {
                    if (type == JoinType.LEFT) {
                        out.add(combine(li, ri, left.fields(l), noRight, names.length));
                    }
                    continue;
                }
                for (Object[] r : matches) {
                    out.add(combine(li, ri, left.fields(l), right.fields(r), names.length));
                }
            }
            return new MemDataSet(new RowMeta(names), out);
        }

        private static Object[] combine(List<DataSetExpr.Item> li, List<DataSetExpr.Item> ri, DataSetExpr.Fields l,
                                        DataSetExpr.Fields r, int width) {
            Object[] values = new Object[width];
            for (int i = 0; i < li.size(); i++) {
                values[i] = li.get(i).node.eval(l);
            }
            for (int i = 0; i < ri.size(); i++) {
                values[li.size() + i] = ri.get(i).node.eval(r);
            }
            return values;
        }
    }

    // ------------------------------------------------------------------ group by

    static final class MemGroupby implements GroupbyDataSet {
        private final MemDataSet source;
        private final String[] groupFields;
        /** Each aggregate: {kind "sum"|"count", source field or null, result name}. */
        private final List<String[]> aggregates = new ArrayList<>();

        MemGroupby(MemDataSet source, String[] groupFields) {
            this.source = source;
            this.groupFields = groupFields;
        }

        @Override
        public GroupbyDataSet sum(String field, String alias) {
            aggregates.add(new String[]{"sum", field, alias});
            return this;
        }

        @Override
        public GroupbyDataSet count(String alias) {
            aggregates.add(new String[]{"count", null, alias});
            return this;
        }

        @Override
        public DataSet finish() {
            int[] gk = new int[groupFields.length];
            for (int i = 0; i < gk.length; i++) {
                gk[i] = fieldIndex(source.meta, groupFields[i]);
            }
            int[] ak = new int[aggregates.size()];
            for (int i = 0; i < ak.length; i++) {
                String f = aggregates.get(i)[1];
                ak[i] = f == null ? -1 : fieldIndex(source.meta, f);
            }
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] r : source.consume()) {
                groups.computeIfAbsent(keyOf(r, gk), k -> new ArrayList<>()).add(r);
            }
            String[] names = new String[gk.length + ak.length];
            for (int i = 0; i < gk.length; i++) {
                names[i] = source.meta.getFieldNames()[gk[i]];
            }
            for (int i = 0; i < ak.length; i++) {
                names[gk.length + i] = aggregates.get(i)[2];
            }
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> members : groups.values()) {
                Object[] values = new Object[names.length];
                Object[] first = members.get(0);
                for (int i = 0; i < gk.length; i++) {
                    values[i] = first[gk[i]];
                }
                for (int i = 0; i < ak.length; i++) {
                    values[gk.length + i] = "count".equals(aggregates.get(i)[0])
                            ? Integer.valueOf(members.size()) : sum(members, ak[i]);
                }
                out.add(values);
            }
            return new MemDataSet(new RowMeta(names), out);
        }

        /** SQL sum: nulls skipped, null when no value; whole numbers stay Long. */
        private static Object sum(List<Object[]> members, int idx) {
            boolean integral = true;
            boolean any = false;
            long l = 0;
            BigDecimal d = BigDecimal.ZERO;
            for (Object[] r : members) {
                Object v = r[idx];
                if (v == null) {
                    continue;
                }
                any = true;
                if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
                    l += ((Number) v).longValue();
                } else {
                    integral = false;
                    d = d.add(DataSetExpr.toDecimal(v));
                }
            }
            if (!any) {
                return null;
            }
            return integral ? (Object) l : d.add(BigDecimal.valueOf(l));
        }
    }
}
