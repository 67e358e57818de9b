// Stand-in for the host platform's batch import plug-in base: turns imported rows into bills of the entity and saves them through the entity's save operation.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchImportPlugin {
    protected ImportContext ctx;
    private final ImportLogger logger = new ImportLogger();
    private final List<ApiResult> results = new ArrayList<>();

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    public ImportLogger getLogger() {
        return logger;
    }

    /** The results of the saves of this import, in order. */
    public List<ApiResult> getResults() {
        return results;
    }

    /** The web API the bills are saved with; the stand-in saves through SaveServiceHelper.saveOperate itself. */
    public AbstractOperateWebApi getSaveWebApi() {
        return null;
    }

    /** Fields whose values identify one bill; import rows sharing them add entry rows to that bill. */
    public String getDefaultKeyFields() {
        return "";
    }

    /** Save all bills in one batch (true) or one by one (false). */
    protected boolean isForceBatch() {
        return true;
    }

    /** Runs the import: every row of the context becomes a bill, then beforeSave and save. */
    protected void importData() throws Throwable {
        List<ImportBillData> bills = new ArrayList<>();
        int index = 1;
        for (JSONObject row : ctx.getRows()) {
            bills.add(new ImportBillData(index++, row));
        }
        if (isForceBatch()) {
            beforeSave(bills, logger);
            results.add(save(bills, logger));
        } else {
            for (ImportBillData bill : bills) {
                List<ImportBillData> one = new ArrayList<>();
                one.add(bill);
                beforeSave(one, logger);
                results.add(save(one, logger));
            }
        }
    }

    /** Stand-in entry: runs importData with the given context. */
    public void run(ImportContext context) throws Throwable {
        setContext(context);
        importData();
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /**
     * Saves the bills through the entity's save operation; the result's data lists {"id": pk} of each saved bill.
     * Import types "override" and "overridenew" update the stored bill with the same key field values; where none
     * matches, "overridenew" adds the bill and "override" logs the row.
     */
    protected ApiResult save(List<ImportBillData> rowDataList, ImportLogger logger) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(ctx.getBillFormId());
        Object importType = ctx.getOption().get("importtype");
        List<DynamicObject> bills = new ArrayList<>();
        for (ImportBillData row : rowDataList) {
            DynamicObject bill = new DynamicObject(type);
            fill(bill, row.getData());
            DynamicObject stored = "override".equals(importType) || "overridenew".equals(importType) ? stored(bill) : null;
            if (stored != null) {
                fill(stored, row.getData());
                bill = stored;
            } else if ("override".equals(importType)) {
                logger.log(row.getStartIndex(), "覆盖引入的数据不存在");
                continue;
            }
            bills.add(bill);
        }
        OperationResult result = SaveServiceHelper.saveOperate(ctx.getBillFormId(), bills.toArray(new DynamicObject[0]), OperateOption.create());
        ApiResult apiResult = convertApiResult(result);
        if (!apiResult.getSuccess()) {
            for (ImportBillData bill : rowDataList) {
                logger.log(bill.getStartIndex(), apiResult.getMessage());
            }
        }
        return apiResult;
    }

    /** The stored bill whose key fields hold the bill's values, or null. */
    private DynamicObject stored(DynamicObject bill) {
        List<QFilter> filters = new ArrayList<>();
        for (String key : getDefaultKeyFields().split(",")) {
            Object value = bill.get(key.trim());
            filters.add(new QFilter(key.trim(), "=", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(ctx.getBillFormId(), "id", filters.toArray(new QFilter[0]));
        return found.length == 0 ? null : found[0];
    }

    protected ApiResult convertApiResult(OperationResult saveResult) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object pk : saveResult.getSuccessPkIds()) {
            Map<String, Object> saved = new LinkedHashMap<>();
            saved.put("id", pk);
            data.add(saved);
        }
        ApiResult result = ApiResult.success(data);
        if (!saveResult.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(saveResult.getMessage());
        }
        return result;
    }

    /** Sets the row's values on the bill: plain values as they are, references by id or number, entries row by row. */
    private static void fill(DynamicObject bill, JSONObject data) {
        DynamicObjectType type = bill.getDynamicObjectType();
        for (Map.Entry<String, Object> value : data.entrySet()) {
            String key = value.getKey();
            IDataEntityProperty prop = type.getProperty(key);
            if (prop == null) {
                continue;
            }
            Object v = value.getValue();
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(key);
                for (Object item : (JSONArray) v) {
                    DynamicObject entryRow = rows.addNew();
                    fill(entryRow, (JSONObject) item);
                }
            } else if (v instanceof JSONObject && prop instanceof BasedataProp) {
                bill.set(key, referenceId((BasedataProp) prop, (JSONObject) v));
            } else {
                bill.set(key, v);
            }
        }
    }

    private static Object referenceId(BasedataProp prop, JSONObject ref) {
        if (ref.containsKey("id")) {
            return ref.get("id");
        }
        for (String key : new String[]{"number", "name"}) {
            if (ref.containsKey(key)) {
                DynamicObject[] found = BusinessDataServiceHelper.load(prop.getBaseEntityId(), "id",
                        new QFilter[]{new QFilter(key, "=", ref.get(key))});
                return found.length == 0 ? null : found[0].getPkValue();
            }
        }
        return null;
    }
}
