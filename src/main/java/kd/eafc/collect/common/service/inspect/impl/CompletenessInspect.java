/*
 * Runs the completeness checks of an inspection on one record and returns the failures as a JSON
 * array. doInspect picks a map of check keys to display names by inspection stage: getJsItems for
 * stage 1 and getJdItems for stage 2. It then looks up each key's settings in the parsed schema
 * JSON and dispatches to the matching check method. Each check returns null when it has nothing to
 * report. Otherwise it returns an InspectResult that holds the key, a name read again from the
 * same map builder, a level, a failed flag, a reason string, and detail JSON objects that each
 * carry a result text and, in most cases, a deal action.
 */
package kd.eafc.collect.common.service.inspect.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.constant.InspectCommonConstant;
import kd.eafc.collect.common.service.MustInputCheckService;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.archive.InspectResult;
import kd.eafc.common.enums.InspectDealOperateEnum;
import kd.eafc.common.service.IVoucherVolumeBoxService;
import kd.eafc.common.service.impl.VoucherVolumeBoxServiceImpl;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 完整性检测
 */
public class CompletenessInspect extends AbstractFourInspect {

    private static final Log LOGGER = LogFactory.getLog(CompletenessInspect.class);

    /**
     * 获取实际检测项名称对象
     *
     *@return java.util.Map<String, String>
     */
    private static Map<String, String> getJsItems(String dataType) {
        Map<String, String> jsItems = new HashMap<>(16);
        // A dataType of exactly "2" yields a one-entry map, so doInspect runs only inspectgdj34
        // for such data. Any other value, including null or empty, yields the eleven js2_* keys,
        // and only js2_3, js2_4, js2_7 and js2_8 have a check in doInspect.
        if(StringUtils.isNotEmpty(dataType)&&dataType.equals("2")){
            jsItems.put("gdj3_4", "归档-件元数据项完整性检测");
            return jsItems;
        }
        jsItems.put("js2_1", "总件数相符性检测");
        jsItems.put("js2_2", "总字节数相符性检测");
        jsItems.put("js2_3", "元数据项完整性检测");
        jsItems.put("js2_4", "元数据必填著录项目检测");
        jsItems.put("js2_5", "过程信息完整性检测");
        jsItems.put("js2_6", "连续性元数据项检测");
        jsItems.put("js2_7", "内容数据完整性检测");
        jsItems.put("js2_8", "附件数据完整性检测");
        jsItems.put("js2_9", "归档范围检测");
        jsItems.put("js2_10", "信息包元数据完整性检测");
        jsItems.put("js2_11", "信息包元数据完整性检测");
        return jsItems;
    }

    /**
     * 获取实际检测项名称对象
     *
     *@return java.util.Map<String, String>
     */
    private static Map<String, String> getJdItems(String inspectIds) {
        Map<String, String> jdItems = new HashMap<>(16);
        // 当检测项包含元数据项完整性检测时，名字不一致，使用特殊名称
        if(StringUtils.isNotEmpty(inspectIds)&&inspectIds.contains("gd3_4")){
            jdItems.put("gd3_4", "元数据项完整性检测");
            return jdItems;
        }
        jdItems.put("gd2_11", "归档信息包完整性不通过");
        return jdItems;
    }

