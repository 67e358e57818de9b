/*
 * Runs the usability checks of an archive inspection on one business bill and collects any
 * failures as an array of InspectResult objects. doInspect resolves the inspection schema as JSON,
 * taking a fallback schema for some invoices when none is given. Only link 1 runs checks: it walks
 * the js3 item map and sends each key to a handler with that item's slice of the schema. Three
 * handlers do work: js3_2 checks that metadata fields hold data, js3_3 checks that invoice source
 * files exist in the file service, and js3_8 checks attachment suffixes against the allowed
 * formats. Each handler returns null when its check passes, so only failures are collected.
 */
package kd.eafc.collect.common.service.inspect.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.constant.InspectCommonConstant;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.common.dto.archive.InspectResult;
import kd.eafc.common.enums.InspectDealOperateEnum;
import kd.eafc.common.util.FileUtils;

/**
 * Usability (js3) inspector; it shares the attachment file service and logger across all instances
 * through static fields.
 */
public class UsabilityInspect extends AbstractFourInspect {

    /**
     * 文件服务
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(UsabilityInspect.class);

    /**
     * Builds a new map on each call, so callers may change it freely; doInspect iterates it and
     * the handlers read their item titles from it.
     */
    private static Map<String , String> getJsItems() {
        Map<String , String> jsItems = new HashMap<>(16);
        jsItems.put("js3_1", "信息包中元数据的可读性检测");
        jsItems.put("js3_2", "目标数据库中的元数据可访问性检测");
        jsItems.put( "js3_3", "内容数据格式检测");
        jsItems.put("js3_4", "内容数据的可读性检测");
        jsItems.put("js3_5", "内容数据格式长期可用性检测");
        jsItems.put("js3_6", "软硬件环境合规性检测");
        jsItems.put("js3_7", "保存环境变化情况检测");
        jsItems.put("js3_8", "信息包中包含的内容数据格式合规性检测");
        jsItems.put( "js3_9", "备份数据可恢复性检测");
        return jsItems;
    }

