/*
 * Runs the trust-source checks of an archive inspection. doInspect parses the JSON inspection
 * schema held by InspectInfo, walks the item map from getJsItems, and passes each item's own
 * schema block together with the bill to the matching check method. Only the js1_2 length, js1_3
 * type and js1_4 value-range checks produce results. Each of them returns null when its item is
 * disabled or everything passes; otherwise it returns an InspectResult with a semicolon-joined
 * reason and one detail JSON per failure. Each detail's deal operation depends on whether the data
 * source equals 在线接收.
 */
package kd.eafc.collect.common.service.inspect.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.eafc.collect.common.constant.InspectCommonConstant;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.common.dto.archive.InspectResult;
import kd.eafc.common.enums.InspectDealOperateEnum;

/**
 * <p>
 * 可信性来源检测
 * </p>
 *
 */
public class TrustInspect extends AbstractFourInspect {

    /**
     * Builds a new map on every call from item code to display label. doInspect iterates its keys,
     * and each check reads its label from it as the InspectResult title. Because it is a HashMap,
     * doInspect visits the items in no fixed order, so results are not sorted by code.
     */
    private static Map<String, String> getJsItems() {
        Map<String, String> jsItems = new HashMap<>(16);
        jsItems.put("js1_1", "固化信息有效性检测");
        jsItems.put("js1_2", "元数据项数据长度检测");
        jsItems.put("js1_3", "元数据项数据、格式类型检测");
        jsItems.put("js1_4", "设定值域的元数据项值域符合度检测");
        jsItems.put("js1_5", "元数据项数据值的合理性检测");
        jsItems.put("js1_6", "固化信息有效性检测");
        jsItems.put("js1_7", "档号规范性检测");
        jsItems.put("js1_8", "元数据项数据重复性检测");
        jsItems.put("js1_9", "元数据项（全宗号、目录号、分类号）与档案馆要求的一致性检测");
        jsItems.put("js1_10", "内容数据的电子属性一致性检测");
        jsItems.put("js1_11", "元数据是否关联内容检测");
        jsItems.put("js1_12", "说明文件和目录文件规范性检测");
        jsItems.put("js1_13", "息包目录结构规范性检测");
        jsItems.put("js1_14", "信息包一致性检测");
        jsItems.put("js1_15", "电子档案封装包规范性检测");
        jsItems.put("js1_16", "电子档案封装包电子签名有效性检测");
        return jsItems;
    }

    /**
     * Returns an empty array when the schema string is empty, when it parses to null, or when the
     * inspect link is anything other than 1. For link 1 it returns only the non-null check
     * results.
     */
    @Override
    public JSONArray doInspect(InspectInfo inspectInfo, DynamicObject baseBill) {
        String inspectSchemaStr = inspectInfo.getInspectSchema();
        JSONArray inspectArray = new JSONArray();
        if (StringUtils.isEmpty(inspectSchemaStr)) {
            return inspectArray;
        }
        // The parsed schema is keyed by item code, and each value is that item's settings object,
        // such as eafc_enable, eafc_level and per-field limits.
        JSONObject inspectSchema = JSON.parseObject(inspectSchemaStr);
        if (inspectSchema == null) {
            return inspectArray;
        }
        Integer inspectLink = inspectInfo.getInspectLink();
        Map<String, String> inspectLinkItems = new HashMap<>(16);
        // The link value is unboxed here, and only case 1 has any checks.
        switch (inspectLink) {
            case 1:
                inspectLinkItems = getJsItems();
                String dataSource = inspectInfo.getDataSource();
                JSONArray inspectResultArray = new JSONArray();
                for (Map.Entry<String, String> itemsEntry : inspectLinkItems.entrySet()) {
                    if (itemsEntry == null) {
                        continue;
                    }
                    String itemKey = itemsEntry.getKey();
                    // An item absent from the schema, or whose value is not an object, is skipped.
                    // Keys js1_11 to js1_16 are in the map but have no branch below, so they never
                    // add a result.
                    JSONObject schemaDetail = inspectSchema.getJSONObject(itemKey);
                    if (schemaDetail == null) {
                        continue;
                    }
                    InspectResult inspectResult = null;
                    // js1_1 and js1_5 to js1_10 have no check yet
                    if ("js1_1".equalsIgnoreCase(itemKey)) {
                    } else if ("js1_2".equals(itemKey)) {
                        inspectResult = inspectJs12(schemaDetail, baseBill, inspectInfo);
                    } else if ("js1_3".equals(itemKey)) {
                        inspectResult = inspectJs13(schemaDetail, baseBill, inspectInfo);
                    } else if ("js1_4".equals(itemKey)) {
                        inspectResult = inspectJs14(schemaDetail, baseBill, inspectInfo);
                    } else if ("js1_5".equals(itemKey)) {
                    } else if ("js1_6".equals(itemKey)) {
                    } else if ("js1_7".equals(itemKey)) {
                    } else if ("js1_8".equals(itemKey)) {
                    } else if ("js1_9".equals(itemKey)) {
                    } else if ("js1_10".equals(itemKey)) {
                    }
                    // A null result means the item was disabled or passed, so only failures reach
                    // the returned array.
                    if (inspectResult != null) {
                        inspectResultArray.add(inspectResult);
                    }
                }
                return inspectResultArray;
            default:
                break;
        }
        return inspectArray;
    }

