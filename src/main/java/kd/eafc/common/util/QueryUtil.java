/*
 * Loads and queries entity data by id, returns lists in the caller's id order, converts
 * multi-select base data collections, and evaluates QFilter conditions in memory. Ids pass through
 * normalizeId first, so numbers and numeric strings become Long and blank strings are dropped.
 * detachFilters flattens filters into a property-to-conditions map, renaming properties as asked,
 * and filterDyObj then checks an object against every condition with match, which uses compare for
 * ordering and like for patterns.
 */
package kd.eafc.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.query.QueryFilterReplaceField;

/**
 * 查询工具
 */
public class QueryUtil {

    private QueryUtil() {
    }

    /**
     * 已是 DynamicObject 时原样返回，否则按 id 加载
     */
    public static DynamicObject getDynamicObjectOrId(String entity, Object idOrObj) {
        return getDynamicObjectOrId(entity, idOrObj, false);
    }

    /**
     * @param reload 为 true 时即使传入的是 DynamicObject 也按其主键重新加载完整数据
     */
    public static DynamicObject getDynamicObjectOrId(String entity, Object idOrObj, boolean reload) {
        if (idOrObj == null) {
            return null;
        }
        Object pk = idOrObj;
        if (idOrObj instanceof DynamicObject) {
            if (!reload) {
                return (DynamicObject) idOrObj;
            }
            pk = ((DynamicObject) idOrObj).getPkValue();
        }
        // The key is normalized first, e.g. " 42 " becomes 42L; a blank string or 0 ends as null
        // without loading.
        pk = normalizeId(pk);
        if (pk == null || (pk instanceof Long && (Long) pk == 0L)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /**
     * Numbers become long, so 7 gives 7L and 3.9 is truncated to 3L; strings are trimmed and
     * numeric ones parsed, so "A01" stays text and "" becomes null; other types pass unchanged.
     */
    private static Object normalizeId(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String) {
            String str = ((String) id).trim();
            if (str.isEmpty()) {
                return null;
            }
            return StringUtil.isLong(str) ? Long.valueOf(str) : str;
        }
        return id;
    }

    /**
     * 按 id 加载（BusinessDataServiceHelper.load），结果按 ids 顺序
     */
    public static List<DynamicObject> loadDynamicObjectListById(String entity, String fields, JSONArray ids) {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        List<Object> idList = toIdList(ids);
        // load returns rows in database order, so sortById restores the order of the ids.
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, fields, new QFilter[]{new QFilter("id", "in", idList)});
        return sortById(Arrays.asList(objs), idList);
    }

    /**
     * 按 id 查询（QueryServiceHelper.query，只读数据），结果按 ids 顺序
     */
    public static List<DynamicObject> getDynamicObjectListById(String entity, String fields, JSONArray ids) {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        List<Object> idList = toIdList(ids);
        String selectFields = fields;
        // sortById matches rows by their id column, so id is prepended when the field list does
        // not name it.
        if (!Arrays.asList(fields.split(",")).contains("id")) {
            selectFields = "id," + fields;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, selectFields, new QFilter[]{new QFilter("id", "in", idList)});
        return sortById(rows, idList);
    }

    private static List<Object> toIdList(Collection<?> ids) {
        List<Object> idList = new ArrayList<>(ids.size());
        for (Object id : ids) {
            Object pk = normalizeId(id);
            // Ids that normalize to null, such as null or blank strings, are dropped.
            if (pk != null) {
                idList.add(pk);
            }
        }
        return idList;
    }