    /**
     * Returns an empty array when the link is not 1 or when every check passes; failed checks
     * appear in HashMap iteration order, not in key order.
     */
    @Override
    public JSONArray doInspect(InspectInfo inspectInfo, DynamicObject baseBill) {
        String inspectSchemaStr = inspectInfo.getInspectSchema();
        LOGGER.info("【可用性检测 baseBill_ID={}， inspectSchemaStr={}】", baseBill.getPkValue(), inspectSchemaStr);
        // With no schema on the inspect info, only invoice bills get a fallback; other bill types
        // go on with an empty schema.
        if (StringUtils.isBlank(inspectSchemaStr)) {
            LOGGER.info("【可用性检测 baseBill_ID={}， inspectSchemaStr为空】", baseBill.getPkValue());
            String name = baseBill.getDynamicObjectType().getName();
            if (StringUtils.equals("eafc_invoice", name)) {
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle(baseBill.getPkValue(), name, "id, invoice_type");
                String invoiceTypeNum = invoice.getDynamicObject("invoice_type").getString("number");
                // Per the log message, these four invoice type numbers mark digital invoices, and
                // only they take the schema from the inspect schema table.
                if (StringUtils.equals("26", invoiceTypeNum) || StringUtils.equals("27", invoiceTypeNum)
                        || StringUtils.equals("28", invoiceTypeNum) || StringUtils.equals("29", invoiceTypeNum)) {
                    LOGGER.info("【可用性检测 baseBill_ID={}， 为数电票】", baseBill.getPkValue());
                    QFilter enableFilter = new QFilter("enable", "=", "1");
                    QFilter[] filters = {enableFilter};
                    // Loads at most one enabled schema row, ordered by priority level ascending,
                    // so the lowest priority value wins.
                    DynamicObject[] schemaObjs = BusinessDataServiceHelper.load("eafc_inspect_schema", "eafc_usable_config_tag", filters, "eafc_priority_level asc", 1);
                    if (null != schemaObjs && schemaObjs.length > 0) {
                        inspectSchemaStr = schemaObjs[0].getString("eafc_usable_config_tag");
                        LOGGER.info("【可用性检测 baseBill_ID={}， 再次查询检测表inspectSchemaStr={}】", baseBill.getPkValue(), inspectSchemaStr);
                    }
                }
            }
        }
        // Stays an empty JSONObject when no schema text was found, so later isEmpty checks hold
        // instead of failing on null.
        JSONObject inspectSchema = new JSONObject();
        if (!StringUtils.isEmpty(inspectSchemaStr)) {
            inspectSchema = JSON.parseObject(inspectSchemaStr);
        }
        LOGGER.info("【可用性检测 baseBill_ID={}， inspectSchema={}】", baseBill.getPkValue(), inspectSchema.toString());
        //数据来源
        String dataSource = inspectInfo.getDataSource();
        Integer inspectLink = inspectInfo.getInspectLink();
        LOGGER.info("【可用性检测 baseBill_ID={}， inspectLink={}】", baseBill.getPkValue(), inspectLink);
        //检测结果
        JSONArray inspectResultArray = new JSONArray();
        Map<String , String> inspectLinkItems = new HashMap<>(16);
        // Any inspectLink value other than 1 runs no checks.
        switch (inspectLink) {
            case 1:
                inspectLinkItems = getJsItems();
                for (Map.Entry entry: inspectLinkItems.entrySet()) {
                        if (entry == null) {
                            continue;
                        }
                    String itemKey = (String) entry.getKey();
                    JSONObject schemaDetail = new JSONObject();
                    // getJSONObject returns null when the schema has no entry for this key, so
                    // each handler must accept a null schemaDetail.
                    if (inspectSchema != null && !inspectSchema.isEmpty()) {
                        schemaDetail = inspectSchema.getJSONObject(itemKey);
                    }
                    InspectResult inspectResult = null;
                    if ("js3_1".equals(itemKey)) {
                    } else if ("js3_2".equals(itemKey)) {
                        inspectResult = inspectJs32(schemaDetail, baseBill, inspectInfo);
                    } else if ("js3_3".equals(itemKey)){
                        LOGGER.info("【js3_3检测 schemaDetail={}, baseBill_ID={}】", String.valueOf(schemaDetail), baseBill.getPkValue());
                        inspectResult = inspectJs33(schemaDetail, baseBill, inspectInfo);
                    }else if ("js3_4".equals(itemKey)){
                    }else if ("js3_5".equals(itemKey)){
                    }else if ("js3_6".equals(itemKey)){
                    }else if ("js3_7".equals(itemKey)){
                    }else if ("js3_8".equals(itemKey)){
                        inspectResult = inspectJs38(schemaDetail, baseBill, inspectInfo);
                    }else if ("js3_9".equals(itemKey)){
                    }else if ("js3_10".equals(itemKey)){
                    }else if ("js3_11".equals(itemKey)){
                    }
                    // A null result means the check passed or was skipped.
                    if (inspectResult != null) {
                        inspectResultArray.add(inspectResult);
                    }
                }
                break;
            default:
                break;
        }
        return inspectResultArray;
    }