    private InspectResult inspectJs11(DynamicObject baseBill, InspectInfo inspectInfo) {
        baseBill.getString("eafc_file_code");
        baseBill.getString("eafc_file_sign");
        baseBill.getDate("eafc_period");
        baseBill.getInt("eafc_filecount");
        return null;
    }

    /**
     * Checks that each configured field's text length stays within the limit the schema gives
     * under that field's key.
     */
    private InspectResult inspectJs12(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        if (inspectSchema == null || inspectSchema.isEmpty()) {
            return null;
        }
        // A missing eafc_enable counts as enabled. A missing eafc_level reads as 0 through
        // fastjson's getIntValue.
        if (inspectSchema.get("eafc_enable") == null || inspectSchema.getBoolean("eafc_enable")) {
            String dataSource = inspectInfo.getDataSource();
            int level = inspectSchema.getIntValue("eafc_level");
            boolean access = true;
            List<JSONObject> details = new ArrayList<>(4);
            String reason = "";
            // The field map from InspectCommonConstant supplies property keys and their display
            // labels. A field is checked only when both the bill's entity type and the schema
            // contain that key.
            for (Map.Entry<String, String> fieldEntry : InspectCommonConstant.getInspectField().entrySet()) {
                String key = fieldEntry.getKey();
                String value = fieldEntry.getValue();
                if (!baseBill.getDataEntityType().getProperties().containsKey(key)) {
                    continue;
                }
                if (!inspectSchema.containsKey(key)) {
                    continue;
                }
                int limitLength = inspectSchema.getIntValue(key);
                Object dbData = baseBill.get(key);
                String detail = dataSource.concat("_");
                // An empty value fails whatever the limit is, and it is reported before the
                // eafc_period exemption below. Because of this ordering, eafc_period must still be
                // present even though its length is never measured.
                if (ObjectUtils.isEmpty(dbData)) {
                    detail = detail + value + "长度为空，应小于等于" + limitLength;
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("result", detail);
                    if ("在线接收".equals(dataSource)) {
                        resultJson.put("deal", InspectDealOperateEnum.JS1_2_1);
                    } else {
                        resultJson.put("deal", InspectDealOperateEnum.JS1_2_0);
                    }
                    details.add(resultJson);
                    access = false;
                    reason = reason.concat(detail).concat(";");
                    continue;
                }
                if ("eafc_period".equals(key)) {
                    continue;
                }
                // Length is the length of the value's toString(). For example, with a limit of 10
                // and the value ABCDEFGHIJKL, the length is 12 and the detail reads as
                // source_label长度为12，应小于等于10.
                if (dbData.toString().length() > limitLength) {
                    detail = detail + value + "长度为" + dbData.toString().length() + "，应小于等于" + limitLength;
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("result", detail);
                    if ("在线接收".equals(dataSource)) {
                        resultJson.put("deal", InspectDealOperateEnum.JS1_2_1);
                    } else {
                        resultJson.put("deal", InspectDealOperateEnum.JS1_2_0);
                    }
                    details.add(resultJson);
                    reason = reason.concat(detail).concat(";");
                    access = false;
                }
            }
            // Access turns false on the first failure, so a returned result always reports
            // failure.
            if (access) {
                return null;
            }
            return new InspectResult("js1_2", getJsItems().get("js1_2"), level, access, reason, details);
        }
        return null;
    }