    @Override
    public JSONArray doInspect(InspectInfo inspectInfo, DynamicObject baseBill) {
        //检测项方案
        String inspectSchemaStr = inspectInfo.getInspectSchema();
        // Returned only when the stage is neither 1 nor 2, so the caller gets an empty array.
        JSONArray inspectArray = new JSONArray();
        JSONObject inspectSchema = new JSONObject();
        // A blank schema string leaves an empty object. Every key then gets a null detail, which
        // makes js2_3, js2_4 and gd2_11 skip, while the other checks still run at level 1.
        if (StringUtils.isNotBlank(inspectSchemaStr)) {
            inspectSchema = JSON.parseObject(inspectSchemaStr);
        }
        JSONArray inspectResultArray = new JSONArray();
        //检测环节
        Integer inspectLink = inspectInfo.getInspectLink();
        InspectResult inspectResult;
        Map<String, String> inspectLinkItems = new HashMap<>(16);
        // Stage 1 selects the js/gdj keys by data type and stage 2 selects the gd keys by inspect
        // ids. No other stage value produces any check.
        switch (inspectLink) {
            case 1:
                inspectLinkItems = getJsItems(inspectInfo.getDataType());
                break;
            case 2:
                inspectLinkItems = getJdItems(inspectInfo.getInspectIds());
                break;
            default:
                return inspectArray;
        }
        // The keys come from a HashMap, so the order of results in the returned array is not fixed
        // and callers must not rely on it.
        for(Map.Entry<String, String> itemsEntry : inspectLinkItems.entrySet()) {
            if (itemsEntry == null) {
                continue;
            }
            String itemKey = itemsEntry.getKey();
            JSONObject schemaDetail = new JSONObject();
            if (inspectSchema != null) {
                // fastjson returns null here when the schema has no entry for the key, and each
                // check handles a null schema itself.
                schemaDetail = inspectSchema.getJSONObject(itemKey);
            }
            // Reset on every pass so that a key with no check cannot add the previous key's result
            // a second time.
            inspectResult = null;
            switch (itemKey) {
                case "js2_1":
                    break;
                case "js2_2":
                    break;
                case "js2_3":
                    inspectResult = inspectjs23(schemaDetail, baseBill,inspectInfo);
                    break;
                case "js2_4":
                    inspectResult = inspectjs24(schemaDetail, baseBill,inspectInfo);
                    break;
                case "js2_5":
                    break;
                case "js2_6":
                    break;
                case "js2_7":
                    inspectResult = inspectjs27(schemaDetail, baseBill,inspectInfo);
                    break;
                case "js2_8":
                    inspectResult = inspectjs28(schemaDetail, baseBill,inspectInfo);
                    break;
                case "js2_9":
                    break;
                case "js2_10":
                    break;
                case "js2_11":
                    break;
                case "gd2_11": {
                    inspectResult = inspectgd211(schemaDetail, baseBill, inspectInfo);
                }
                break;
                case "gd3_4": {
                    inspectResult = inspectgd34(schemaDetail, baseBill, inspectInfo);
                }
                break;
                case "gdj3_4": {
                    inspectResult = inspectgdj34(schemaDetail, baseBill, inspectInfo);
                }
                break;
                default:
                    break;
            }
            // Only failures are collected, so an empty array means every selected check passed or
            // was skipped.
            if (inspectResult != null) {
                inspectResultArray.add(inspectResult);
            }
        }
        return inspectResultArray;
    }
    /**
     * <b>功能描述：</b>
     * <p>总件数相符性检测</p>
     *
     * @param inspectSchema 检测方案
     * @param baseObj 基础档
     * @return kd.eafc.common.dto.archive.InspectResult : 检测结果对象
     */
    private InspectResult inspectJs21(JSONObject inspectSchema, DynamicObject baseObj,InspectInfo inspectInfo) {
        return null;
    }

