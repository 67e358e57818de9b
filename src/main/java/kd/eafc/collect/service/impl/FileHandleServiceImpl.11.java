package kd.eafc.collect.service.impl;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.collect.common.util.FileUtils;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.common.util.EafcUtil;

public class FileHandleServiceImpl implements FileHandleService {
    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();

    /**
     * Deletes the stored files behind this record's file entries, adds the record's primary key to
     * attachmentInterIds, then empties every entry collection on the record.
     */
    private void deleteEntry(DynamicObject dynamicObject, List<Object> attachmentInterIds) {
        // 获取文件条目实体集合
        DynamicObjectCollection fileEntries;
        fileEntries = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
        for (DynamicObject fileEntry : fileEntries) {
            // 如果文件条目中的文件路径在其他数据项中也存在, 忽略操作.
            boolean exists = ORM.create().exists(dynamicObject.getDataEntityType().getName(), new QFilter[]{
                    new QFilter("eafc_entryfile.id", "!=", fileEntry.get("id")),
                    new QFilter("eafc_entryfile.eafc_fileurl", "=", fileEntry.get("eafc_fileurl"))});
            // The filter excludes only this row's id, so a url shared with any other row, even one
            // in the same record, keeps the file and adds no key.
            if (exists) {
                // 当前地址其他的文件在使用
                continue;
            }

            try {
                // Both checks throw into the catch, so a missing file or one outside the archive
                // directory is logged and skipped without stopping the loop.
                if (!FILE_SERVICE.exists(fileEntry.getString("eafc_fileurl"))) {
                    throw new Exception("文件不存在,url:" + FileUtils.getRealPath(fileEntry.getString("eafc_fileurl")));
                }
                if (!EafcUtil.isArchiveDir(FileUtils.getRealPath(fileEntry.getString("eafc_fileurl")))) {
                    // 防止删了其他文件
                    throw new Exception("文件路径不包含eafc,url:" + FileUtils.getRealPath(fileEntry.getString("eafc_fileurl")));
                }
                // 执行删除
                FILE_SERVICE.delete(fileEntry.getString("eafc_fileurl"));
                LOGGER.info("删除文件成功,文件名:{},文件题名:{},文件编码:{}",
                        fileEntry.getString("eafc_filename"),
                        dynamicObject.getString("eafc_file_sign"),
                        dynamicObject.getString("eafc_file_code"));
            } catch (Exception e) {
                LOGGER.info("删除文件失败,文件名:{},文件题名:{},文件编码:{}",
                        fileEntry.getString("eafc_filename"),
                        dynamicObject.getString("eafc_file_sign"),
                        dynamicObject.getString("eafc_file_code"),
                        e);
            }
            // Reached for every unshared entry whether deletion succeeded or failed, so the key is
            // added once per such entry.
            attachmentInterIds.add(dynamicObject.getPkValue() + "");
        }

        // 删除所有分录
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
        // Runs after the loop, which iterates fileEntries. It clears all entry properties,
        // including rows whose files were kept.
        dynamicObjectType.getProperties().stream().filter(p -> p instanceof EntryProp).forEach(p -> dynamicObject.getDynamicObjectCollection(p.getName()).clear());
    }

}