    /**
     * Checks that each configured field's value has the Java type its schema code asks for.
     */
    private InspectResult inspectJs13(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        if (inspectSchema == null || inspectSchema.isEmpty()) {
            return null;
        }
        if (inspectSchema.get("eafc_enable") == null || inspectSchema.getBoolean("eafc_enable")) {
            int level = inspectSchema.getIntValue("eafc_level");
            boolean access = true;
            String dataSource = inspectInfo.getDataSource();
            List<JSONObject> details = new ArrayList<>(4);
            String reason = "";
            // In this check the schema key is tested before the entity property, which is the
            // reverse of the js1_2 order; both tests must pass before a field is checked.
            for (Map.Entry<String, String> fieldEntry : InspectCommonConstant.getInspectField().entrySet()) {
                String key = fieldEntry.getKey();
                String value = fieldEntry.getValue();
                if (!inspectSchema.containsKey(key)) {
                    continue;
                }
                if (!baseBill.getDataEntityType().getProperties().containsKey(key)) {
                    continue;
                }
                // Code 1 requires a CharSequence, 2 a Date and 3 a Number. Any other code, or a
                // non-string value, leaves the field unchecked.
                String limitType = inspectSchema.getString(key);
                Object dbData = baseBill.get(key);
                String detail = dataSource.concat("_");
                // The deal operation is set once per field on a template object, and each failure
                // clones it before adding its own result text.
                JSONObject resultJson = new JSONObject();
                if ("在线接收".equals(dataSource)) {
                    resultJson.put("deal", InspectDealOperateEnum.JS1_3_1);
                } else {
                    resultJson.put("deal", InspectDealOperateEnum.JS1_3_0);
                }
                if ("1".equals(limitType)) {
                    // A null value is not an instance of any type, so an empty field fails
                    // whichever type code is configured.
                    if (!(dbData instanceof CharSequence)) {
                        detail = detail + value + "不符合字符格式类型";
                        JSONObject newResultJson = resultJson.clone();
                        newResultJson.put("result", detail);
                        reason = reason.concat(detail).concat(";");
                        details.add(newResultJson);
                        access = false;
                    }
                } else if ("2".equals(limitType)) {
                    if (!(dbData instanceof Date)) {
                        detail = detail + value + "不符合日期格式类型";
                        JSONObject newResultJson = resultJson.clone();
                        newResultJson.put("result", detail);
                        reason = reason.concat(detail).concat(";");
                        details.add(newResultJson);
                        access = false;
                    }
                } else if ("3".equals(limitType)) {
                    if (!(dbData instanceof Number)) {
                        detail = detail + value + "不符合数字格式类型";
                        JSONObject newResultJson = resultJson.clone();
                        newResultJson.put("result", detail);
                        reason = reason.concat(detail).concat(";");
                        details.add(newResultJson);
                        access = false;
                    }
                }
            }
            if (access) {
                return null;
            }
            return new InspectResult("js1_3", getJsItems().get("js1_3"), level, access, reason, details);
        }
        return null;
    }

