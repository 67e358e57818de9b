// Stand-in internals: loads entity/form metadata from classpath metadata/<id>.json and builds the entity types.
package stubs.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

/**
 * Metadata file format: see the project's design notes. Field kinds: text, multilang, integer, long, decimal, date,
 * datetime, boolean, combo, picture, basedata:&lt;entity&gt;, mulbasedata:&lt;entity&gt;, entry (nested "fields").
 * A field may be given as an object: {"kind": "...", "column": "...", "caption": "...", "items": {"value": "caption"},
 * "mustInput": true, "default": value of a new bill's header field and of a scalar field in a new row, "format": a date
 * field's display format, e.g. "yyyy" for a year}. A form that is a layout of another entity names it
 * in "entity" and works on that entity's type.
 */
public final class Meta {
    private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final JSONObject NONE = new JSONObject();

    private Meta() {
    }

    /** The raw metadata of an entity or form, or null when there is no metadata/&lt;id&gt;.json. */
    public static JSONObject json(String id) {
        if (id == null) {
            return null;
        }
        JSONObject j = JSONS.computeIfAbsent(id, Meta::read);
        return j == NONE ? null : j;
    }

    public static boolean exists(String id) {
        return json(id) != null;
    }

    /** The ids of all metadata files on the class path (the deployed entities and forms), in order. */
    public static List<String> ids() throws Exception {
        java.util.Set<String> ids = new java.util.TreeSet<>();
        for (java.net.URL dir : Collections.list(Meta.class.getClassLoader().getResources("metadata"))) {
            for (String f : "file".equals(dir.getProtocol()) ? new java.io.File(dir.toURI()).list() : new String[0]) {
                if (f.endsWith(".json")) {
                    ids.add(f.substring(0, f.length() - 5));
                }
            }
        }
        return new ArrayList<>(ids);
    }

    private static JSONObject read(String id) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = Meta.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return NONE;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return JSON.parseObject(new String(bos.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata/" + id + ".json", e);
        }
    }

    private static JSONObject require(String id) {
        JSONObject j = json(id);
        if (j == null) {
            throw new IllegalStateException("no metadata for entity/form '" + id + "' (metadata/" + id + ".json)");
        }
        return j;
    }

    public static String name(String id) {
        return require(id).getString("name");
    }

    /** The entity type of an entity/form id (built once and cached). */
    public static MainEntityType entityType(String id) {
        String entity = require(id).getString("entity");
        if (entity != null) {
            // a form layout ("entity": the entity it shows) works on that entity's type
            return entityType(entity);
        }
        MainEntityType t = TYPES.get(id);
        if (t == null) {
            t = build(id, require(id));
            MainEntityType old = TYPES.putIfAbsent(id, t);
            if (old != null) {
                t = old;
            }
        }
        return t;
    }

    /** The display format a date field of an entity/form declares ("format"), or null. */
    public static String format(String id, String field) {
        JSONObject j = require(id);
        if (j.getString("entity") != null) {
            return format(j.getString("entity"), field);
        }
        Object f = j.getJSONObject("fields") == null ? null : j.getJSONObject("fields").get(field);
        return f instanceof JSONObject ? ((JSONObject) f).getString("format") : null;
    }

    public static List<String> plugins(String id) {
        return strings(require(id).getJSONArray("plugins"));
    }

    public static List<String> listPlugins(String id) {
        return strings(require(id).getJSONArray("listPlugins"));
    }