    //目标数据库中的元数据可访问性检测js3_2
    private InspectResult inspectJs32(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        //检测等级
        int level = 1;
        // Without a schema the level stays 1; with a schema that has no eafc_level, getIntValue
        // gives 0.
        if (inspectSchema != null &&!inspectSchema.isEmpty()) {
            level = inspectSchema.getIntValue("eafc_level");
        }
        //判断是否可访问
        boolean access = false;
        //数据来源
        String dataSource = inspectInfo.getDataSource();
        //检测结果记录
        List<JSONObject> details = new ArrayList<>(4);

        // Metadata counts as accessible as soon as one inspect field that exists on this bill type
        // holds a non-empty value; fields the type lacks are skipped rather than read.
        for(Map.Entry<String, String> fieldEntry : InspectCommonConstant.getInspectField().entrySet()){
            String key = fieldEntry.getKey();
            if (!baseBill.getDataEntityType().getProperties().containsKey(key)) {
                continue;
            }
            Object dbData = baseBill.get(key);
            if (!ObjectUtils.isEmpty(dbData)) {
                access = true;
                break;
            }
        }
        // Passing returns null, so no result is recorded for js3_2.
        if (access) {
            return null;
        }

        // Builds the detail text from the data source name, for example "在线接收_元数据不可访问".
        String detail = dataSource.concat("_元数据不可访问");

        //其他处理建议
        JSONObject resultJson = new JSONObject();
        resultJson.put("result", detail);

        // Online receipt gets handling suggestion JS3_2_1, and every other source gets JS3_2_0.
        if ("在线接收".equals(dataSource)) {
            resultJson.put("deal", InspectDealOperateEnum.JS3_2_1);
        }else {
            resultJson.put("deal", InspectDealOperateEnum.JS3_2_0);
        }
        details.add(resultJson);

        // Here access is always false, since the passing path returned earlier.
        return new InspectResult("js3_2", getJsItems().get("js3_2"), level, access, detail, details);

    }
    //内容数据格式检测(数电发票原文件格式检测)
    private InspectResult inspectJs33(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        // Only invoice bills are checked; any other bill type falls through to the final null.
        String name = baseBill.getDynamicObjectType().getName();
        LOGGER.info("【inspectJs33】name={}", name);
        if (StringUtils.equals("eafc_invoice", name)) {
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(baseBill.getPkValue(), name, "id, invoice_type, eafc_source_system");
            LOGGER.info("【inspectJs33】发票id={}, 且发票存在。", baseBill.getPkValue());
            String eafcSourceSystem = invoice.getString("eafc_source_system");
            //手工录入的判定为合规
            if ("手工".equals(eafcSourceSystem)) {
                // Manually entered invoices count as compliant and skip the file check.
                return null;
            }
            String invoiceTypeNum = invoice.getDynamicObject("invoice_type").getString("number");
            LOGGER.info("【inspectJs33】发票id={}, 且发票类型={}", baseBill.getPkValue(), invoiceTypeNum);
            // The source file check applies only to the four digital invoice type numbers,
            // matching the fallback in doInspect.
            if (StringUtils.equals("26", invoiceTypeNum) || StringUtils.equals("27", invoiceTypeNum)
                    || StringUtils.equals("28", invoiceTypeNum) || StringUtils.equals("29", invoiceTypeNum)) {
                    String dataSource = inspectInfo.getDataSource();
                //检测等级
                int level = 1;
                if (inspectSchema != null && !inspectSchema.isEmpty()) {
                    level = inspectSchema.getIntValue("eafc_level");
                }
                //是否可访问
                boolean access = false;

                // A blank result means every configured format has its file, or no format was
                // configured.
                String format = checkInvoiceUrl(inspectSchema, baseBill);
                if(StringUtils.isBlank(format)){
                    return null;
                }else{
                    // Strips the trailing "、" separator: for example, "PDF、XML、" becomes "PDF、XML"
                    // inside the message.
                    String err = String.format("_数电发票缺失%s原文件格式;", format.substring(0, format.length()-1));
                    String detail = dataSource.concat(err);

                    JSONObject resultJson = new JSONObject();
                    resultJson.put("result", detail);
                    resultJson.put("deal", InspectDealOperateEnum.JS3_3_1);

                    List<JSONObject> details = new ArrayList<>(4);
                    details.add(resultJson);

                    return new InspectResult("js3_3", getJsItems().get("js3_3"), level, access, detail, details);
                }
            }
        }

        // Returned for non-invoice bills and for invoice types outside the four numbers.
        return null;
    }