    /**
     * Checks the page count and attachment sizes against the schema's upper bounds. Bills whose
     * business number is FP are skipped entirely.
     */
    private InspectResult inspectJs14(JSONObject inspectSchema, DynamicObject baseBill, InspectInfo inspectInfo) {
        if (inspectSchema == null || inspectSchema.isEmpty()) {
            return null;
        }
        if (inspectSchema.get("eafc_enable") == null || inspectSchema.getBoolean("eafc_enable")) {
            int level = inspectSchema.getIntValue("eafc_level");
            boolean access = true;
            String fileType = baseBill.getString("eafc_business.number");

            if ("FP".equals(fileType)) {
                return null;
            }
            String dataSource = inspectInfo.getDataSource();
            List<JSONObject> details = new ArrayList<>(2);
            String reason = "";
            JSONObject resultJson = new JSONObject();
            //判断是否配置了eafc_pagesize
            if (inspectSchema.containsKey("eafc_pagesize")) {
                // A missing eafc_pagecount value is read as an int by DynamicObject.getInt rather
                // than being skipped.
                int limitPageNo = inspectSchema.getIntValue("eafc_pagesize");
                int factPageNo = baseBill.getInt("eafc_pagecount");
                if ("在线接收".equals(dataSource)) {
                    resultJson.put("deal", InspectDealOperateEnum.JS1_4_1);
                } else {
                    resultJson.put("deal", InspectDealOperateEnum.JS1_4_0);
                }
                // The bound is exclusive. For example, with eafc_pagesize 100, a count of 99
                // passes and a count of 100 fails with the message 页数值域为100,应小于100.
                if (factPageNo >= limitPageNo) {
                    String detail = dataSource.concat("_页数值域为" + factPageNo + ",应小于" + limitPageNo);
                    reason = reason.concat(detail).concat(";");
                    resultJson.put("result", detail);
                    details.add(resultJson);
                    access = false;
                }
            }
            // The size check runs only when the schema sets eafc_filesize and the bill's entity
            // type has the eafc_entryfile entry collection.
            if (inspectSchema.containsKey("eafc_filesize") &&
                    baseBill.getDataEntityType().getProperties().containsKey("eafc_entryfile")) {
                DynamicObjectCollection fileObjs = baseBill.getDynamicObjectCollection("eafc_entryfile");
                if (fileObjs != null && !fileObjs.isEmpty()) {

                    int limitFileSize = inspectSchema.getIntValue("eafc_filesize");

                    for (DynamicObject fileObj : fileObjs) {
                        BigDecimal fileSize = fileObj.getBigDecimal("eafc_decimalfield");
                        // Sizes are compared as BigDecimal against the integer limit, and the
                        // bound is again exclusive. For example, with a limit of 2048, a file of
                        // 2048.00 fails.
                        int compareResult = fileSize.compareTo(new BigDecimal(limitFileSize));
                        String fileName = fileObj.getString("eafc_filename");
                        if (compareResult >= 0) {
                            access = false;
                            String detail = dataSource.concat("文件【" + fileName + "】大小值域为")
                                    .concat(String.valueOf(fileSize.longValue()))
                                    .concat("，应小于").concat(String.valueOf(limitFileSize));
                            reason = reason.concat(detail).concat(";");    // 只记录第一个超出的文件
                            // The clone copies the template, so it carries a deal value only when
                            // the page check above ran and set one.
                            JSONObject newResult = resultJson.clone();
                            newResult.put("result", detail);
                            details.add(newResult);
                            // Stops at the first oversized file, so at most one size failure is
                            // reported per bill.
                            break;
                        }
                    }
                }
            }
            if (access) {
                return null;
            }
            return new InspectResult("js1_4", getJsItems().get("js1_4"), level, access, reason, details);
        }
        return null;
    }

    /**
     * Returns an InspectResult built by the no-argument constructor, holding whatever defaults
     * that constructor sets.
     */
    private InspectResult inspectJs15() {
        return new InspectResult();
    }

    private InspectResult inspectJs18() {
        return new InspectResult();
    }

}
