package kd.eafc.common.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.eafc.common.dto.category.VolumeGenDto;

/**
 * 档案元数据生成：案卷号、案卷题名、档号、盒号、文件编码与题名
 */
public interface ICustomArcMetaGen {

    /**
     * 案卷号（册号）
     */
    String generateVolumeNum(DynamicObject volume, Object param1, Object param2);

    /**
     * 案卷题名
     */
    String generateVolumeName(DynamicObject volume, Object firstFileId);

    /**
     * 案卷保存后确认其案卷号（释放预占）
     */
    void saveVolumeNum(DynamicObject volume);

    /**
     * 释放预占的案卷号
     */
    void removeCacheVolumeNum(VolumeGenDto genDto, String volumeNum);

    /**
     * 案卷档号
     */
    String generateArchiveNumVolume(DynamicObject volume);

    /**
     * 按件归档的文件档号
     */
    String generateArchiveNumFile(String entityId, DynamicObject bill);

    /**
     * 卷内文件档号（案卷档号 + 卷内序号）
     */
    String generateArchiveNumVolumeFile(DynamicObject volume, DynamicObject bill);

    /**
     * 确认文件档号已使用
     */
    void saveArchiveNumFile(String entityId, DynamicObject bill);

    /**
     * 档案盒号
     */
    String generateArchiveBoxNum(DynamicObject box, DynamicObject volume);

    /**
     * 释放档案盒号
     */
    void removeArchiveBoxNums(List<Long> boxIds);

    /**
     * 文件编码
     */
    String generateFileNumber(DynamicObject bill);

    /**
     * 文件题名
     */
    String generateFileName(DynamicObject bill);
}