    /**
     * <b>功能描述：</b>
     * <p>元数据项完整性检测</p>
     *
     * @param inspectSchema 检测方案
     * @param baseObj 基础档
     * @return kd.eafc.common.dto.archive.InspectResult : 检测结果对象
     */
    private InspectResult inspectjs23(JSONObject inspectSchema, DynamicObject baseObj,InspectInfo inspectInfo) {
        // The check runs only when the schema has an entry for js2_3. A missing eafc_enable counts
        // as enabled, and only an explicit false turns the check off.
        if (inspectSchema == null || inspectSchema.isEmpty()) {
            return null;
        }
        if (inspectSchema.get("eafc_enable") != null && !inspectSchema.getBoolean("eafc_enable")) {
            return null;
        }
        // getIntValue gives 0 when eafc_level is absent, and that 0 is passed on unchanged.
        int level = inspectSchema.getIntValue("eafc_level");
        boolean access = true;
        String dataSource = inspectInfo.getDataSource();
        List<JSONObject> details = new ArrayList<>(4);
        String reason="";
        // The map goes from field key to display label. Each field that the record's entity type
        // declares must hold a non-empty value.
        Map<String,String> map =InspectCommonConstant.getInspectField();
        for(Map.Entry<String,String> entry:map.entrySet()){
            String key=entry.getKey();
            String value=entry.getValue();
            //判断基础档不包含该元数据项，则略过
            if(!baseObj.getDataEntityType().getProperties().containsKey(key)){
                continue;
            }
            // A record without eafc_business skips every field and logs once per field, so the
            // check passes for it.
            if(baseObj.getDynamicObject("eafc_business")==null){
                LOGGER.info("四性检测获取不到文件的三级门类"+baseObj.get("id"));
                continue;
            }
            // Records whose business number is HD are exempt from the eafc_period field only.
            if("HD".equals(baseObj.getDynamicObject("eafc_business").getString("number"))){
                if("eafc_period".equals(key)){
                    continue;
                }
            }
            Object dbData=baseObj.get(key);

            // The detail text is built as dataSource + "_" + label + "数据缺失个别必填字段_" + label. For a
            // source S and a label L this gives "S_L数据缺失个别必填字段_L". The reason joins each detail
            // followed by ";".
            String detail=dataSource.concat("_"+value);
            //字段值为空则检测失败
            if(ObjectUtils.isEmpty(dbData)){
                JSONObject resultJson = new JSONObject();
                detail=detail.concat("数据缺失个别必填字段_"+value);
                resultJson.put("result", detail);
                // Only the exact online-receipt source value picks the _1 deal action. Every other
                // source, including null, gets the _0 action.
                if("在线接收".equals(dataSource)){
                    resultJson.put("deal", InspectDealOperateEnum.JS2_3_1);
                }else{
                    resultJson.put("deal", InspectDealOperateEnum.JS2_3_0);
                }
                details.add(resultJson);
                access=false;
                reason = reason.concat(detail).concat(";");
            }
        }

        if(access) {
            return null;
        }else {
            // access is false here, and the display name is read again from getJsItems with the
            // same data type.
            return new InspectResult("js2_3", getJsItems(inspectInfo.getDataType()).get("js2_3"), level, access, reason, details);
        }
    }

    /**
     * <b>功能描述：</b>
     * <p>必填著录事项检测</p>
     *
     * @param inspectSchema 检测方案
     * @param baseObj 基础档
     * @return kd.eafc.common.dto.archive.InspectResult : 检测结果对象
     */
    private InspectResult inspectjs24(JSONObject inspectSchema, DynamicObject baseObj,InspectInfo inspectInfo) {
        if (inspectSchema == null || inspectSchema.isEmpty()) {
            return null;
        }
        if (inspectSchema.get("eafc_enable") != null && !inspectSchema.getBoolean("eafc_enable")) {
            return null;
        }
        int level = inspectSchema.getIntValue("eafc_level");
        boolean access = true;
        String dataSource = inspectInfo.getDataSource();
        List<JSONObject> details = new ArrayList<>(4);
        String reason = "";
        Map<String,String> map =InspectCommonConstant.getInspectField();
        for(Map.Entry<String,String> entry:map.entrySet()){
            String key=entry.getKey();
            String value=entry.getValue();
            //检测方案未配置该字段，则略过
            if(!inspectSchema.containsKey(key)){
                continue;
            }
            //判断基础档不包含该元数据项，则略过
            if(!baseObj.getDataEntityType().getProperties().containsKey(key)){
                continue;
            }
            Boolean limitField=inspectSchema.getBoolean(key);

            Object dbData=baseObj.get(key);
            String detail="";
            detail=dataSource.concat("_");
            // Only a flag set explicitly to true makes the field required, so a false or null
            // value skips it.
            if(limitField!=null && limitField){
                //必填字段值为空时，检测失败
                if(ObjectUtils.isEmpty(dbData)){
                    // The detail becomes dataSource + "_" + label + "未著录", and each failure is
                    // appended to the reason with a trailing ";".
                    detail=detail.concat(value).concat("未著录");
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("result", detail);
                    if("在线接收".equals(dataSource)){
                        resultJson.put("deal", InspectDealOperateEnum.JS2_4_1);
                    }else{
                        resultJson.put("deal", InspectDealOperateEnum.JS2_4_0);
                    }
                    details.add(resultJson);
                    access=false;
                    reason = reason.concat(detail).concat(";");
                }
            }
        }
        if(access) {
            return null;
        }else {
            return new InspectResult("js2_4", getJsItems(inspectInfo.getDataType()).get("js2_4"), level, access, reason, details);
        }
    }

