/*
 * Loads one invoice or bank receipt record by id and flattens its top-level fields into a JSON
 * object keyed by property name. Both public methods only supply a fixed entity name to toJson.
 */
package kd.eafc.common.service;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 查询识别结果（发票、银行回单），以 JSON 返回：字段名为键，基础资料取主键，日期为 yyyy-MM-dd 文本
 */
public class RecognitionQueryService {

    public JSONObject queryInvoiceById(Long id) {
        return toJson(id, "eafc_invoice");
    }

    public JSONObject queryBankReceiptIdById(Long id) {
        return toJson(id, "eafc_bank_receipt");
    }

    private JSONObject toJson(Long id, String entity) {
        // A null or 0 id, or an id with no stored record, gives null rather than an empty object.
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
        if (obj == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            // Entry rows and collection values are left out, so only single-valued fields appear
            // in the result.
            if (property instanceof EntryProp) {
                continue;
            }
            Object value = obj.get(property.getName());
            // A reference field is replaced by its primary key.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                continue;
            } else if (value instanceof Date && property instanceof DateProp) {
                // 日期按识别结果的格式给出（yyyy-MM-dd）
                value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            } else if (value instanceof Date) {
                // Dates on properties that are not DateProp are put in as new Date objects;
                // DateProp dates have already become text above.
                value = new Date(((Date) value).getTime());
            }
            json.put(property.getName(), value);
        }
        return json;
    }
}