    /**
     * Keys are compared as strings, so a Long 5 matches an id given as "5". The result follows
     * idList; a repeated id yields its object once because remove takes it out, and objects whose
     * id is not in idList are appended in their original order. Example: ids [3,1,3] with objects
     * [1,2,3] give [3,1,2].
     */
    private static List<DynamicObject> sortById(List<DynamicObject> objs, List<Object> idList) {
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(String.valueOf(obj.get("id")), obj);
        }
        List<DynamicObject> result = new ArrayList<>(objs.size());
        for (Object id : idList) {
            DynamicObject obj = map.remove(String.valueOf(id));
            if (obj != null) {
                result.add(obj);
            }
        }
        result.addAll(map.values());
        return result;
    }

    /**
     * 按 id 加载为 id -> 对象
     */
    public static Map<Long, DynamicObject> loadToMapById(Object[] ids, String entity, String fields) {
        // Keyed by getLong("id") in load order, not in the order of ids.
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        if (ids == null || ids.length == 0) {
            return result;
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, fields,
                new QFilter[]{new QFilter("id", "in", toIdList(Arrays.asList(ids)))});
        for (DynamicObject obj : objs) {
            result.put(obj.getLong("id"), obj);
        }
        return result;
    }

    /**
     * 查询满足条件的某字段（一般为 id 类字段）的去重值
     */
    public static List<Object> queryId(String entity, String field, QFilter[] filters) {
        // Base data values are reduced to their primary key; nulls and numeric zeros are skipped,
        // and the set keeps first-seen order without duplicates.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, field, filters);
        Set<Object> values = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            Object value = row.get(field);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null && !(value instanceof Number && ((Number) value).longValue() == 0L)) {
                values.add(value);
            }
        }
        return new ArrayList<>(values);
    }

    /**
     * 多选基础资料集合 -> 基础资料对象列表
     */
    public static List<DynamicObject> mulDynamicCollectionConvertDynamicObjectArr(DynamicObjectCollection mulCol) {
        List<DynamicObject> result = new ArrayList<>();
        if (mulCol == null) {
            return result;
        }
        for (DynamicObject row : mulCol) {
            // Each row of a multi-select collection holds the referenced object in fbasedataid;
            // rows whose reference is null are skipped.
            DynamicObject base = row.getDynamicObject("fbasedataid");
            if (base != null) {
                result.add(base);
            }
        }
        return result;
    }

    /**
     * 用基础资料对象重置多选基础资料集合
     */
    public static void dynamicObjectArrConvertMulDynamicCollection(DynamicObjectCollection mulCol, DynamicObject[] objs) {
        if (mulCol == null) {
            return;
        }
        // Cleared first, so the collection is replaced rather than appended to; a null array
        // leaves it empty and null elements are skipped.
        mulCol.clear();
        if (objs == null) {
            return;
        }
        for (DynamicObject obj : objs) {
            if (obj == null) {
                continue;
            }
            DynamicObject row = mulCol.addNew();
            row.set("fbasedataid", obj);
        }
    }

    /**
     * 把（AND 连接的）过滤条件拆成 属性 -> 条件 的形式，属性按 replaceFields 替换，供 filterDyObj 在内存中判断
     */
    public static Map<String, QFilter[]> detachFilters(QFilter[] filters, List<QueryFilterReplaceField> replaceFields) {
        Map<String, String> replaceMap = new HashMap<>();
        if (replaceFields != null) {
            for (QueryFilterReplaceField field : replaceFields) {
                // If two entries name the same filter field, the later replacement wins.
                replaceMap.put(field.getFilterField(), field.getReplaceField());
            }
        }
        Map<String, List<QFilter>> detached = new LinkedHashMap<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                collect(filter, replaceMap, detached);
            }
        }
        Map<String, QFilter[]> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<QFilter>> entry : detached.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toArray(new QFilter[0]));
        }
        return result;
    }

    /**
     * Adds the filter's own condition when it has a property, then recurses into its nested
     * filters; the and/or joins are not kept, so filterDyObj requires every collected condition.
     * Example: a = 1 AND b > 2 with a renamed to x gives {x: [x = 1], b: [b > 2]}.
     */
    private static void collect(QFilter filter, Map<String, String> replaceMap, Map<String, List<QFilter>> detached) {
        if (filter == null) {
            return;
        }
        String property = filter.getProperty();
        if (StringUtil.isNotBlank(property)) {
            String field = replaceMap.containsKey(property) ? replaceMap.get(property) : property;
            // A copy under the replaced name keeps the original operator and value; several
            // conditions on one field share its list.
            detached.computeIfAbsent(field, k -> new ArrayList<>()).add(new QFilter(field, filter.getCP(), filter.getValue()));
        }
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            collect(nest.getFilter(), replaceMap, detached);
        }
    }

    /**
     * 对象是否满足 detachFilters 拆出的全部条件
     */
    public static boolean filterDyObj(Map<String, QFilter[]> detachFilterMap, DynamicObject obj) {
        if (obj == null) {
            return false;
        }
        // A null map means no conditions, so any non-null object passes.
        if (detachFilterMap == null) {
            return true;
        }
        for (Map.Entry<String, QFilter[]> entry : detachFilterMap.entrySet()) {
            Object value = obj.get(entry.getKey());
            for (QFilter filter : entry.getValue()) {
                if (!match(value, filter.getCP(), filter.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean match(Object value, String cp, Object expect) {
        // A null operator counts as "="; operators are trimmed and lower-cased, so " IN " is
        // treated as "in".
        String op = cp == null ? "=" : cp.trim().toLowerCase();
        Object left = simple(value);
        switch (op) {
            case "is null":
                // An empty string counts as null for both null checks.
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            case "in":
                return in(left, expect);
            case "not in":
                return !in(left, expect);
            case "like":
                return left != null && expect != null && like(left.toString(), expect.toString());
            case "not like":
                return left == null || expect == null || !like(left.toString(), expect.toString());
            default:
                break;
        }
        // Reached only for comparison operators; a DynamicObject operand is compared by its
        // primary key. Example: value 5 with ">=" and "5" compares decimals 5 and 5, so c is 0 and
        // the check passes.
        Integer c = compare(left, simple(expect));
        switch (op) {
            case "=":
                return c != null && c == 0;
            case "!=":
            case "<>":
                return c == null || c != 0;
            case ">":
                return c != null && c > 0;
            case ">=":
                return c != null && c >= 0;
            case "<":
                return c != null && c < 0;
            case "<=":
                return c != null && c <= 0;
            default:
                return false;
        }
    }

    private static Object simple(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    private static boolean in(Object left, Object expect) {
        Collection<?> values;
        if (expect instanceof Collection) {
            values = (Collection<?>) expect;
        } else if (expect instanceof Object[]) {
            values = Arrays.asList((Object[]) expect);
        } else {
            // A single value becomes a one-item list, so in with a scalar behaves like =.
            values = java.util.Collections.singletonList(expect);
        }
        for (Object item : values) {
            // Items use the same compare as =, so 1 and "1" match.
            Integer c = compare(left, simple(item));
            if (c != null && c == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Translates a SQL LIKE pattern into a regex: % matches any run of characters, _ any one
     * character, everything else literally. Matching is case-sensitive and covers the whole value,
     * so "ab%" matches "abc" but not "xabc".
     */
    private static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        // DOTALL lets % and _ match line breaks too.
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    /**
     * 比较两个值：数字按数值，日期按时间，其他按字符串；任一为 null 时只有都为 null 才相等
     */
    private static Integer compare(Object left, Object right) {
        // Null against non-null gives null, which match treats as failing every ordering check and
        // as unequal for != and <>.
        if (left == null || right == null) {
            return left == right ? 0 : null;
        }
        if (left instanceof Date && right instanceof Date) {
            return Long.compare(((Date) left).getTime(), ((Date) right).getTime());
        }
        // Numeric strings count as numbers, so "10" against 9 gives 10 > 9, whereas as text "10"
        // would sort before "9".
        BigDecimal l = toDecimal(left);
        BigDecimal r = toDecimal(right);
        if (l != null && r != null) {
            return l.compareTo(r);
        }
        // Booleans are only tested for equality ignoring case; unequal booleans give null rather
        // than an order.
        if (left instanceof Boolean || right instanceof Boolean) {
            return String.valueOf(left).equalsIgnoreCase(String.valueOf(right)) ? 0 : null;
        }
        // Anything else, including a Date against a non-date, falls back to lexicographic string
        // order.
        return left.toString().compareTo(right.toString());
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Converted through toString, so a Double 0.1 becomes exactly 0.1 rather than its
            // binary expansion.
            return new BigDecimal(value.toString());
        }
        // Only plain decimals like "-3.50" qualify; "+5", ".5" and "1e3" do not.
        if (value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) value).trim());
        }
        return null;
    }
}