    /**
     * <b>功能描述：</b>
     * <p>内容数据完整性检测，特定字段检测</p>
     *
     * @param inspectSchema 检测方案
     * @param baseObj 基础档
     * @return kd.eafc.common.dto.archive.InspectResult : 检测结果对象
     */
    private InspectResult inspectjs27(JSONObject inspectSchema, DynamicObject baseObj,InspectInfo inspectInfo) {
        // Unlike js2_3 and js2_4, this check has no enable switch. It runs whenever js2_7 is
        // selected and uses level 1 when the schema entry is absent.
        int level = 1;
        if (!(inspectSchema == null || inspectSchema.isEmpty())) {
            level = inspectSchema.getIntValue("eafc_level");
        }
        String dataSource = inspectInfo.getDataSource();
        //移除标志项为是，判断移除原因必填
        boolean removeSymbol=baseObj.getBoolean("eafc_remove_symbol");
        //特定必填字段检测
        MustInputCheckService mustInputCheckService=new MustInputCheckService();
        // The record passes only when MustInputCheckService accepts it and it is not flagged for
        // removal. Either condition alone produces a failed result.
        boolean mustInputFlag = mustInputCheckService.checkMustInput(baseObj);
        if(mustInputFlag&&!removeSymbol) {
            return null;
        }
        List<JSONObject> details = new ArrayList<>(4);
        String reason = "";
        // The reason string is set only by the required-field failure. A record that fails only
        // because of its removal flag returns an empty reason, with a single detail.
        if(!mustInputFlag) {
            reason = reason.concat(dataSource).concat("_数据缺失个别必填字段");
            JSONObject resultJson = new JSONObject();
            resultJson.put("result", reason);
            if ("在线接收".equals(dataSource)) {
                resultJson.put("deal", InspectDealOperateEnum.JS2_7_1);
            } else {
                resultJson.put("deal", InspectDealOperateEnum.JS2_7_0);
            }
            details.add(resultJson);
        }

        if(removeSymbol){
            JSONObject resultJson = new JSONObject();
            String removeReason = baseObj.getString("eafc_remove_reason");
            // The removal detail shows the stored removal reason after the prefix, so the user can
            // see why the record was flagged.
            resultJson.put("result", "移除原因_".concat(removeReason));
            if ("在线接收".equals(dataSource)) {
                resultJson.put("deal", InspectDealOperateEnum.JS2_7_3);
            } else {
                resultJson.put("deal", InspectDealOperateEnum.JS2_7_2);
            }
            details.add(resultJson);
        }

        // The result is always a failure here, because the pass case returned earlier.
        return new InspectResult("js2_7", getJsItems(inspectInfo.getDataType()).get("js2_7"), level, false, reason, details);
    }

