// Stand-in for the host platform's print engine: runs a template's print plug-ins over the bills and writes the rows and values the template would print (as JSON text, no renderer) into the temp file cache.
package stubs.host;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.print.PrintJob;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.field.BooleanField;
import kd.bos.print.core.data.field.DateTimeField;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.MainDataVisitor;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A print template is a metadata file like the forms ({@code metadata/<templateId>.json}):
 * <pre>
 * { "id": "eafc_volume_prt", "name": "...", "entity": "eafc_volume",
 *   "printPlugins": ["..PrintPlugin"], "printServicePlugins": ["..PrintServicePlugin"],
 *   "customDataSources": { "customData": ["eafc_volume_id"] } }
 * </pre>
 * The main data source is named after the entity and holds one row per printed bill (its header values).
 */
public final class Prints {
    private static final int TEMP_FILE_SECONDS = 7200;

    private Prints() {
    }

    /** The metadata file of this id (a template, form or entity), or null when there is none. */
    public static JSONObject metadata(String id) {
        return id == null || id.isEmpty() ? null : Meta.json(id);
    }

    /** Prints the jobs and returns the URL of the output in the temp file cache. */
    public static String printToUrl(List<PrintJob> jobs) {
        byte[] bytes = print(jobs);
        // The file name ends in .pdf, but the bytes saved under it are the JSON text built by
        // print, whereas the platform's print engine renders an actual PDF for this URL.
        String name = (jobs.isEmpty() ? "print" : jobs.get(0).getFormId()) + ".pdf";
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(name, new ByteArrayInputStream(bytes), TEMP_FILE_SECONDS);
    }

    /** Prints the jobs: what each template would print, bill by bill, as JSON text. */
    public static byte[] print(List<PrintJob> jobs) {
        JSONArray out = new JSONArray();
        for (PrintJob job : jobs) {
            out.add(printJob(job));
        }
        return JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat).getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject printJob(PrintJob job) {
        JSONObject template = metadata(job.getTemplateId());
        if (template == null) {
            throw new IllegalArgumentException("print template not found: " + job.getTemplateId());
        }
        String formId = job.getFormId() != null ? job.getFormId() : template.getString("entity");
        List<Object> pkIds = new ArrayList<>(job.getBillIds());
        DynamicObject[] bills = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(formId));
        List<DynamicObject> dataEntities = new ArrayList<>();
        for (DynamicObject bill : bills) {
            dataEntities.add(bill);
        }
        for (String className : strings(template.getJSONArray("printServicePlugins"))) {
            AbstractPrintServicePlugin plugin = newInstance(className);
            plugin.customPrintDataEntities(new CustomPrintDataEntitiesArgs(formId, pkIds, dataEntities));
        }
        List<AbstractPrintPlugin> plugins = new ArrayList<>();
        for (String className : strings(template.getJSONArray("printPlugins"))) {
            plugins.add(newInstance(className));
        }

        MainDataSource main = new MainDataSource(formId, formId, pkIds);
        List<DataRowSet> mainRows = new ArrayList<>();
        boolean load = true;
        for (AbstractPrintPlugin plugin : plugins) {
            BeforeLoadDataEvent before = new BeforeLoadDataEvent(main);
            plugin.beforeLoadData(before);
            load &= !before.isCancel();
        }
        if (load) {
            for (DynamicObject bill : dataEntities) {
                mainRows.add(toRow(bill));
            }
        }
        for (AbstractPrintPlugin plugin : plugins) {
            plugin.afterLoadData(new AfterLoadDataEvent(main, mainRows));
        }

        JSONObject customSources = template.getJSONObject("customDataSources");
        JSONArray printedBills = new JSONArray();
        for (DataRowSet mainRow : mainRows) {
            JSONObject bill = new JSONObject(true);
            Field pk = mainRow.getField("id");
            Object pkId = pk == null ? null : pk.getValue();
            bill.put("pkId", pkId);
            JSONObject sources = new JSONObject(true);
            sources.put(formId, rowsJson(java.util.Collections.singletonList(mainRow)));
            if (customSources != null) {
                for (String dsName : customSources.keySet()) {
                    CustomDataSource ds = new CustomDataSource(dsName, pkId, strings(customSources.getJSONArray(dsName)));
                    List<DataRowSet> rows = new ArrayList<>();
                    for (AbstractPrintPlugin plugin : plugins) {
                        plugin.setMainDataVisitor(new MainDataVisitor(mainRow));
                        plugin.loadCustomData(new CustomDataLoadEvent(ds, rows));
                    }
                    sources.put(dsName, rowsJson(rows));
                }
            }
            bill.put("dataSources", sources);
            printedBills.add(bill);
        }
        JSONObject printed = new JSONObject(true);
        printed.put("template", template.getString("id"));
        printed.put("formId", formId);
        printed.put("sample", job.isSample());
        printed.put("bills", printedBills);
        return printed;
    }

    /** The header values of a bill as print fields (references print by their name, else number, else id). */
    private static DataRowSet toRow(DynamicObject bill) {
        DataRowSet row = new DataRowSet();
        for (IDataEntityProperty prop : bill.getDynamicObjectType().getProperties()) {
            Object value = bill.get(prop.getName());
            if (value instanceof Iterable) {
                continue;
            }
            row.put(prop.getName(), toField(value));
        }
        return row;
    }

    private static Field toField(Object value) {
        if (value instanceof Long) {
            return new LongField((Long) value);
        }
        if (value instanceof Integer || value instanceof Short) {
            return new IntegerField(((Number) value).intValue());
        }
        if (value instanceof BigDecimal) {
            return new DecimalField((BigDecimal) value);
        }
        if (value instanceof Number) {
            return new DecimalField(new BigDecimal(value.toString()));
        }
        if (value instanceof Date) {
            return new DateTimeField((Date) value);
        }
        if (value instanceof Boolean) {
            return new BooleanField((Boolean) value);
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            for (String key : new String[]{"name", "number"}) {
                if (ref.getDynamicObjectType().getProperty(key) != null && ref.get(key) != null) {
                    return new TextField(String.valueOf(ref.get(key)));
                }
            }
            return new TextField(String.valueOf(ref.getPkValue()));
        }
        return new TextField(value == null ? null : value.toString());
    }

    private static JSONArray rowsJson(List<DataRowSet> rows) {
        JSONArray array = new JSONArray();
        for (DataRowSet row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<String, Field> field : row.getFields().entrySet()) {
                values.put(field.getKey(), field.getValue() == null ? null : field.getValue().getValue());
            }
            array.add(values);
        }
        return array;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create print plug-in " + className, e);
        }
    }
}