    /**
     * Returns the missing formats, each followed by "、", or an empty string. It reads only
     * eafc_file_format1 as a comma-separated list. A format is missing when its URL field on the
     * bill is blank or the resolved path does not exist in the file service. Only the exact values
     * PDF, OFD and XML are checked, and others are ignored.
     */
    private String checkInvoiceUrl(JSONObject inspectSchema, DynamicObject baseBill) {
        StringBuffer taxFormat = new StringBuffer();
        String fileFormats = inspectSchema == null ? null : (String)inspectSchema.get("eafc_file_format1");
        LOGGER.info("【checkInvoiceUrl】发票id={}, 且fileFormats={}", baseBill.getPkValue(), fileFormats);
        // A null or blank format setting yields an empty string, which the caller treats as
        // passing.
        if (StringUtils.isNotBlank(fileFormats)) {
            String[] formats = fileFormats.split(",");
            for (String format : formats) {
                if(StringUtils.isBlank(format)){
                    continue;
                }
                // Each branch follows the same pattern for its own URL field: a blank URL is
                // reported without calling the file service.
                if ("PDF".equals(format)) {
                    String eafcTaxPdfUrl = baseBill.getString("eafc_tax_pdf_url");
                    if (StringUtils.isBlank(eafcTaxPdfUrl)) {
                        taxFormat.append("PDF、");
                    } else {
                        // The stored URL is resolved to a real path before the existence check.
                        String downloadUrl = FileUtils.getRealPath(eafcTaxPdfUrl);
                        if (!fileService.exists(downloadUrl)) {
                            taxFormat.append("PDF、");
                        }
                    }
                } else if ("OFD".equals(format)) {
                    String eafcTaxOfdUrl = baseBill.getString("eafc_tax_ofd_url");
                    if (StringUtils.isBlank(eafcTaxOfdUrl)) {
                        taxFormat.append("OFD、");
                    } else {
                        String downloadUrl = FileUtils.getRealPath(eafcTaxOfdUrl);
                        if (!fileService.exists(downloadUrl)) {
                            taxFormat.append("OFD、");
                        }
                    }
                } else if ("XML".equals(format)) {
                    String eafcTaxXmlUrl = baseBill.getString("eafc_tax_xml_url");
                    if (StringUtils.isBlank(eafcTaxXmlUrl)) {
                        taxFormat.append("XML、");
                    } else {
                        String downloadUrl = FileUtils.getRealPath(eafcTaxXmlUrl);
                        if (!fileService.exists(downloadUrl)) {
                            taxFormat.append("XML、");
                        }
                    }
                }
            }
        }
        // For example, with formats "PDF,OFD", a blank PDF URL and an existing OFD file, this
        // returns "PDF、".
        return taxFormat.toString();
    }


