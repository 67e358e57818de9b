/*
 * Base data control hooks for eafc_autovolume_scheme records. Only assignCheckWithDetail has its
 * own logic; the other methods return null or delegate to the interface defaults. That method
 * loads the schemes being assigned and marks each scheme missing its org, book type or business
 * type as not assignable to every requested org. It then groups the remaining schemes by org, book
 * type and business type ids and calls AutoVolumeHelper.getSchemes once per group.
 */
package kd.eafc.collect.formplugin.control;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.eafc.common.helper.AutoVolumeHelper;

public class AutoVolumeSchemeControlPlugin implements IBaseDataCtrlPlugin {

    @Override
    public QFilter getExtendOrgQFilter() {
        return null;
    }

    @Override
    public Boolean chectDuplicate(String s, Long aLong, List<Long> list) {
        return null;
    }


    @Override
    public boolean handleModify(DynamicObject dataInfo) {
        return IBaseDataCtrlPlugin.super.handleModify(dataInfo);
    }

    @Override
    public List<Long[]> unAssignCheck(List<Long[]> unAssignDatas) {
        return IBaseDataCtrlPlugin.super.unAssignCheck(unAssignDatas);
    }

    @Override
    public Map<Long, Map<Long, String>> assignCheckWithDetail(List<Long> dataIds, List<Long> orgIds) {
        // The result maps a scheme id to a map of org id to error message; a scheme that is absent
        // from the result gets no error from this check.
        Map<Long, Map<Long, String>> retMap = new HashMap<>();
        // 获取自动归集方案
        DynamicObject[] autoSchemeObjs = BusinessDataServiceHelper.load("eafc_autovolume_scheme",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,createorg,org,useorg,ctrlstrategy," +
                        "eafc_business_type,eafc_is_pack_box_vol,eafc_book_type,eafc_is_auto_pack_vol",
                new QFilter("id", QCP.in, dataIds).toArray());
        // 按数据控制策略分组
        Map<String, List<DynamicObject>> autoSchemeGroup = Arrays.stream(autoSchemeObjs).collect(Collectors.groupingBy(item -> item.getString("ctrlstrategy")));
        // 获取归集方案
        Map<Long, DynamicObject> detailScheme = Arrays.stream(autoSchemeObjs).collect(Collectors.toMap(item -> item.getLong("id"), dy -> dy));
        // 对于必填字段未填写的方案走检查不给分配
        Arrays.stream(autoSchemeObjs).filter(item -> item.getDynamicObject("org") == null
                || item.getDynamicObject("eafc_book_type") == null
                || item.getDynamicObject("eafc_business_type") == null).forEach(item -> {
            // An incomplete scheme gets the same message for each requested org; Collectors.toMap
            // throws IllegalStateException if orgIds contains the same id twice.
            Map<Long, String> orgErr = orgIds.stream().collect(Collectors.toMap(k -> k, v -> "存在必填字段未填 不可分配"));
            retMap.put(item.getLong("id"), orgErr);
        });
        // This keeps exactly the complement of the incomplete filter above, so each loaded scheme
        // goes either into retMap or into the grouping, never both.
        autoSchemeObjs = Arrays.stream(autoSchemeObjs).filter(item -> item.getDynamicObject("org") != null
                && item.getDynamicObject("eafc_book_type") != null
                && item.getDynamicObject("eafc_business_type") != null).toArray(DynamicObject[]::new);
        // 对归集方案进行分组 [组织-账簿类型-业务类型]
        Map<String, List<DynamicObject>> autoSchemeMap = Arrays.stream(autoSchemeObjs)
                .collect(Collectors.groupingBy(item -> item.getString("org.id")
                        + "-" + item.getString("eafc_book_type.id") + "-" + item.getString("eafc_business_type.id")));
        // Group keys have the form orgId-bookTypeId-businessTypeId, for example 100-200-300, which
        // the loop splits back into three Long values: 100, 200 and 300.
        Set<String> schemeKeys = autoSchemeMap.keySet();
        for (String schemeKey : schemeKeys) {
            List<DynamicObject> schemeList = autoSchemeMap.get(schemeKey);
            String[] groupArr = schemeKey.split("-");
            Long orgId = Long.parseLong(groupArr[0]);
            Long bookTypeId = Long.parseLong(groupArr[1]);
            Long businessId = Long.parseLong(groupArr[2]);
            // 获取对应归集方案
            AutoVolumeHelper.getSchemes(orgId, bookTypeId, businessId, true);
        }
        // Only the incomplete-scheme errors are put into retMap; the grouping loop adds no entries
        // to it.
        return retMap;
    }

    @Override
    public Map<Long, String> orgPermChangeCheck(List<Long> ids, DynamicObject org) {
        return IBaseDataCtrlPlugin.super.orgPermChangeCheck(ids, org);
    }

    @Override
    public Map<Long, String> afterPermChangeCheck(List<Long> ids) {
        return IBaseDataCtrlPlugin.super.afterPermChangeCheck(ids);
    }

    @Override
    public boolean checkNeedCustomData(String entityType, DynamicObject dataInfo) {
        return IBaseDataCtrlPlugin.super.checkNeedCustomData(entityType, dataInfo);
    }
}
