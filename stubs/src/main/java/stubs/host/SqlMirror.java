// Stand-in for the host platform's database: raw SQL runs on an embedded H2 database (MySQL mode) that mirrors the store.
package stubs.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;

/**
 * Before a statement, the rows of every table it names are copied from {@link Store} into H2 (tables and
 * columns built from the entity metadata: table {@code t_}/{@code tk_} + entity id, {@code fid} = id, each
 * field under its column from the metadata); after a writing statement the written table is copied back
 * to the store. Statements run one at a time.
 */
public final class SqlMirror {

    /**
     * The physical names that do not follow the convention, one line each: {@code table -> entity id}
     * and {@code table.column -> field}.
     */
    private static final Map<String, String> IRREGULAR = new HashMap<>();

    static {
        IRREGULAR.put("tk_eafc_diff_detail", "fpy_eafc_diffdetail");
        IRREGULAR.put("tk_eafc_voucher_bank", "eafc_voucher_bank_receipt");
        IRREGULAR.put("tk_eafc_base_bill.forgid", "eafc_arcorg");
        IRREGULAR.put("tk_eafc_base_bill.fk_eafc_file_cod", "eafc_file_code");
        IRREGULAR.put("tk_eafc_base_bill.fk_eafc_code", "eafc_file_code");
        IRREGULAR.put("t_eafc_invoice.fk_eafc_org", "eafc_arcorg");
        IRREGULAR.put("t_eafc_invoice.fk_eafc_file_cod", "eafc_file_code");
        IRREGULAR.put("tk_eafc_voucher_bill.fk_eafc_voucher_id", "eafc_voucherid");
        IRREGULAR.put("tk_eafc_voucher_bill.fk_eafc_bill_id", "eafc_billid");
        IRREGULAR.put("tk_eafc_voucher_bank.fk_eafc_bank_receipt_id", "eafc_bankreceiptid");
        IRREGULAR.put("tk_eafc_voucher_invoice.fk_eafc_voucher_id", "eafc_voucherid");
        IRREGULAR.put("tk_eafc_voucher_invoice.fk_eafc_invoice_id", "eafc_invoiceid");
        IRREGULAR.put("tk_eafc_bill_invoice.fk_eafc_bill_id", "eafc_billid");
        IRREGULAR.put("tk_eafc_bill_invoice.fk_eafc_invoice_id", "eafc_invoiceid");
    }

    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:from|join|into|update)\\s+([A-Za-z_][A-Za-z0-9_]*)");
    private static final Pattern WRITE_TARGET = Pattern.compile(
            "(?is)^\\s*(?:insert\\s+into|update|delete\\s+from)\\s+([A-Za-z_][A-Za-z0-9_]*)");
    private static final Pattern TOP = Pattern.compile("(?i)\\b(select)\\s+top\\s+(\\d+)\\s+");
    private static final Pattern UNION = Pattern.compile("(?i)union\\b");

    private static final Object LOCK = new Object();
    private static Connection connection;
    private static final Map<String, Table> TABLES = new HashMap<>();

    private SqlMirror() {
    }

    /** A new id from the store's sequence (the one the ORM uses for new rows). */
    public static long newId() {
        return Store.get().newId();
    }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (LOCK) {
            try {
                mirrorIn(sql);
                try (PreparedStatement ps = connection().prepareStatement(rewriteTop(sql))) {
                    bind(ps, params);
                    try (ResultSet rs = ps.executeQuery()) {
                        return handler.handle(rs);
                    }
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("SQL failed: " + e.getMessage() + "\n" + sql, e);
            }
        }
    }

    public static int[] executeBatch(String sql, List<Object[]> params) {
        synchronized (LOCK) {
            try {
                mirrorIn(sql);
                Matcher m = WRITE_TARGET.matcher(sql);
                Table target = m.find() ? table(m.group(1)) : null;
                List<Object[]> before = target == null ? null : target.read(connection());
                int[] counts = new int[params.size()];
                try (PreparedStatement ps = connection().prepareStatement(rewriteTop(sql))) {
                    for (int i = 0; i < counts.length; i++) {
                        bind(ps, params.get(i));
                        counts[i] = ps.executeUpdate();
                    }
                }
                if (target != null) {
                    target.writeBack(before, target.read(connection()));
                }
                return counts;
            } catch (SQLException e) {
                throw new IllegalStateException("SQL failed: " + e.getMessage() + "\n" + sql, e);
            }
        }
    }

    /** MySQL's FIND_IN_SET: 1-based position of s in the comma list, 0 when absent, null when either is null. */
    public static Integer findInSet(String s, String list) {
        if (s == null || list == null) {
            return null;
        }
        if (list.isEmpty()) {
            return 0;
        }
        String[] parts = list.split(",", -1);
        for (int i = 0; i < parts.length; i++) {
            // Entries are matched with exact, case-sensitive String equality, unlike MySQL's
            // FIND_IN_SET, which compares under the collation of its arguments, so that with a
            // case-insensitive collation it also finds an entry that differs only in letter case.
            if (parts[i].equals(s)) {
                return i + 1;
            }
        }
        return 0;
    }

    // ------------------------------------------------------------------ statement preparation

    private static Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:host_" + System.identityHashCode(LOCK)
                    + ";MODE=MySQL;DB_CLOSE_DELAY=-1");
            try (Statement st = connection.createStatement()) {
                st.execute("CREATE ALIAS IF NOT EXISTS FIND_IN_SET FOR \"" + SqlMirror.class.getName() + ".findInSet\"");
            }
        }
        return connection;
    }

    /** Copies the store rows of every table the statement names into H2. */
    private static void mirrorIn(String sql) throws SQLException {
        Set<String> names = new LinkedHashSet<>();
        Matcher m = TABLE.matcher(sql);
        while (m.find()) {
            names.add(m.group(1).toLowerCase(Locale.ROOT));
        }
        for (String name : names) {
            table(name).load(connection());
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, param(params[i]));
        }
    }

    /** A list or array bound to one {@code ?} becomes a comma list (what FIND_IN_SET reads). */
    private static Object param(Object v) {
        if (v instanceof Collection || v instanceof Object[]) {
            Collection<?> items = v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v);
            StringBuilder sb = new StringBuilder();
            for (Object o : items) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(o);
            }
            return sb.toString();
        }
        if (v instanceof Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) {
            return new Timestamp(((Date) v).getTime());
        }
        return v;
    }

    /**
     * The host accepts {@code SELECT TOP n ...} on every database; H2 in MySQL mode does not, so
     * {@code select top n <rest>} becomes {@code select <rest> limit n}, the limit placed where that select ends.
     */
    static String rewriteTop(String sql) {
        Matcher m = TOP.matcher(sql);
        int from = 0;
        while (m.find(from)) {
            if (inQuotes(sql, m.start())) {
                from = m.end();
                continue;
            }
            int depth = depthAt(sql, m.start());
            int end = sql.length();
            boolean unionFollows = false;
            int d = depth;
            boolean q = false;
            for (int i = m.end(); i < sql.length(); i++) {
                char c = sql.charAt(i);
                if (c == '\'') {
                    q = !q;
                } else if (!q && c == '(') {
                    d++;
                } else if (!q && c == ')') {
                    if (--d < depth) {
                        end = i;
                        break;
                    }
                } else if (!q && d == depth && !Character.isLetterOrDigit(sql.charAt(i - 1))
                        && UNION.matcher(sql).region(i, sql.length()).lookingAt()) {
                    end = i;
                    unionFollows = true;
                    break;
                }
            }
            // A union member with a limit needs parentheses.
            String select = m.group(1) + " " + sql.substring(m.end(), end) + " limit " + m.group(2) + " ";
            if (unionFollows) {
                select = "(" + select + ") ";
            }
            sql = sql.substring(0, m.start()) + select + sql.substring(end);
            from = m.start() + (unionFollows ? 1 : 0) + m.group(1).length();
            m = TOP.matcher(sql);
        }
        return sql;
    }

    private static boolean inQuotes(String sql, int pos) {
        boolean q = false;
        for (int i = 0; i < pos; i++) {
            if (sql.charAt(i) == '\'') {
                q = !q;
            }
        }
        return q;
    }

    private static int depthAt(String sql, int pos) {
        int d = 0;
        boolean q = false;
        for (int i = 0; i < pos; i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                q = !q;
            } else if (!q && c == '(') {
                d++;
            } else if (!q && c == ')') {
                d--;
            }
        }
        return d;
    }

    // ------------------------------------------------------------------ tables

    private static Table table(String physicalName) throws SQLException {
        String name = physicalName.toLowerCase(Locale.ROOT);
        Table t = TABLES.get(name);
        if (t == null) {
            t = new Table(name, entityOf(name));
            t.create(connection());
            TABLES.put(name, t);
        }
        return t;
    }

    private static String entityOf(String table) {
        String id = IRREGULAR.get(table);
        if (id == null && table.startsWith("tk_")) {
            id = table.substring(3);
        } else if (id == null && table.startsWith("t_")) {
            id = table.substring(2);
        }
        if (id == null || !Meta.exists(id)) {
            throw new IllegalStateException("SQL names table '" + table + "', which maps to no entity"
                    + (id == null ? "" : " (no metadata/" + id + ".json)"));
        }
        return id;
    }

    /** One mirrored table: its entity and, per column, the field it holds. */
    private static final class Table {
        private final String name;
        private final String entityId;
        private final DynamicObjectType type;
        private final List<String> columns = new ArrayList<>();
        private final List<IDataEntityProperty> props = new ArrayList<>();

        Table(String name, String entityId) {
            this.name = name;
            this.entityId = entityId;
            this.type = Meta.entityType(entityId);
            Map<String, String> irregular = new LinkedHashMap<>();
            String prefix = name + ".";
            for (Map.Entry<String, String> e : IRREGULAR.entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    irregular.put(e.getKey().substring(prefix.length()), e.getValue());
                }
            }
            Set<String> taken = new HashSet<>(irregular.keySet());
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty || p.getAlias() == null
                        || (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).getRefPropName() != null)) {
                    continue;
                }
                String column = p.getAlias().toLowerCase(Locale.ROOT);
                if (taken.add(column)) {
                    columns.add(column);
                    props.add(p);
                }
            }
            for (Map.Entry<String, String> e : irregular.entrySet()) {
                IDataEntityProperty p = type.getProperties().get(e.getValue());
                if (p == null) {
                    throw new IllegalStateException("SQL column " + name + "." + e.getKey() + " needs field '"
                            + e.getValue() + "' of entity " + entityId);
                }
                columns.add(e.getKey());
                props.add(p);
            }
        }

        private static String sqlType(IDataEntityProperty p) {
            if (p instanceof DynamicComplexProperty || p instanceof LongProp) {
                return "BIGINT";
            }
            if (p instanceof IntegerProp) {
                return "INT";
            }
            if (p instanceof DecimalProp) {
                return "DECIMAL(38,10)";
            }
            if (p instanceof DateTimeProp) {
                return "TIMESTAMP";
            }
            if (p instanceof BooleanProp) {
                return "BOOLEAN";
            }
            return "VARCHAR";
        }

        void create(Connection c) throws SQLException {
            StringBuilder sb = new StringBuilder("CREATE TABLE ").append(name).append(" (");
            for (int i = 0; i < columns.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(columns.get(i)).append(' ').append(sqlType(props.get(i)));
            }
            sb.append(')');
            try (Statement st = c.createStatement()) {
                st.execute("DROP TABLE IF EXISTS " + name);
                st.execute(sb.toString());
            }
        }

        private Object columnValue(DynamicObject row, IDataEntityProperty p) {
            if (p instanceof DynamicComplexProperty) {
                Object id = Values.normPk(row.get(((DynamicComplexProperty) p).getRefIdPropName()));
                return id;
            }
            Object v = row.get(p.getName());
            if ("VARCHAR".equals(sqlType(p))) {
                return Values.toStr(v);
            }
            return param(v);
        }

        /** Replaces the H2 rows of this table by the store's rows. */
        void load(Connection c) throws SQLException {
            try (Statement st = c.createStatement()) {
                st.execute("DELETE FROM " + name);
            }
            List<DynamicObject> rows = Store.get().rows(entityId);
            if (rows.isEmpty()) {
                return;
            }
            StringBuilder sb = new StringBuilder("INSERT INTO ").append(name).append(" (")
                    .append(String.join(", ", columns)).append(") VALUES (");
            for (int i = 0; i < columns.size(); i++) {
                sb.append(i == 0 ? "?" : ", ?");
            }
            sb.append(')');
            try (PreparedStatement ps = c.prepareStatement(sb.toString())) {
                for (DynamicObject row : rows) {
                    for (int i = 0; i < columns.size(); i++) {
                        ps.setObject(i + 1, columnValue(row, props.get(i)));
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        }

        /** All H2 rows of this table, values in column order. */
        List<Object[]> read(Connection c) throws SQLException {
            List<Object[]> out = new ArrayList<>();
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT " + String.join(", ", columns) + " FROM " + name)) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Object[] values = new Object[md.getColumnCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = rs.getObject(i + 1);
                    }
                    out.add(values);
                }
            }
            return out;
        }

        private int pkColumn() {
            for (int i = 0; i < props.size(); i++) {
                if (props.get(i) == type.getPrimaryKey()) {
                    return i;
                }
            }
            throw new IllegalStateException("table " + name + " has no primary key column");
        }

        /** Copies what the statement changed (new, changed and deleted rows) back to the store. */
        void writeBack(List<Object[]> before, List<Object[]> after) {
            int pk = pkColumn();
            Map<Object, Object[]> old = new LinkedHashMap<>();
            for (Object[] r : before) {
                old.put(Values.normPk(r[pk]), r);
            }
            Map<Object, Object[]> now = new LinkedHashMap<>();
            for (Object[] r : after) {
                if (r[pk] == null) {
                    throw new IllegalStateException("a statement left a row without " + columns.get(pk) + " in " + name);
                }
                now.put(Values.normPk(r[pk]), r);
            }
            boolean changed = !old.keySet().equals(now.keySet());
            for (Map.Entry<Object, Object[]> e : now.entrySet()) {
                Object[] o = old.get(e.getKey());
                if (o == null || !java.util.Arrays.equals(o, e.getValue())) {
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
            Map<Object, DynamicObject> stored = new LinkedHashMap<>();
            for (DynamicObject row : Store.get().rows(entityId)) {
                stored.put(Values.normPk(row.getPkValue()), row);
            }
            List<DynamicObject> result = new ArrayList<>();
            for (Map.Entry<Object, DynamicObject> e : stored.entrySet()) {
                Object[] n = now.get(e.getKey());
                if (n == null && old.containsKey(e.getKey())) {
                    continue;
                }
                if (n != null) {
                    apply(e.getValue(), old.get(e.getKey()), n);
                }
                result.add(e.getValue());
            }
            for (Map.Entry<Object, Object[]> e : now.entrySet()) {
                if (!stored.containsKey(e.getKey())) {
                    DynamicObject row = new DynamicObject(type);
                    apply(row, null, e.getValue());
                    result.add(row);
                }
            }
            Store.get().replaceRows(entityId, result);
        }

        private void apply(DynamicObject row, Object[] before, Object[] after) {
            for (int i = 0; i < columns.size(); i++) {
                if (before != null && Objects.equals(before[i], after[i])) {
                    continue;
                }
                Object v = after[i];
                if (v instanceof Timestamp) {
                    v = new Date(((Timestamp) v).getTime());
                } else if (v instanceof BigDecimal && !(props.get(i) instanceof DecimalProp)) {
                    v = ((BigDecimal) v).longValue();
                }
                row.set(props.get(i).getName(), v);
            }
        }
    }
}
