/*
 * Records an inspection run and then hands it to the matching inspector. startInspect first saves
 * one row to the "eafc_inspect_list_log" entity, then uses the request's inspect link as a key to
 * pick a subclass: 1 selects ArchiveInpsect and 2 selects BusinessInspect. It then calls that
 * subclass's doInsepect with the same InspectInfo. The log row is written before dispatch, so it
 * exists whether or not the chosen inspector succeeds.
 */
package kd.eafc.collect.common.service.inspect;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.impl.ArchiveInpsect;
import kd.eafc.collect.common.service.inspect.impl.BusinessInspect;
import kd.eafc.collect.model.inspect.InspectInfo;

public abstract class AbstractDoInspect {

    /**
     * The map is built again on every call, so each inspection gets new inspector instances.
     * Nothing is cached or shared between runs.
     */
    private static Map<Integer,AbstractDoInspect> getInspectMap(){
        Map map = new HashMap<Integer,AbstractDoInspect>();
        map.put(1, new ArchiveInpsect());
        map.put(2, new BusinessInspect());
        return map;
    }

    /**
     * 执行检测
     * @param inspectInfo
     */
    public abstract void doInsepect(InspectInfo inspectInfo);

    /**
     * 开始执行
     * @param inspectInfo
     */
    public static void startInspect(InspectInfo inspectInfo){
        // 写入单据检测列表
        insertInpsectList(inspectInfo);
        // 根据检测环节开始执行
        AbstractDoInspect abstractDoInspect = getInspectMap().get(inspectInfo.getInspectLink());
        // Only links 1 and 2 have entries, so any other link value yields null from the map lookup
        // above.
        abstractDoInspect.doInsepect(inspectInfo);
    }

    /**
     * Writes one log row per call, with the type fixed to "凭证", the status fixed to "1" and the
     * time taken from the server clock at save.
     */
    protected static void insertInpsectList(InspectInfo inspectInfo) {
        // 保存检测记录
        DynamicObject inspectListInfo = BusinessDataServiceHelper.newDynamicObject("eafc_inspect_list_log");
        inspectListInfo.set("eafc_arcorg", inspectInfo.getOrg());
        inspectListInfo.set("eafc_inspect_batchno", inspectInfo.getBatchNo());// 检测批次号
        inspectListInfo.set("eafc_inspectlink", inspectInfo.getInspectLink());// 检测环节
        inspectListInfo.set("eafc_inspecttype", "凭证");// 检测类型
        inspectListInfo.set("eafc_inspecttime", new Date());// 检测时间
        inspectListInfo.set("eafc_inspector", inspectInfo.getInspectUser());// 检测人员
        inspectListInfo.set("eafc_inspectstatus", "1");// 检测状态
        SaveServiceHelper.save(new DynamicObject[]{inspectListInfo});
    }


}
