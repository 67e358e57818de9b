/*
 * Resolves a business type code to the id of its eafc_business_type record, caching hits in a
 * process-wide synchronized map that both overloads share. The string overload parses its argument
 * and delegates to the integer one.
 */
package kd.eafc.collect.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.StringUtil;

/**
 * 业务类型帮助类
 */
public class EafcBusinessTypeHelper {

    //业务类型id缓存
    private static Map<Integer, Long> businessTypeIdMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * 根据业务类型获取id
     *
     * @param businessType 业务类型
     * @return 业务类型id，查不到时返回0
     */
    public static Long getBusinessTypeId(Integer businessType) {
        // Only found ids are cached; a missing code returns 0 without being cached, so each later
        // call for it queries again.
        Long id = businessTypeIdMap.get(businessType);
        if (id != null) {
            return id;
        }
        DynamicObjectCollection data = QueryServiceHelper.query("eafc_business_type", "id", new QFilter[]{
                new QFilter("eafc_businesstype", QCP.equals, businessType)}, null, 1);
        if (data == null || data.isEmpty()) {
            return 0L;
        } else {
            id = data.get(0).getLong("id");
            businessTypeIdMap.put(businessType, id);
            return id;
        }
    }

    /**
     * 根据业务类型获取id
     *
     * @param businessTypeStr 数字字符串，为空时按业务类型1处理
     * @return 业务类型id，查不到时返回0
     */
    public static Long getBusinessTypeId(String businessTypeStr) {
        // An empty string means code 1; a non-numeric string makes Integer.valueOf throw
        // NumberFormatException.
        Integer businessType = 1;
        if (StringUtil.isNotEmpty(businessTypeStr)) {
            businessType = Integer.valueOf(businessTypeStr);
        }
        return getBusinessTypeId(businessType);
    }

}