    /**
     * <b>功能描述：</b>
     * <p>附件数据完整性检测</p>
     *
     * @param inspectSchema 检测方案
     * @param baseObj 基础档
     * @return kd.eafc.common.dto.archive.InspectResult : 检测结果对象
     */
    private InspectResult inspectjs28(JSONObject inspectSchema, DynamicObject baseObj,InspectInfo inspectInfo) {
        int level = 1;
        if (!(inspectSchema == null || inspectSchema.isEmpty())) {
            level = inspectSchema.getIntValue("eafc_level");
        }
        String dataSource = inspectInfo.getDataSource();
        DynamicObject sonObj = null;
        // Reads the business number through the eafc_business reference. This number decides both
        // which entity gets loaded and which of the PZ, DY and FP checks below runs.
        String businessNumber = baseObj.getString("eafc_business.number");
        // Without a business number the check fails straight away with a single detail that has a
        // result text and no deal action.
        if(StringUtils.isEmpty(businessNumber)){
            LOGGER.info("附件数据完整性检测-基础单据的三级门类为空");
            String reason="未找到单据的三级门类，请设置单据的三级门类";
            JSONObject resultJson = new JSONObject();
            resultJson.put("result", reason);
            return new InspectResult("js2_8", getJsItems(inspectInfo.getDataType()).get("js2_8"), level, false, reason, Collections.singletonList(resultJson));
        }
        // Loads the business-specific entity that shares the base record's primary key, with the
        // entity name mapped from the business number.
        sonObj = BusinessDataServiceHelper.loadSingle(baseObj.getPkValue(), EafcCollectConstant.getEntityMapByBusNum(businessNumber));
        // The default reason, dataSource + "__未上传文件;", stays only while no PZ or DY failure has
        // replaced or extended it.
        String reason = dataSource.concat("_").concat("_未上传文件;");
        List<JSONObject> reasonDetails = new ArrayList<>(2);
        // A missing file is reported when the specific entity cannot be loaded, or when a non-FP
        // record has no eafc_entryfile rows. FP records are not judged on entryfile rows.
        if(sonObj == null || (!"FP".equals(businessNumber) && (sonObj.getDynamicObjectCollection("eafc_entryfile") == null || sonObj.getDynamicObjectCollection("eafc_entryfile").isEmpty()))){
            JSONObject resultJson = new JSONObject();
            resultJson.put("result", reason);
            if ("在线接收".equals(dataSource)) {
                resultJson.put("deal", InspectDealOperateEnum.JS2_8_1);
            } else {
                resultJson.put("deal", InspectDealOperateEnum.JS2_8_0);
            }
            reasonDetails.add(resultJson);
        }
        // A single deal constant is chosen by source and reused by the PZ, DY and FP branches.
        // setDealStep writes the step text onto that shared enum instance before each branch adds
        // it to a detail.
        InspectDealOperateEnum deal;
        if ("在线接收".equals(dataSource)) {
            deal = InspectDealOperateEnum.JS2_8_5;
        } else {
            deal = InspectDealOperateEnum.JS2_8_4;
        }
        //如果是凭证类型，则凭证附件检测，其他类型文件附件检测
        if("PZ".equals(businessNumber)){
            BusinessInspect businessInspect = new BusinessInspect();
            String result = businessInspect.doInspectSingle(inspectInfo, baseObj.get("id"));
            if(StringUtil.isNotEmpty(result)){
                String unrelatedVoucher;
                // A blank data source leaves the message without a prefix, so it does not start
                // with "_".
                if (StringUtils.isBlank(dataSource)){
                    unrelatedVoucher = result;
                }else{
                    unrelatedVoucher = dataSource.concat("_").concat(result);
                }
                // If a missing-file detail already exists, the voucher message is appended after a
                // ";". Otherwise it replaces the default reason, which was never reported.
                if (!reasonDetails.isEmpty()) {
                    reason = reason.concat(";").concat(unrelatedVoucher);
                }else{
                    reason = unrelatedVoucher;
                }
                JSONObject resultJson = new JSONObject();
                resultJson.put("result", unrelatedVoucher);
                deal.setDealStep("1.请检查来源系统是否存在该文件或重新采集");
                resultJson.put("deal", deal);
                reasonDetails.add(resultJson);
                LOGGER.info("{}完整性校验失败，{}", baseObj.get("id"), result);
            }
        }
        // Bills of type DY go through the bill-level check, and the data source prefix is always
        // added here, even when it is blank.
        if("DY".equals(businessNumber)){
            BusinessInspect businessInspect = new BusinessInspect();
            String result = businessInspect.doBillSingle(inspectInfo, baseObj.get("id"));
            if(StringUtil.isNotEmpty(result)){
                String unrelatedBill = dataSource.concat("_").concat(result);
                if (!reasonDetails.isEmpty()) {
                    reason = reason.concat(";").concat(unrelatedBill);
                } else {
                    reason = unrelatedBill;
                }
                JSONObject resultJson = new JSONObject();
                resultJson.put("result", unrelatedBill);
                deal.setDealStep("1.请检查来源系统是否存在该文件或重新采集");
                resultJson.put("deal", deal);
                reasonDetails.add(resultJson);
                LOGGER.info("{}完整性校验失败，{}", baseObj.get("id"), result);
            }
        }
        // For invoices the prefix comes from eafc_source_system rather than dataSource: "手工" gives
        // the manual prefix and any other value gives the online one. The reason string is not
        // updated in this branch.
        if("FP".equals(businessNumber)){
            BusinessInspect businessInspect = new BusinessInspect();
            String result = businessInspect.doInvoiceSingle(inspectInfo, baseObj.get("id"));
            if(StringUtil.isNotEmpty(result)){
                JSONObject resultJson = new JSONObject();
                String eafcSourceSystem = baseObj.getString("eafc_source_system");
                if("手工".equals(eafcSourceSystem)){
                    resultJson.put("result", "手工接收_"+ result);
                }else{
                    resultJson.put("result", "在线接收_"+ result);
                }
                deal.setDealStep("1.请检查来源系统是否存在该文件或重新采集");
                resultJson.put("deal", deal);
                reasonDetails.add(resultJson);
                LOGGER.info("{}完整性校验失败，{}", baseObj.get("id"), result);
            }
        }
        // No details means that neither the file check nor the business-specific check found a
        // problem.
        if(reasonDetails.isEmpty()) {
            return null;
        }
        return new InspectResult("js2_8", getJsItems(inspectInfo.getDataType()).get("js2_8"), level, false, reason, reasonDetails);
    }

