// Stand-in for the host platform's base-data control plug-in contract (org assignment checks; nothing blocks by default).
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IBaseDataCtrlPlugin {

    QFilter getExtendOrgQFilter();

    Boolean chectDuplicate(String entityNumber, Long orgId, List<Long> ids);

    default boolean handleModify(DynamicObject dataInfo) {
        return true;
    }

    /** Returns the (data id, org id) pairs that may be unassigned. */
    default List<Long[]> unAssignCheck(List<Long[]> unAssignDatas) {
        return unAssignDatas;
    }

    /** Data id -> (org id -> reason) for assignments that are refused. */
    default Map<Long, Map<Long, String>> assignCheckWithDetail(List<Long> dataIds, List<Long> orgIds) {
        return new HashMap<>();
    }

    default Map<Long, String> orgPermChangeCheck(List<Long> ids, DynamicObject org) {
        return new HashMap<>();
    }

    default Map<Long, String> afterPermChangeCheck(List<Long> ids) {
        return new HashMap<>();
    }

    default boolean checkNeedCustomData(String entityType, DynamicObject dataInfo) {
        return false;
    }
}
