/*
 * Customizes the batch Excel import of vouchers. Before the framework save, each imported row gets
 * derived archive fields, one combined accounting-dimension string per entry row, and fixed
 * category and business ids. After a successful save, the saved records are inspected. For the new
 * import type the entry rows are saved with the header. For any other type they are removed from
 * each row and held in tmpEntryEntityList in row order; for override and overridenew they are then
 * written back onto the loaded vouchers, replacing the old entries. currentImportType and the
 * cache are instance state shared by fillDefaultFields and the after-save steps of one save call,
 * and the cache is emptied when that call ends.
 */
package kd.eafc.collect.formplugin.pre.excel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * excel导入自定义插件
 * 自定义处理追加或重新导入的分录数据
 */
public class VoucherImportPlugin extends BatchImportPlugin {

    /**
     * 导入类型
     */
    private static final String IMPORT_TYPE_NEW = "new";
    /**
     * Values of the importtype option. Any value other than IMPORT_TYPE_NEW makes
     * fillDefaultFields hold the entries back, but the after-save step writes them back only for
     * these two values.
     */
    private static final String IMPORT_TYPE_OVERRIDE = "override";
    private static final String IMPORT_TYPE_OVERRIDENEW = "overridenew";

    /**
     * Holds one entry array per imported row, in rowDataList order, and is filled only when the
     * import type is not new. customUpdateEntryEntity pairs index i here with the i-th saved
     * voucher, so the order must be kept. A null element stands for a row without entries.
     */
    private final List<JSONArray> tmpEntryEntityList = new ArrayList<>();

    /**
     * 当前导入类型
     */
    private String currentImportType;

    /**
     * 核算维度
     */
    private static final String[] ACCOUNTING_DIMENSION_FILED_ARRAY = new String[]{
            "eafc_account_dimensions", "eafc_account_dimensions1", "eafc_account_dimensions2", "eafc_account_dimensions3",
            "eafc_account_dimensions4", "eafc_account_dimensions5", "eafc_account_dimensions6", "eafc_account_dimensions7",
            "eafc_account_dimensions8", "eafc_account_dimensions9", "eafc_account_dimensions10",
    };
    /**
     * 核算维度[数据]
     */
    private static final String[] ACCOUNTING_DIMENSION_TAG_FILED_ARRAY = new String[]{
            "eafc_account_dimensions_tag", "eafc_account_dimensions1_tag", "eafc_account_dimensions2_tag", "eafc_account_dimensions3_tag",
            "eafc_account_dimensions4_tag", "eafc_account_dimensions5_tag", "eafc_account_dimensions6_tag", "eafc_account_dimensions7_tag",
            "eafc_account_dimensions8_tag", "eafc_account_dimensions9_tag", "eafc_account_dimensions10_tag",
    };

    /**
     * 默认字段
     * @return
     */
    public String getDefaultKeyFields() {
        return "eafc_period,eafc_voucher_type,eafc_vouchernum,eafc_account_date,org,eafc_book_type";
    }

    /**
     * 数据保存业务API
     * @return
     */
    @Override
    public AbstractOperateWebApi getSaveWebApi() {
        return super.getSaveWebApi();
    }