    /**
     * <b>功能描述：</b>
     * <p>件元数据项完整性检测</p>
     *
     * @param inspectSchema 检测方案
     * @param baseObj 基础档
     * @return kd.eafc.common.dto.archive.InspectResult : 检测结果对象
     */
    private InspectResult inspectgdj34(JSONObject inspectSchema, DynamicObject baseObj, InspectInfo inspectInfo) {
        // Reached only for data type "2". The level defaults to 1, and there is no enable switch.
        int level = 1;
        if (!(inspectSchema == null || inspectSchema.isEmpty())) {
            level = inspectSchema.getIntValue("eafc_level");
        }
        DynamicObject sonObj;
        String businessNumber = baseObj.getString("eafc_business.number");
        // Without a business number the check fails straight away with a single detail that has no
        // deal action.
        if(StringUtils.isEmpty(businessNumber)){
            LOGGER.info("归档件-完整性检测-基础单据的三级门类为空");
            String reason="未找到单据的三级门类，请设置单据的三级门类";
            JSONObject resultJson = new JSONObject();
            resultJson.put("result", reason);
            return new InspectResult("gdj3_4", getJsItems(inspectInfo.getDataType()).get("gdj3_4"), level, false, reason, Collections.singletonList(resultJson));
        }
        // Unlike inspectjs28, the entity name is looked up directly in getEntityMap. A record
        // whose specific entity cannot be loaded returns null, which counts as a pass.
        sonObj = BusinessDataServiceHelper.loadSingle(baseObj.getPkValue(), EafcCollectConstant.getEntityMap().get(businessNumber));
        String reason = "";
        List<JSONObject> reasonDetails = new ArrayList<>(4);
        if(sonObj != null){
            // Only vouchers are checked. Every other business type returns null at the end of this
            // block.
            if("PZ".equals(businessNumber)){
                DynamicObjectCollection fileCollection = sonObj.getDynamicObjectCollection("eafc_entryfile");
                // A null or empty file collection adds a missing-file detail and sets the reason
                // to the missing-file text.
                if(CollectionUtils.isEmpty(fileCollection)){
                    reason="未上传文件；";
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("result", reason);
                    resultJson.put("deal", InspectDealOperateEnum.GDJ3_4_0);
                    reasonDetails.add(resultJson);
                }
                InspectDealOperateEnum deal = InspectDealOperateEnum.GDJ3_4_1;
                //凭证类型做凭证附件检测
                if("PZ".equals(businessNumber)){
                    // This overload takes only the record id, while inspectjs28 passes inspectInfo
                    // as well.
                    String result = new BusinessInspect().doInspectSingle(baseObj.get("id"));
                    if(StringUtil.isNotEmpty(result)){
                        // A voucher message is appended to the missing-file reason, or becomes the
                        // reason when no file problem was found.
                        if (!reasonDetails.isEmpty()) {
                            reason = reason.concat(result);
                        }else{
                            reason = result;
                        }
                        JSONObject resultJson = new JSONObject();
                        resultJson.put("result", result);
                        resultJson.put("deal", deal);
                        reasonDetails.add(resultJson);
                        LOGGER.info("{}凭证完整性校验完成，{}", baseObj.get("id"), result);
                    }
                }
                if(reasonDetails.isEmpty()) {
                    return null;
                }
                return new InspectResult("gdj3_4", getJsItems(inspectInfo.getDataType()).get("gdj3_4"), level, false, reason, reasonDetails);
            }
            return null;
        }
        return null;
    }

