// Stand-in internals: evaluates QFilters, select lists and order-by strings over the store's rows.
package stubs.host;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

public final class Query {
    private static final Pattern ALIAS = Pattern.compile("^(\\S+)\\s+(?:(?i:as)\\s+)?(\\S+)$");

    private Query() {
    }

    /** Several values reached through a collection that is not bound to one row (any of them may match). */
    private static final class Multi extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;
    }

    /** A header row with the entry rows it is joined to (entry path -> row, null for an empty entry). */
    private static final class Ctx {
        final DynamicObject header;
        final Map<String, DynamicObject> bound;

        Ctx(DynamicObject header, Map<String, DynamicObject> bound) {
            this.header = header;
            this.bound = bound;
        }
    }

    /** Flat query result: column names and rows. */
    public static final class Result {
        public final String[] names;
        public final List<Object[]> rows;

        Result(String[] names, List<Object[]> rows) {
            this.names = names;
            this.rows = rows;
        }
    }

    // ---------- public entry points ----------

    /** Full objects (copies) of an entity matching all filters; start/limit page the ordered result (limit < 0: all). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        List<Ctx> ctxs = new ArrayList<>();
        for (DynamicObject row : Store.get().rows(entity)) {
            if (matches(row, filters, new HashMap<String, DynamicObject>())) {
                ctxs.add(new Ctx(row, Collections.<String, DynamicObject>emptyMap()));
            }
        }
        sort(ctxs, orderBy);
        List<DynamicObject> out = new ArrayList<>();
        for (Ctx c : page(ctxs, start, limit)) {
            out.add(c.header);
        }
        return out;
    }

    /** Flat rows keyed by select token or alias; entry fields give one row per entry row (header repeated). */
    public static Result query(String entity, String select, QFilter[] filters, String orderBy, int start, int limit) {
        DynamicObjectType type = Meta.entityType(entity);
        List<String[]> cols = parseSelect(type, select);
        Set<String> paths = new LinkedHashSet<>();
        for (String[] c : cols) {
            if (c.length == 2) {
                paths.addAll(collectionPaths(type, c[0]));
            }
        }
        List<String> ordered = byDepth(paths);
        List<Ctx> ctxs = new ArrayList<>();
        for (DynamicObject row : Store.get().rows(entity)) {
            enumerate(row, ordered, 0, new HashMap<String, DynamicObject>(), b -> {
                if (matches(row, filters, b)) {
                    ctxs.add(new Ctx(row, new HashMap<>(b)));
                }
                return false;
            });
        }
        sort(ctxs, orderBy);
        List<Object[]> rows = new ArrayList<>();
        for (Ctx c : page(ctxs, start, limit)) {
            Object[] r = new Object[cols.size()];
            for (int i = 0; i < r.length; i++) {
                String[] col = cols.get(i);
                // an expression column ("(case f when 'a' then '1' else '2' end) as x") over the row's fields
                r[i] = col.length == 2 ? single(resolve(c.header, col[0], c.bound))
                        : DataSetExpr.parseItem(col[0]).node.eval(name -> single(resolve(c.header, name, c.bound)));
            }
            rows.add(r);
        }
        String[] names = new String[cols.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cols.get(i)[1];
        }
        return new Result(names, rows);
    }

    /** The flat result as a collection of row objects (a row type named after the entity, one property per column). */
    public static DynamicObjectCollection toCollection(String entity, Result result) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String n : result.names) {
            if (rowType.getProperty(n) != null) {
                continue;
            }
            DynamicSimpleProperty p = new DynamicSimpleProperty(n, Object.class, null);
            if ("id".equals(n)) {
                p.setPrimaryKey(true);
            }
            rowType.registerSimpleProperty(p);
        }
        DynamicObjectCollection col = new DynamicObjectCollection(rowType, null);
        for (Object[] r : result.rows) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < r.length; i++) {
                o.set(result.names[i], r[i]);
            }
            o.setFromDatabase(true);
            col.add(o);
        }
        return col;
    }

    // ---------- filters ----------

    /** True when the header (with the given bound entry rows) satisfies every filter. */
    public static boolean matches(DynamicObject header, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters == null || filters.length == 0) {
            return true;
        }
        Set<String> paths = new LinkedHashSet<>();
        for (QFilter f : filters) {
            if (f != null) {
                collectFilterPaths(header.getDynamicObjectType(), f, paths);
            }
        }
        paths.removeAll(bound.keySet());
        return enumerate(header, byDepth(paths), 0, new HashMap<>(bound), b -> {
            for (QFilter f : filters) {
                if (f != null && !eval(f, header, b)) {
                    return false;
                }
            }
            return true;
        });
    }

    private static void collectFilterPaths(DynamicObjectType type, QFilter f, Set<String> paths) {
        paths.addAll(collectionPaths(type, f.getProperty()));
        for (QFilter.QFilterNest n : f.getNests(false)) {
            collectFilterPaths(type, n.getFilter(), paths);
        }
    }

    private static boolean eval(QFilter f, DynamicObject header, Map<String, DynamicObject> b) {
        boolean r = test(atomValue(f.getProperty(), header, b), f.getCP(), f.getValue());
        for (QFilter.QFilterNest n : f.getNests(false)) {
            boolean v = eval(n.getFilter(), header, b);
            r = n.isAnd() ? r && v : r || v;
        }
        return r;
    }

    private static Object atomValue(String property, DynamicObject header, Map<String, DynamicObject> b) {
        String p = property == null ? "" : property.trim();
        if (Values.isInteger(p)) {
            return Long.parseLong(p);
        }
        return resolve(header, p, b);
    }

    /** Tests a field value against an operator and a filter value. */
    public static boolean test(Object fv, String cp, Object value) {
        if (fv instanceof Multi) {
            Multi m = (Multi) fv;
            if (m.isEmpty()) {
                return test(null, cp, value);
            }
            for (Object v : m) {
                if (test(v, cp, value)) {
                    return true;
                }
            }
            return false;
        }
        String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        Object f = Values.plain(fv);
        switch (op) {
            case "=":
            case "==":
                return Values.eq(f, value);
            case "!=":
            case "<>":
                return f != null && !Values.eq(f, value);
            case ">":
                return f != null && value != null && Values.compare(f, value) > 0;
            case ">=":
                return f != null && value != null && Values.compare(f, value) >= 0;
            case "<":
                return f != null && value != null && Values.compare(f, value) < 0;
            case "<=":
                return f != null && value != null && Values.compare(f, value) <= 0;
            case "in":
                for (Object v : flatten(value)) {
                    if (Values.eq(f, v)) {
                        return true;
                    }
                }
                return false;
            case "not in":
                if (f == null) {
                    return false;
                }
                for (Object v : flatten(value)) {
                    if (Values.eq(f, v)) {
                        return false;
                    }
                }
                return true;
            case "like":
                return f != null && value != null && like(Values.toStr(f), Values.toStr(Values.plain(value)));
            case "not like":
                return f != null && value != null && !like(Values.toStr(f), Values.toStr(Values.plain(value)));
            case "ftlike":
            case "match":
                return f != null && value != null
                        && Values.toStr(f).toLowerCase(Locale.ROOT).contains(Values.toStr(value).replace("%", "").toLowerCase(Locale.ROOT));
            case "is null":
                return Values.isNullLike(f);
            case "is not null":
                return !Values.isNullLike(f);
            default:
                throw new IllegalArgumentException("unsupported QFilter operator: " + cp);
        }
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(s).matches();
    }

    /** Values of an "in" operand: collections, arrays (also primitive) or a single scalar. */
    public static List<Object> flatten(Object value) {
        List<Object> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    // ---------- paths ----------

    /** Own collection paths (entries, sub-entries, multi-select base data) named along a field path. */
    private static List<String> collectionPaths(DynamicObjectType type, String path) {
        List<String> out = new ArrayList<>();
        if (path == null) {
            return out;
        }
        DynamicObjectType t = type;
        String prefix = "";
        for (String seg : withoutEntityName(type, path.trim()).split("\\.")) {
            DynamicProperty p = t.getProperty(seg);
            if (!(p instanceof DynamicCollectionProperty)) {
                break;
            }
            out.add(prefix + seg);
            prefix = prefix + seg + ".";
            t = ((DynamicCollectionProperty) p).getItemType();
        }
        return out;
    }

    private static List<String> byDepth(Collection<String> paths) {
        List<String> list = new ArrayList<>(paths);
        list.sort(Comparator.comparingInt(s -> s.split("\\.").length));
        return list;
    }

    private interface Visitor {
        boolean visit(Map<String, DynamicObject> bound);
    }

    /** Walks every combination of rows of the given collection paths (an empty collection binds null); stops on true. */
    private static boolean enumerate(DynamicObject header, List<String> paths, int i, Map<String, DynamicObject> b, Visitor v) {
        if (i == paths.size()) {
            return v.visit(b);
        }
        String path = paths.get(i);
        int dot = path.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? header : b.get(path.substring(0, dot));
        String last = dot < 0 ? path : path.substring(dot + 1);
        List<DynamicObject> rows = owner == null ? Collections.<DynamicObject>emptyList() : owner.getDynamicObjectCollection(last);
        if (rows.isEmpty()) {
            b.put(path, null);
            boolean r = enumerate(header, paths, i + 1, b, v);
            b.remove(path);
            return r;
        }
        for (DynamicObject row : rows) {
            b.put(path, row);
            if (enumerate(header, paths, i + 1, b, v)) {
                b.remove(path);
                return true;
            }
        }
        b.remove(path);
        return false;
    }

    /**
     * Value of a field path: a bare reference gives its pk, a bound collection its row, an unbound one (or one behind
     * a reference) all its rows' values (Multi).
     */
    private static Object resolve(DynamicObject start, String path, Map<String, DynamicObject> b) {
        DynamicObject obj = start;
        String prefix = "";
        String[] segs = withoutEntityName(start.getDynamicObjectType(), path).split("\\.");
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            DynamicObjectType t = obj.getDynamicObjectType();
            DynamicProperty p = t.getProperty(seg);
            if (p == null) {
                String rest = String.join(".", Arrays.copyOfRange(segs, i, segs.length));
                if (t.getProperty(rest) != null) {
                    return Values.plain(obj.get(rest));
                }
                throw new ORMDesignException("ORMDesignException",
                        String.format("实体类型%s中不存在名为%s的属性", t.getName(), rest));
            }
            if (p instanceof DynamicCollectionProperty) {
                String key = prefix + seg;
                String rest = last ? null : String.join(".", Arrays.copyOfRange(segs, i + 1, segs.length));
                if (b != null && b.containsKey(key)) {
                    DynamicObject row = b.get(key);
                    if (row == null) {
                        return null;
                    }
                    if (last) {
                        return leaf(row);
                    }
                    obj = row;
                    prefix = key + ".";
                    continue;
                }
                Multi m = new Multi();
                for (DynamicObject row : obj.getDynamicObjectCollection(seg)) {
                    Object v = last ? leaf(row) : resolve(row, rest, null);
                    if (v instanceof Multi) {
                        m.addAll((Multi) v);
                    } else {
                        m.add(v);
                    }
                }
                return m;
            }
            if (p instanceof DynamicComplexProperty) {
                if (last || i == segs.length - 2 && "id".equals(segs[i + 1])) {
                    return obj.get(seg + "_id");
                }
                DynamicObject ref = obj.getDynamicObject(seg);
                if (ref == null) {
                    return null;
                }
                obj = ref;
                prefix = "\u0001";
                b = null;
                continue;
            }
            if (!last) {
                throw new ORMDesignException("ORMDesignException",
                        String.format("实体类型%s的属性%s不是引用或分录", t.getName(), seg));
            }
            return Values.plain(obj.get(seg));
        }
        return null;
    }

    /**
     * A path may start with the entity's own name ("entity.field"); that prefix names the header. A first segment that
     * is not a header property but an entry field (keys are unique within a form) is read as "entry.field".
     */
    private static String withoutEntityName(DynamicObjectType type, String path) {
        String name = type.getName();
        if (name != null && path.startsWith(name + ".") && type.getProperty(name) == null) {
            path = path.substring(name.length() + 1);
        }
        int dot = path.indexOf('.');
        String first = dot < 0 ? path : path.substring(0, dot);
        if (type.getProperty(first) == null && !Values.isInteger(first)) {
            String entry = entryOf(type, first);
            if (entry != null) {
                return entry + "." + path;
            }
        }
        return path;
    }

    private static String entryOf(DynamicObjectType type, String field) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                if (item.getProperty(field) != null) {
                    return p.getName();
                }
                String deeper = entryOf(item, field);
                if (deeper != null) {
                    return p.getName() + "." + deeper;
                }
            }
        }
        return null;
    }

    private static Object leaf(DynamicObject row) {
        if (row.getDynamicObjectType().getProperty("fbasedataid") != null) {
            return row.get("fbasedataid_id");
        }
        return row.getPkValue();
    }

    private static Object single(Object v) {
        if (v instanceof Multi) {
            return ((Multi) v).isEmpty() ? null : ((Multi) v).get(0);
        }
        return v;
    }

    // ---------- select / order / page ----------

    /** Select columns as {path, name}; an empty select gives id and every header field. */
    private static List<String[]> parseSelect(DynamicObjectType type, String select) {
        List<String[]> cols = new ArrayList<>();
        if (select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    cols.add(new String[]{p.getName(), p.getName()});
                }
            }
            return cols;
        }
        for (String token : DataSetExpr.splitTopLevel(select)) {
            String t = token.trim();
            if (t.isEmpty()) {
                continue;
            }
            if (t.startsWith("(")) {
                cols.add(new String[]{t, DataSetExpr.parseItem(t).name, "expr"});
                continue;
            }
            Matcher m = ALIAS.matcher(t);
            if (m.matches()) {
                cols.add(new String[]{m.group(1), m.group(2)});
            } else {
                cols.add(new String[]{t, t});
            }
        }
        return cols;
    }

    private static void sort(List<Ctx> ctxs, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        List<String[]> keys = new ArrayList<>();
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            keys.add(new String[]{w[0], w.length > 1 ? w[1].toLowerCase(Locale.ROOT) : "asc"});
        }
        ctxs.sort((x, y) -> {
            for (String[] k : keys) {
                int c = Values.compare(single(resolve(x.header, k[0], x.bound)), single(resolve(y.header, k[0], y.bound)));
                if (c != 0) {
                    return "desc".equals(k[1]) ? -c : c;
                }
            }
            return 0;
        });
    }

    private static <T> List<T> page(List<T> list, int start, int limit) {
        int from = Math.max(0, Math.min(start, list.size()));
        int to = limit < 0 ? list.size() : Math.min(list.size(), from + limit);
        return list.subList(from, to);
    }
}
