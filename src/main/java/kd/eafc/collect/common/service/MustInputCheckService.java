/*
 * Decides whether a collected record has all of its required fields filled, returning false at the
 * first gap or at any failed lookup. checkMustInput dispatches on the record's business number: FP
 * returns true at once, and other numbers load a sub-record keyed by the same primary key and test
 * the field list configured for that number. checkInvoice takes a separate path for invoices. It
 * merges the main invoice row and the type-specific detail row into one JSON object, then tests
 * the required fields listed for the invoice type.
 */
package kd.eafc.collect.common.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.util.ConvertFieldUtil;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.enums.InputInvoiceTypeEnum;

public class MustInputCheckService {

    private static final Log LOGGER = LogFactory.getLog(MustInputCheckService.class);

    /**
     *
     * @description 校验必填项
     */
    public boolean checkMustInput(DynamicObject baseBillObj) {
        // The business number is read through the eafc_business reference; a blank value cannot
        // select a rule set, so the check fails.
        String businessNumber = baseBillObj.getString("eafc_business.number");

        if (StringUtils.isEmpty(businessNumber)) {
            LOGGER.info("必填项校验服务-基础单据的三级门类为空");
            return false;
        }

        // FP records pass here without any field test; the invoice field checks are done by
        // checkInvoice.
        if ("FP".equals(businessNumber)) {
            // 发票逻辑
            return true;
        } else {
            return checkCommonMustInput(baseBillObj, businessNumber);
        }
    }

    /**
     *
     * @description 进项发票校验业务
     */
    public boolean checkInvoice(DynamicObject baseBillObj) {

        if (baseBillObj == null || baseBillObj.getPkValue() == null) {
            return false;
        }

        // The main invoice row shares the base record's primary key and is loaded from the entity
        // mapped to FP.
        DynamicObject mainInvoiceObj = BusinessDataServiceHelper.loadSingle(baseBillObj.getPkValue(),
                EafcCollectConstant.getEntityMapByBusNum("FP"));
        if (mainInvoiceObj == null) {
            return false;
        }

        String serialNo = mainInvoiceObj.getString("serial_no");
        // serial_no links the main invoice to its detail row, so without it the detail lookup
        // cannot run.
        if (StringUtils.isEmpty(serialNo)) {
            return false;
        }

        // 开始查询发票分表数据
        Long invoiceType = mainInvoiceObj.getLong("invoice_type.id");
        InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getByCode(invoiceType);
        if (inputInvoiceTypeEnum == null) {
            LOGGER.info("必填项校验服务-找不到发票类型：" + invoiceType);
            return false;
        }
        // The invoice type id picks an enum entry whose entity class gives the name of the detail
        // table queried next.
        String sonEntityName = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntityClazz());
        QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
        // Only the id is queried first and the full detail row is loaded afterwards; if no row
        // matches, sonEntity stays null and only main fields are checked.
        DynamicObject sonIdEntity = QueryServiceHelper.queryOne(sonEntityName, "id", serialNoFilter.toArray());
        DynamicObject sonEntity = null;
        if (sonIdEntity != null && sonIdEntity.get("id") != null) {
            sonEntity = BusinessDataServiceHelper.loadSingle(sonIdEntity.get("id"), sonEntityName);
        }
        /**
         * 走到这里可以开始封装json字符串
         */
        JSONObject allFieldJson = new JSONObject();
        DataEntityPropertyCollection mainProperties = mainInvoiceObj.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : mainProperties) {
            // 主表字段
            allFieldJson.put(prop.getName(), mainInvoiceObj.get(prop));
        }
        // Detail properties are written after main ones, so a detail field with the same name
        // replaces the main value.
        if (sonEntity != null){
            DataEntityPropertyCollection sonProperties = sonEntity.getDynamicObjectType().getProperties();
            for (IDataEntityProperty prop : sonProperties) {
                // 分表字段
                allFieldJson.put(prop.getName(), sonEntity.get(prop));
            }
        }
        // invoice_type is overwritten last with the numeric id, which checkInvoiceMustInput uses
        // to pick the field list.
        allFieldJson.put("invoice_type", invoiceType);
        return checkInvoiceMustInput(allFieldJson);
    }

    /**
     * Looks up the required field list for the invoice type and fails when the list is absent or
     * empty. A value fails only if it is null or exactly the empty string, so a whitespace string
     * or a zero number counts as filled.
     */
    private boolean checkInvoiceMustInput(JSONObject invoiceJson) {
        Long invoiceType = invoiceJson.getLong("invoice_type");
        Map<Long, List<String>> mustFieldMap = InvoiceCollectField.getAllMustField();

        if (invoiceType == 0L) {
            return false;
        }

        List<String> mustFields = mustFieldMap.get(invoiceType);
        if (mustFields == null || mustFields.isEmpty()) {
            return false;
        }

        for (String mustField: mustFields){
            Object mustFieldValue = invoiceJson.get(mustField);
            if (mustFieldValue == null || "".equals(mustFieldValue)) {
                return false;
            }
        }

        return true;
    }

    /**
     *
     * @description 校验通用必填项
     */
    private boolean checkCommonMustInput(DynamicObject baseBillObj, String businessType) {

        if (baseBillObj == null || baseBillObj.getPkValue() == null || StringUtils.isEmpty(businessType)) {
            return  false;
        }

        // The business number must map to an entity name; the same mapping is then used to load
        // the sub-record by the base record's primary key.
        if (StringUtils.isEmpty(EafcCollectConstant.getEntityMapByBusNum(businessType))) {
            return false;
        }

        DynamicObject sonObj = BusinessDataServiceHelper.loadSingle(baseBillObj.getPkValue(), EafcCollectConstant.getEntityMapByBusNum(businessType));
        if (sonObj == null) {
            return false;
        }


        // An absent or empty required-field list counts as a failure, not as nothing to check.
        List<String> mustInputFields = EafcCollectConstant.getMustInputFieldMapByBusNum(businessType);

        if (mustInputFields == null || mustInputFields.isEmpty()) {
            return false;
        }

        for (String mustInputField : mustInputFields) {
            // Blank field names in the configured list are skipped instead of failing the record.
            if (StringUtils.isEmpty(mustInputField)) {
                continue;
            }
            Object value = sonObj.get(mustInputField);
            if (value == null) {
                return false;
            }
            // Besides null, any value that ObjectUtils reports as empty also fails the check.
            if (ObjectUtils.isEmpty(value)) {
                return false;
            }
        }
        return true;
    }
}
