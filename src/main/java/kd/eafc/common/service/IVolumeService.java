package kd.eafc.common.service;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.eafc.common.category.CategoryScheme;

/**
 * 案卷服务
 */
public interface IVolumeService {

    /**
     * 把文件移出所在案卷（数据状态改为已录入），返回移出成功的文件 id
     */
    List<Object> splitFileAndBook(Collection<Long> fileIds);

    /**
     * 把文件移出所在案卷，数据状态改为 newDataStatus
     */
    List<Object> splitFileAndBook(Collection<Long> fileIds, String newDataStatus);

    /**
     * 案卷的组织、账簿类型、门类等同步到卷内文件
     */
    void updateVolumeFileInfo(CategoryScheme categoryScheme, Object param, DynamicObject volume, DynamicObject org,
                              DynamicObject bookType, DynamicObject business);

    /**
     * 没有案卷号的案卷生成案卷号，并把案卷号同步到卷内文件
     */
    void updateVolumesNumInfo(DynamicObject[] volumes);

    /**
     * 重算同一整理周期内案卷的册号与总册数
     *
     * @param isSave true 保存（含传入案卷），false 删除（排除传入案卷）
     */
    void updateVolumesBookInfo(DynamicObject[] volumes, boolean isSave);

    /**
     * 按卷内文件重算案卷件数、页数、起止号与起止时间
     */
    void updateVolumeInfo(List<Long> volumeIds);
}