    /**
     * <b>功能描述：</b>
     * <p>案卷断号校验</p>
     *
     * @param inspectSchema 检测方案
     * @param volumeObj 基础档
     * @return kd.eafc.common.dto.archive.InspectResult : 检测结果对象
     */
    private InspectResult inspectgd211(JSONObject inspectSchema, DynamicObject volumeObj,InspectInfo inspectInfo) {
        // Like js2_3, this check runs only with a schema entry, and only an explicit eafc_enable
        // of false turns it off.
        if (inspectSchema == null || inspectSchema.isEmpty()) {
            return null;
        }
        if (inspectSchema.get("eafc_enable") != null && !inspectSchema.getBoolean("eafc_enable")) {
            return null;
        }
        int level = inspectSchema.getIntValue("eafc_level");
        // An absent or zero level becomes 2, so a gap-number failure defaults to level 2 rather
        // than to 0 or 1.
        if(level==0){
            level=2;
        }
        //只处理凭证
        if(!"PZ".equals(volumeObj.getString("eafc_eafc_basedatafield.number"))){
            return null;
        }
        IVoucherVolumeBoxService voucherVolumeBoxServiceImpl = new VoucherVolumeBoxServiceImpl();
        // The volume is wrapped in a one-element array. Only the errStr field of the returned JSON
        // is used.
        JSONObject checkResult = voucherVolumeBoxServiceImpl.checkBrokenNumber(new DynamicObject[]{volumeObj},null);

        if(checkResult!=null && !checkResult.isEmpty()){
            String errContent = checkResult.getString("errStr");
            // An empty errStr, a null result or an empty result all mean that no number gap was
            // found.
            if(StringUtils.isEmpty(errContent)){
                return null;
            }
            JSONObject resultJson = new JSONObject();
            resultJson.put("result", errContent);
            resultJson.put("deal", InspectDealOperateEnum.GD2_11_0);
            // The reason is left empty, and the error text is carried only in the single detail.
            return new InspectResult("gd2_11",getJdItems(inspectInfo.getInspectIds()).get("gd2_11"), level, false, "", Collections.singletonList(resultJson));
        }
        return null;
    }

    /**
     * <b>功能描述：</b>
     * <p>案卷下关联文件信息校验</p>
     *
     * @param inspectSchema 检测方案
     * @param volumeObj 基础档
     * @return kd.eafc.common.dto.archive.InspectResult : 检测结果对象
     */
    private InspectResult inspectgd34(JSONObject inspectSchema, DynamicObject volumeObj,InspectInfo inspectInfo) {
        // The level defaults to 1, and there is no enable switch, so the check runs whenever gd3_4
        // is selected.
        int level = 1;
        if (!(inspectSchema == null || inspectSchema.isEmpty())) {
            level = inspectSchema.getIntValue("eafc_level");
        }
        //只处理凭证
        if(!"PZ".equals(volumeObj.getString("eafc_eafc_basedatafield.number"))){
            return null;
        }
        // Loads every base bill whose eafc_volume_relationid equals this volume's primary key,
        // with all fields selected.
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill",
                EafcUtil.getAllFieldSql("eafc_base_bill", new String[0]),
                new QFilter("eafc_volume_relationid", "=", volumeObj.getPkValue()).toArray());
        if(baseBills==null||baseBills.length==0){
            return null;
        }
        JSONObject param = new JSONObject();
        //归档
        param.put("dataType","2");
        int failNum =0;
        for(DynamicObject baseBill:baseBills){
            //执行检测
            JSONObject result = AbstractFourInspect.startHandleInspect(baseBill, param);
            String inspectResult = result.getString("inspectResult");
            if(inspectResult!=null && !"检测通过".equals(inspectResult)){
                LOGGER.info("案卷下的文件检测不通过，案卷={}，文件={}, 批次号={}",volumeObj.getLong("id"), baseBill.getLong("id"), result.getString("batchNo"));
                failNum++;
            }
        }
        // A volume with no linked bills returned earlier. Here, zero failures also passes.
        if(failNum==0){
            return null;
        }
        JSONObject resultJson = new JSONObject();
        // The count goes into the message, so three failing bills give "存在3份凭证关联异常".
        resultJson.put("result", String.format("存在%s份凭证关联异常", failNum));
        resultJson.put("deal", InspectDealOperateEnum.GD3_4_0);
        return new InspectResult("gd3_4", getJdItems(inspectInfo.getInspectIds()).get("gd3_4"), level, false, "", Collections.singletonList(resultJson));
    }
}
