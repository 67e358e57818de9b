package kd.eafc.common.service;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 档案盒服务：装盒、解绑、断号检测
 */
public interface IVoucherVolumeBoxService {

    /**
     * 案卷（及卷内文件）装入档案盒
     */
    void loadVolumeIntoBox(Object boxPk, Object[] volumeIds);

    /**
     * 文件（基础单据或发票）装入档案盒
     */
    void loadFileIntoBox(Object boxPk, Object[] ids, boolean isInvoice, boolean isScan);

    /**
     * 案卷解绑档案盒
     *
     * @return {success: Boolean, message: String}
     */
    Map<String, Object> unbindVolumeBox(Object[] volumeIds);

    /**
     * 案卷 id -> 卷内文件（没有文件的案卷为空集合）
     */
    Map<Long, DynamicObjectCollection> getBaseBillMap(DynamicObject[] volumes);

    /**
     * 检测案卷内凭证号断号、页数为空（断页）
     *
     * @return {errMsg, errStr}，都为空表示没有断号断页
     */
    JSONObject checkBrokenNumber(DynamicObject[] volumes, Map<Long, DynamicObjectCollection> baseBillMap);
}