    /** Control key -> control type name. */
    public static Map<String, String> controls(String id) {
        Map<String, String> map = new LinkedHashMap<>();
        JSONObject c = require(id).getJSONObject("controls");
        if (c != null) {
            for (Map.Entry<String, Object> e : c.entrySet()) {
                map.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return map;
    }

    /** Operation key -> {"kind", "plugins", "validators"}; empty when none are declared. */
    public static JSONObject operations(String id) {
        JSONObject o = require(id).getJSONObject("operations");
        return o == null ? new JSONObject() : o;
    }

    public static JSONObject operation(String id, String opKey) {
        return operations(id).getJSONObject(opKey);
    }

    private static List<String> strings(JSONArray a) {
        if (a == null) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (Object o : a) {
            list.add(String.valueOf(o));
        }
        return list;
    }

    // ---------- type building ----------

    private static MainEntityType build(String id, JSONObject j) {
        MainEntityType t = new MainEntityType(id);
        t.setDisplayName(new LocaleString(j.getString("name") == null ? id : j.getString("name")));
        t.setAlias(j.getString("table") != null ? j.getString("table") : "t_" + id);
        String app = id.contains("_") ? id.substring(0, id.indexOf('_')) : id;
        t.setAppId(app);
        t.setDBRouteKey(j.getString("dbRoute") != null ? j.getString("dbRoute") : app);
        addPrimaryKey(t, "fid");
        addFields(t, j.getJSONObject("fields"), 0);
        return t;
    }

    private static void addPrimaryKey(DynamicObjectType t, String column) {
        LongProp pk = new LongProp();
        pk.setName("id");
        pk.setAlias(column);
        pk.setDisplayName(new LocaleString("ID"));
        pk.setPrimaryKey(true);
        t.registerSimpleProperty(pk);
        t.setPrimaryKey(pk);
    }

    private static void addFields(DynamicObjectType t, JSONObject fields, int depth) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String name = e.getKey();
            if ("id".equals(name)) {
                continue;
            }
            JSONObject opts = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            String kind = e.getValue() instanceof String ? (String) e.getValue() : opts.getString("kind");
            if (kind == null) {
                throw new IllegalStateException("field " + t.getName() + "." + name + " has no kind");
            }
            String arg = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1).trim() : null;
            String base = (kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind).trim().toLowerCase();
            String caption = opts.getString("caption") != null ? opts.getString("caption") : name;
            String column = opts.getString("column") != null ? opts.getString("column") : column(name, base);
            DynamicProperty p;
            switch (base) {
                case "entry":
                case "subentry": {
                    EntryType item = depth == 0 ? new EntryType(name) : new SubEntryType(name);
                    item.setParent(t);
                    item.setDisplayName(new LocaleString(caption));
                    item.setAlias(opts.getString("table") != null ? opts.getString("table") : "t_" + name);
                    item.setDBRouteKey(t.getDBRouteKey());
                    addPrimaryKey(item, "fentryid");
                    IntegerProp seq = new IntegerProp();
                    seq.setName("seq");
                    seq.setAlias("fseq");
                    item.registerSimpleProperty(seq);
                    addFields(item, opts.getJSONObject("fields"), depth + 1);
                    EntryProp ep = depth == 0 ? new EntryProp() : new SubEntryProp();
                    ep.setItemType(item);
                    p = ep;
                    column = null;
                    break;
                }
                case "mulbasedata": {
                    DynamicObjectType item = new DynamicObjectType(t.getName() + "." + name);
                    item.setParent(t);
                    item.setAlias(opts.getString("table") != null ? opts.getString("table") : "t_" + name);
                    LongProp pk = new LongProp();
                    pk.setName("pkid");
                    pk.setAlias("fpkid");
                    pk.setPrimaryKey(true);
                    item.registerSimpleProperty(pk);
                    item.setPrimaryKey(pk);
                    addReference(item, "fbasedataid", require(arg, kind, t, name), "fbasedataid", null);
                    MulBasedataProp mp = new MulBasedataProp();
                    mp.setBaseEntityId(arg);
                    mp.setItemType(item);
                    p = mp;
                    break;
                }
                case "basedata":
                    addReference(t, name, require(arg, kind, t, name), column, caption);
                    continue;
                default:
                    p = simple(base, opts);
                    if (p == null) {
                        throw new IllegalStateException("unknown field kind '" + kind + "' of " + t.getName() + "." + name);
                    }
            }
            p.setName(name);
            p.setAlias(column);
            p.setDisplayName(new LocaleString(caption));
            if (p instanceof FieldProp) {
                ((FieldProp) p).setMustInput(opts.getBooleanValue("mustInput"));
                if (opts.containsKey("default")) {
                    ((FieldProp) p).setDefaultValue(opts.get("default"));
                }
            }
            t.registerProperty(p);
        }
    }

    private static String require(String arg, String kind, DynamicObjectType t, String name) {
        if (arg == null || arg.isEmpty()) {
            throw new IllegalStateException("field kind '" + kind + "' of " + t.getName() + "." + name + " names no entity");
        }
        return arg;
    }

    private static void addReference(DynamicObjectType t, String name, String entity, String column, String caption) {
        BasedataProp bp = new BasedataProp();
        bp.setName(name);
        bp.setBaseEntityId(entity);
        bp.setAlias(column);
        bp.setDisplayName(new LocaleString(caption == null ? name : caption));
        t.registerProperty(bp);
        DynamicSimpleProperty id = new DynamicSimpleProperty(name + "_id", Long.class, 0L);
        id.setRefPropName(name);
        id.setDisplayName(new LocaleString(name + "_id"));
        t.registerSimpleProperty(id);
    }

    private static DynamicProperty simple(String base, JSONObject opts) {
        switch (base) {
            case "text":
            case "string":
            case "largetext":
                return new TextProp();
            case "multilang":
            case "localetext":
                return new MuliLangTextProp();
            case "integer":
            case "int":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "decimal":
            case "amount":
                return new DecimalProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "boolean":
            case "checkbox":
                return new BooleanProp();
            case "picture":
                return new PictureProp();
            case "combo": {
                ComboProp c = new ComboProp();
                List<ValueMapItem> items = new ArrayList<>();
                JSONObject its = opts.getJSONObject("items");
                if (its != null) {
                    for (Map.Entry<String, Object> it : its.entrySet()) {
                        items.add(new ValueMapItem("", it.getKey(), new LocaleString(String.valueOf(it.getValue()))));
                    }
                }
                c.setComboItems(items);
                return c;
            }
            default:
                return null;
        }
    }

    /** Physical column of a field: app fields "fk_" + key, host standard fields "f" + key (+ "id" for references). */
    private static String column(String name, String base) {
        if (name.contains("_")) {
            return "fk_" + name;
        }
        return "f" + name + ("basedata".equals(base) ? "id" : "");
    }

    /** Physical table of an entity (for the SQL mirror). */
    public static String table(String id) {
        return entityType(id).getAlias();
    }
}