    /**
     * 保存前业务处理，用于扩展处理业务数据的组装
     * @param billdatas
     * @param logger
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
    }

    @Override
    protected void importData() throws Throwable {
        super.importData();
    }

    @Override
    protected ApiResult convertApiResult(OperationResult saveResult) {
        return super.convertApiResult(saveResult);
    }

    /**
     * 保存导入数据
     * 保存前填充默认字段，保存后处理分录数据并巡检
     * @param rowDataList 行数据
     * @param logger 导入日志
     * @return
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowDataList, ImportLogger logger) {
        // Must run before super.save, so the derived fields are already in the rows and, for
        // imports that are not new, the entries are already cached and removed.
        fillDefaultFields(rowDataList);
        ApiResult save = super.save(rowDataList, logger);
        try {
            customAfterSaveOperation(save);
        } finally {
            // Clearing in finally stops this batch's cached entries from being paired with the
            // next batch's vouchers, even when the after-save step throws, for example on a failed
            // entry save.
            tmpEntryEntityList.clear();
        }
        return save;
    }

    /**
     * 数据自定义修改
     * @param rowDataList
     */
    private void fillDefaultFields(List<ImportBillData> rowDataList) {
        // Kept in a field because customAfterSaveOperation reads it after the framework save to
        // choose the entry handling.
        currentImportType = (String) this.ctx.getOption().get("importtype");
        boolean newFlag = IMPORT_TYPE_NEW.equals(currentImportType);
        for (ImportBillData rowData : rowDataList) {
            JSONObject data = rowData.getData();
            // 填充申档编号
            if (!data.containsKey("eafc_file_code")) {
                // File code is the voucher type followed by the voucher number, set only when the
                // row has none. A missing part is appended as the text null by string
                // concatenation.
                data.put("eafc_file_code", data.get("eafc_voucher_type") + "" + data.get("eafc_vouchernum"));
            }
            // 填充申档标识
            if (!data.containsKey("eafc_file_sign")) {
                String period = String.valueOf(data.get("eafc_period"));

                // File sign is the period text up to its last hyphen plus the voucher type, so
                // period text A-B-C with type T gives A-BT. The period text must contain a hyphen,
                // otherwise substring receives -1 and throws.
                data.put("eafc_file_sign", period.substring(0,period.lastIndexOf("-"))+data.get("eafc_voucher_type"));
            }
            // Reads eafc_period as a date for the new-format period, while the file sign above
            // reads the same value as text.
            data.put("eafc_period_new", PeriodUtils.formatPeriodNew(data.getDate("eafc_period")));
            // 来源系统
            data.put("eafc_source_system", "手工");
            // 分录字段处理
            JSONArray entryEntity = data.getJSONArray("eafc_entryentity");
            // 核算维度处理
            fillCombinedField(entryEntity);

            // 基础数据分类
            JSONObject baseDataJson = new JSONObject();
            baseDataJson.put("importprop", "id");
            // get(0) takes the first id found for number PZ, so at least one must exist. The
            // lookup is repeated for every row, as is the business lookup below.
            baseDataJson.put("id", VolumeUtil.getCategoryIdByNumber("PZ").get(0));
            data.put("eafc_basedatafield", baseDataJson);

            // 业务范围
            JSONObject businessJson = new JSONObject();
            businessJson.put("importprop", "id");
            businessJson.put("id", VolumeUtil.getBusinessIdByNumber("PZ").get(0));
            data.put("eafc_business", businessJson);

            // A new import keeps its entries in the row, so the framework save writes them
            // together with the fixed status and check result.
            if (newFlag) {
                // 设置数据状态，结果为“未挂载文件”
                data.put("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_11.getValue());
                data.put("eafc_check_result", "未挂载文件");
            } else {
                // 增加或者覆盖，先不进行保存，缓存分录数据然后在保存后操作里面自行插入
                tmpEntryEntityList.add(entryEntity);
                // Removing the entries stops the framework save from writing them. For override
                // and overridenew they are written afterwards by customUpdateEntryEntity.
                data.remove("eafc_entryentity");
            }
        }
    }

    /**
     * Returns at once on a null array. For each entry row it walks the two 11-key arrays in
     * parallel, where index i pairs a dimension field with its tag field, and appends
     * dimension:tag, for every pair whose two values are both non-empty. For example, pairs (A,x)
     * and (B,y) give A:x,B:y. The first pair's fields are read before this method overwrites them
     * with the result, and the tag field receives the string without the 200-character cut.
     */
    private void fillCombinedField(JSONArray entryEntity) {
        if (entryEntity == null) {
            return;
        }
        for (Object object : entryEntity) {
            JSONObject jsonObject = (JSONObject)object;
            StringBuilder dimensionsStrBuilder = new StringBuilder();
            for (int i = 0; i < ACCOUNTING_DIMENSION_FILED_ARRAY.length; i++) {
                String tmpDimensions = jsonObject.getString(ACCOUNTING_DIMENSION_FILED_ARRAY[i]);
                String tmpDimensionsTag = jsonObject.getString(ACCOUNTING_DIMENSION_TAG_FILED_ARRAY[i]);
                if (StringUtil.isNotEmpty(tmpDimensions) && StringUtil.isNotEmpty(tmpDimensionsTag)) {
                    dimensionsStrBuilder.append(tmpDimensions).append(":").append(tmpDimensionsTag).append(",");
                }
            }
            String dimensions = "";
            // Every appended pair ends with a comma, so a non-empty builder always takes the else
            // path and loses its last comma. An empty builder gives -1 on both sides, also goes to
            // else, and leaves dimensions empty.
            if (dimensionsStrBuilder.lastIndexOf(",") != dimensionsStrBuilder.length() - 1) {
                dimensions = dimensionsStrBuilder.toString();
            } else {
                if (dimensionsStrBuilder.length() > 0) {
                    dimensions = dimensionsStrBuilder.substring(0, dimensionsStrBuilder.length() - 1);
                }
            }
            // 核算维度只允许200长度，截取字符串，避免判断不通过
            jsonObject.put("eafc_account_dimensions", dimensions.substring(0, Math.min(dimensions.length(), 200)));
            // 核算维度[数据]
            jsonObject.put("eafc_account_dimensions_tag", dimensions);
        }
    }

    /**
     * 保存或暂存新数据后操作
     * @param save 保存结果
     */
    private void customAfterSaveOperation(ApiResult save) {
        // getData is read as a list of maps with an id per saved record. The same id array loads
        // both the voucher view and the base bill view below.
        List<Map<String, Object>> data = (List<Map<String, Object>>) save.getData();
        // 根据返回数据获取主键ID集合数组
        Object[] pkArray = data.stream().map(item -> item.get("id")).toArray();
        // 保存成功且有缓存分录数据时，处理分录数据
        if (save.getSuccess() && CollectionUtils.isNotEmpty(tmpEntryEntityList)) {
            // Loads the saved records as full voucher objects so their entry collection can be
            // rebuilt.
            DynamicObject[] vouchers = BusinessDataServiceHelper.load(pkArray, (DynamicObjectType) EntityMetadataCache.getDataEntityType("eafc_voucher"));
            // Both import types take the same path, so existing entries are replaced, not merged.
            if (IMPORT_TYPE_OVERRIDE.equals(currentImportType)) {
                // 覆盖
                customUpdateEntryEntity(vouchers);
            } else if (IMPORT_TYPE_OVERRIDENEW.equals(currentImportType)) {
                // 更新
                customUpdateEntryEntity(vouchers);
            }
        }

        // 新数据单据巡检
        if (save.getSuccess()) {
            // Inspection runs on every successful save, whatever the import type, and only after
            // any entry rewrite has been saved.
            DynamicObject[] baseBills = BusinessDataServiceHelper.load(pkArray, (DynamicObjectType) EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            // 单据巡检
            inspectVouchers(baseBills);
        }
    }

    /**
     * 是否批量保存
     * @return
     */
    @Override
    protected boolean isForceBatch() {
        return super.isForceBatch();
    }

    /**
     * 自定义更新分录数据处理，清空原分录后按缓存数据重建
     * @param vouchers 已保存成功的凭证数组
     */
    private void customUpdateEntryEntity(DynamicObject[] vouchers) {
        // Relies on the loaded vouchers being in the same order as the cached arrays, so index i
        // in both refers to the same imported row.
        for (int i = 0; i < vouchers.length; i++) {
            DynamicObject voucher = vouchers[i];
            // 缓存的分录数据请保持与主数据对应
            JSONArray objects = tmpEntryEntityList.get(i);
            // A row imported without entries keeps its stored entries untouched.
            if (objects == null) {
                continue;
            }
            DynamicObjectCollection entryEntityCollection = voucher.getDynamicObjectCollection("eafc_entryentity");
            // Clearing first makes this a full replacement: stored rows absent from the file are
            // dropped.
            entryEntityCollection.clear();
            for (int j = 0; j < objects.size(); j++) {
                DynamicObject dynamicObject = new DynamicObject(entryEntityCollection.getDynamicObjectType());
                JSONObject jsonObject = objects.getJSONObject(j);
                // Each key of the imported entry is set as the property of the same name, except
                // rowNum.
                jsonObject.forEach((k, v) -> {
                    if (!"rowNum".equals(k)) {
                        dynamicObject.set(k, v);
                    }
                });
                entryEntityCollection.add(dynamicObject);
            }
        }
        // 更新保存数据
        OperationResult entryResult = SaveServiceHelper.saveOperate("eafc_voucher", vouchers, OperateOption.create());
        if (!entryResult.isSuccess()) {
            throw new IllegalStateException("分录保存失败：" + entryResult.getMessage());
        }
    }

    /**
     * 自定义保存和更新分录数据处理
     * @param vouchers 已保存成功的凭证数组
     */
    private void customSaveAndUpdateEntryEntity(DynamicObject[] vouchers) {
        // 自定义处理导入重复数据的插入与修改
        for (int i = 0; i < vouchers.length; i++) {
            DynamicObject voucher = vouchers[i];
            // 缓存的分录数据请保持与主数据对应
            JSONArray objects = tmpEntryEntityList.get(i);
            DynamicObjectCollection entryEntityCollection = voucher.getDynamicObjectCollection("eafc_entryentity");
            // Merges by position: cached entry j overwrites stored row j, entries past the stored
            // count are appended with seq j+1, and stored rows beyond the cached count remain.
            for (int j = 0; j < objects.size(); j++) {
                DynamicObject dynamicObject;
                JSONObject jsonObject = objects.getJSONObject(j);
                if (j < entryEntityCollection.size()) {
                    dynamicObject = entryEntityCollection.get(j);
                } else {
                    dynamicObject = entryEntityCollection.addNew();
                    dynamicObject.set("seq", j + 1);
                }
                for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                    if (!"rowNum".equals(entry.getKey())) {
                        dynamicObject.set(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        // 更新保存数据
        SaveServiceHelper.saveOperate("eafc_voucher", vouchers, OperateOption.create());
    }

    /**
     * 单据巡检
     * @param vouchers
     */
    private void inspectVouchers(DynamicObject[] vouchers) {
        // A null array is ignored and null elements are skipped. Each record is inspected on its
        // own, with null as the second argument.
        if (vouchers == null) {
            return;
        }
        for (DynamicObject voucher : vouchers) {
            if (voucher != null) {
                AbstractFourInspect.startHandleInspect(voucher, null);
            }
        }
    }
}
