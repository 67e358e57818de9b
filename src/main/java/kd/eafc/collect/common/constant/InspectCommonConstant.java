/*
 * Defines three inspection-level codes and builds the map of fields that may carry inspection
 * items, keyed by the same field keys EafcVoucher uses.
 */
package kd.eafc.collect.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: InspectCommonConstant
 * @Description: 检查项常量
 */
public class InspectCommonConstant {
    /**
     * 检查级别-严重
     */
    public static final String INSPECT_LEVEL_STRICT="1";
    /**
     * 检查级别-一般
     */
    public static final String INSPECT_LEVEL_SERIOUS="2";
    /**
     * 检查级别-轻微
     */
    public static final String INSPECT_LEVEL_MILD="3";

    /**
     * 所有可以设置检查项的字段
     */
    public static Map<String,String> getInspectField(){
        // A new map is built on each call, so a caller can change it without affecting other
        // callers; its four keys match EafcVoucher's file-code, title, period and file-count keys.
        Map<String,String> inspectField=new HashMap<String,String>(4);
        inspectField.put("eafc_file_code","文件编号");
        inspectField.put("eafc_file_sign","文件题名");
        inspectField.put("eafc_period","年度");
        inspectField.put("eafc_filecount","附件数");
        return inspectField;
    }

}