    /**
     * 信息包中包含的内容数据格式合规性检测js3_8
     * @param inspectSchema -
     * @param baseBill -
     * @param inspectInfo -
     * @return -
     */
    private InspectResult inspectJs38(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        // Skips the check when there is no schema or when eafc_enable is present and false; a
        // missing eafc_enable counts as enabled.
        if (inspectSchema == null || inspectSchema.isEmpty() || !(inspectSchema.get("eafc_enable") == null || inspectSchema.getBoolean("eafc_enable"))) {
            return null;
        }
        //检测等级
        int level = inspectSchema.getIntValue("eafc_level");
        //判断是否可访问
        boolean access = true;

        // 业务类型编码为FP的单据不做此检测
        if ("FP".equals(baseBill.getString("eafc_business.number"))) {
            // The business type number is read through the eafc_business reference on the bill.
            return null;
        }

        String dataSource = inspectInfo.getDataSource();
        //检测结果记录
        List<JSONObject> details = new ArrayList<>(4);
        String reason = "";

        //方案中检测记录信息
        List<String> limitFileSuffix = new ArrayList<>(16);
        // Allowed suffixes are pooled from all four format fields and stored as written in the
        // schema. They are later compared with upper-cased file suffixes, so only entries written
        // in upper case can match.
        String fileFormat1 = inspectSchema.getString("eafc_file_format1");
        getLimitFileSuffix(fileFormat1, limitFileSuffix);
        String fileFormat2 = inspectSchema.getString("eafc_file_format2");
        getLimitFileSuffix(fileFormat2, limitFileSuffix);
        String fileFormat3 = inspectSchema.getString("eafc_file_format3");
        getLimitFileSuffix(fileFormat3, limitFileSuffix);
        String fileFormat4 = inspectSchema.getString("eafc_file_format4");
        getLimitFileSuffix(fileFormat4, limitFileSuffix);

        // The shared template holds only the handling suggestion; each failure clones it before
        // setting its own result text.
        JSONObject resultJson = new JSONObject();
        if ("在线接收".equals(dataSource)){
            resultJson.put("deal", InspectDealOperateEnum.JS3_8_1);
        }else {
            resultJson.put("deal", InspectDealOperateEnum.JS3_8_0);
        }
        DynamicObjectCollection fileObjs = baseBill.getDynamicObjectCollection("eafc_entryfile");
        // With attachments present but no formats configured, the check fails at once with a
        // single detail.
        if (limitFileSuffix.size() == 0 && (fileObjs != null && !fileObjs.isEmpty())){
            //未配置文件格式文件对象中不为空
            String detail = dataSource.concat("_存在不符合的文件格式：未配置文件格式");
            //其他处理建议
            resultJson.put("result", detail);
            details.add(resultJson);

            reason = reason.concat(detail).concat(";");
            access = false;
            return new InspectResult("js3_8", getJsItems().get("js3_8"), level, access, reason, details);
        }else if(limitFileSuffix.size() == 0){
            //方案中没配置文件格式，代表不需要检测
            return null;
        }else{//方案中配置了文件格式
            // The loop stops at the first non-conforming file, so at most one detail is recorded
            // and reason holds one entry.
            if(fileObjs != null && !fileObjs.isEmpty()){
                String fileSuffix;
                for (DynamicObject fileObj: fileObjs) {
                    String fileName = fileObj.getString("eafc_filename");
                    if(StringUtils.isEmpty(fileName)){
                        String detail = dataSource.concat("_存在不符合的文件格式:文件名为空");
                        //其他处理建议
                        JSONObject newJsonResult = resultJson.clone();
                        newJsonResult.put("result", detail);
                        details.add(newJsonResult);

                        reason = reason.concat(detail).concat(";");
                        access = false;
                        break;
                    }else{
                        // Catches names ending in a dot, for example "a.": length 2 <= 1 + 1,
                        // which gives an empty suffix in the message.
                        if(fileName.length() <= fileName.lastIndexOf(".") + 1){
                            String detail = dataSource.concat("_存在不符合的文件格式:").concat(fileName.substring(fileName.lastIndexOf(".") + 1));
                            //其他处理建议
                            JSONObject newJsonResult = resultJson.clone();
                            newJsonResult.put("result", detail);
                            details.add(newJsonResult);

                            reason = reason.concat(detail).concat(";");
                            access = false;
                            break;
                        }else{
                            // A name with no dot has lastIndexOf of -1, so the whole name
                            // upper-cased is used as the suffix; "readme" becomes "README".
                            fileSuffix = fileName.substring(fileName.lastIndexOf(".") + 1).toUpperCase();
                            // For example, with formats "PDF,OFD", the file "scan.jpg" yields JPG,
                            // which is not in the list, so the check fails.
                            if(!limitFileSuffix.contains(fileSuffix)){
                                String detail = dataSource.concat("_存在不符合的文件格式:").concat(fileSuffix);
                                //其他处理建议
                                JSONObject newJsonResult = resultJson.clone();
                                newJsonResult.put("result", detail);
                                details.add(newJsonResult);

                                reason = reason.concat(detail).concat(";");
                                access = false;
                                break;
                            }
                        }
                    }
                }
            }else{
                // When formats are configured, having no attachments counts as a failure.
                String detail = dataSource.concat("_存在不符合的文件格式:文件为空");
                //其他处理建议
                JSONObject newJsonResult = resultJson.clone();
                newJsonResult.put("result", detail);
                details.add(newJsonResult);

                reason = reason.concat(detail).concat(";");
                access = false;
            }
        }

        // access stays true only when every attachment passed.
        if(access){
            return null;
        }else{
            return new InspectResult("js3_8", getJsItems().get("js3_8"), level, access, reason, details);
        }
    }

    //检测方案中的文件格式限制
    private void getLimitFileSuffix(String fileFormat1, List<String> limitFileSuffix) {
        // Appends each comma-separated entry to the list as it is, without trimming, and leaves
        // the list unchanged when the value is null or empty.
        if (StringUtils.isNotEmpty(fileFormat1)) {
            String[] fileFormat1Str = fileFormat1.split(",");
            if (fileFormat1Str.length > 0 ){
                limitFileSuffix.addAll(Arrays.asList(fileFormat1Str));
            }
        }
    }

}
