/*
 * Creates, fills and deletes archive records of several business types, built from a collection
 * master record and a file-tree node. save loads both records, maps the business-type number to an
 * entity name, fills a new or loaded entity from a JSON payload and saves it. Only after a
 * successful save does it write the node and start the four-property inspection.
 * deleteByCollectInfoId goes the other way: it reads archive ids kept as text on the nodes and
 * clears and deletes those entities, using the invoice path for type FP. It then removes the
 * master record, the nodes and, for dimension "1", the linked volumes.
 */
package kd.eafc.collect.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.util.ConvertFieldUtil;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

/**
 * @Description : 档案操作服务
 */
public class ArchiveOperateService {

    /**
     * @Description : 保存档案
     * @param id
     * @param tid
     * @param fid
     * @param general
     * @param view
     * @return
     */
    public DynamicObject save(Long id, Long tid, Long fid, JSONObject general, AbstractFormPlugin view) {
        // Both ids are required. A missing input or a failed lookup returns null before anything
        // is written, so the caller cannot tell which step stopped the save.
        if (tid == null || fid == null) {
            return null;
        }
        // 档案信息收集主记录
        DynamicObject collectInfo = getCollectInfo(tid);
        if (collectInfo == null) {
            return null;
        }
        // 文件收集目录节点
        DynamicObject fileInfo = getFileTreeInfo(fid);
        if (fileInfo == null) {
            return null;
        }

        //保存档案实体
        DynamicObject archiveObj = null;
        Long pkValue;
        String cType = collectInfo.getString("eafc_business_type.number");
        // The business-type number picks the target entity through a constant map. A number with
        // no mapping stops the save before any entity is created.
        String entityName = EafcCollectConstant.getEntityMapByBusNum(cType);
        if (StringUtils.isEmpty(entityName)) {
            return null;
        }
        // A null or zero id means create. A non-zero id that loads nothing also reaches the create
        // branch below and gets a fresh generated id.
        if (id != null && id != 0) {
            archiveObj = BusinessDataServiceHelper.loadSingle(id, entityName);
        }
        boolean isCreate = false;
        // Only new entities get the business type, common fields and attachment row. A loaded
        // entity keeps these, and only the payload-driven properties below are rewritten.
        if (archiveObj == null) {
            isCreate = true;
            //New 一个新的对象时设置主键，并关联文件收集
            pkValue = DBServiceHelper.genGlobalLongId();
            archiveObj = BusinessDataServiceHelper.newDynamicObject(entityName);
            archiveObj.set("id", pkValue);
            //关联业务类型
            setBusinessType(cType, archiveObj);
            //关联公共字段
            setCommonField(collectInfo, archiveObj);
            //关联文件收集
            setFileProps(archiveObj, fileInfo);
            // The node records the new archive id as text such as "1234,", which
            // deleteByCollectInfoId later splits on commas. The set replaces any earlier tag, and
            // the change is stored only if the archive save below succeeds.
            fileInfo.set("eafc_file_detail_id_tag", String.valueOf(pkValue).concat(","));
        }
        //根据不同类型为archiveObj设值
        setCustomProps(archiveObj, general, cType);
        //更新修改时间
        archiveObj.set("modifytime", new Date());
        //若已存在业务类型相同的档案记录，则不保存
        if (ArchiveUtil.checkBusinessRepeat(archiveObj, id)) {
            view.getView().getParentView().showErrorNotification("已存在重复数据，无法保存");
            return null;
        }

        // The file node is written only after the archive operation succeeds.
        // The operation result decides between the success notice and returning null.
        OperationResult operationResult = SaveServiceHelper.saveOperate(entityName, new DynamicObject[] {archiveObj},
                OperateOption.create());
        // On an update the node is saved unchanged, since it is only modified in the create
        // branch.
        if (operationResult.isSuccess()) {
            SaveServiceHelper.save( new DynamicObject[] { fileInfo });
            view.getView().getParentView().showSuccessNotification("保存成功");
        } else {
            view.getView().getParentView().showErrorNotification("保存失败：" + operationResult.getMessage());
            return null;
        }

        /* **进行档案四性检测** */
        id = archiveObj.getLong("id");
        DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(id, "eafc_base_bill");
        if (baseBill != null) {
            AbstractFourInspect.startHandleInspect(baseBill, null);
        }
        return archiveObj;
    }

    /**
     * @Description : 按基础档案Id删除子报表及相关附件
     * @param cid
     */
    public void deleteByCollectInfoId(Long cid) {
        if (cid == null) {
            return;
        }
        // 档案信息收集主记录
        DynamicObject collectInfo = getCollectInfo(cid);
        // Nodes link to the master through eafc_archiveid. Only the id tag is loaded, since that
        // is all the parsing below reads.
        QFilter fileFilter = new QFilter("eafc_archiveid", "=", cid);
        DynamicObject[] fileTreeObjs = BusinessDataServiceHelper.load("eafc_collect_tree",
                "eafc_file_detail_id_tag", fileFilter.toArray());
        // With no nodes there are no archive entities to remove, so only the volumes and the
        // master record are deleted.
        if (fileTreeObjs == null || fileTreeObjs.length == 0) {
            deleteVolumes(collectInfo);

            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eafc_archive_info"), new Object[] {cid});
            return;
        }

        List<Long> ids = new ArrayList<>(8);
        for (DynamicObject dynamicObject : fileTreeObjs) {
            if (dynamicObject == null) {
                continue;
            }
            // Example: the tag "1234,5678," splits into "1234" and "5678", because String.split
            // drops trailing empty pieces. Blank and literal "null" pieces are skipped. Any other
            // non-numeric piece throws NumberFormatException before anything is deleted.
            String s = dynamicObject.getString("eafc_file_detail_id_tag");
            if (StringUtils.isEmpty(s) || "null".equals(s)) {
                continue;
            }
            String[] split = s.split(",");
            if (split.length == 0) {
                continue;
            }
            for (String s2 : split) {
                if (StringUtils.isEmpty(s2) || "null".equals(s2)) {
                    continue;
                }
                ids.add(Long.parseLong(s2));
            }
        }

        String cType = collectInfo.getString("eafc_business_type.number");
        //删除档案记录的相关明细和基础档案集合
        deleteByFileIds(ids, cType);

        // 删除档案信息收集主记录
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eafc_archive_info") , new Object[] {cid});
        // 删除记录信息草稿
        DeleteServiceHelper.delete("eafc_collect_tree", fileFilter.toArray());
        //删除卷主数据
        deleteVolumes(collectInfo);
    }

    /**
     * 删除改档案的卷
     * @param collectInfo
     **/
    private void deleteVolumes(DynamicObject collectInfo) {
        // Volumes belong only to masters whose collection dimension is "1". For those, each entry
        // row's eafc_case_number holds a volume id as text, and the set drops repeated ids.
        DynamicObjectCollection volumesCol = collectInfo.getDynamicObjectCollection("eafc_archive_info_ent");
        if (!"1".equals(collectInfo.getString("eafc_collect_dimension"))) {
            return;
        }

        Set<Long> volumeIds = new HashSet<>();
        for(int j = 0; j < volumesCol.size(); ++j) {
            DynamicObject entObject = volumesCol.get(j);
            String volumeId = entObject.getString("eafc_case_number");
            if (StringUtils.isNotBlank(volumeId)) {
                volumeIds.add(Long.parseLong(volumeId));
            }
        }

        // An empty set skips both the load and the operation. Deletion goes through the platform's
        // "delete" operation on eafc_volume rather than a direct row delete.
        if (volumeIds.size() > 0) {
            DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", EafcUtil.getAllFieldSql("eafc_volume", new String[0]), new QFilter("id",
                    "in", volumeIds).toArray());
            OperationServiceHelper.executeOperate("delete", "eafc_volume", volumes, OperateOption.create());
        }
    }

    /**
     * @Description : 按文件Id列表删除子报表及相关附件
     * @param fids
     * @param cType
     */
    private void deleteByFileIds(List<Long> fids, String cType) {
        // An empty id list or an unmapped type removes nothing.
        if(CollectionUtils.isEmpty(fids)) {
            return;
        }
        String entityName = EafcCollectConstant.getEntityMapByBusNum(cType);
        if (StringUtils.isEmpty(entityName)) {
            return;
        }

        // Type FP clears invoice sub-entity entries. Other types clear the attachment and detail
        // collections and save, so the entries are gone before the parent rows are deleted below.
        if ("FP".equals(cType)) {
            deleteInvoice(fids);
        } else {
            // 清理常规档案信息附件与明细记录
            DynamicObject[] objs =
                    BusinessDataServiceHelper.load(fids.toArray(new Long[0]), EntityMetadataCache.getDataEntityType(EafcCollectConstant.getEntityMapByBusNum(cType)));
            if (objs != null && objs.length > 0) {
                for (DynamicObject dynamicObject : objs) {
                    if (dynamicObject == null) {
                        continue;
                    }
                    dynamicObject.getDynamicObjectCollection("eafc_entryfile").clear();
                    //清空明细
                    if (!StringUtils.isEmpty(EafcCollectConstant.getEntityItemMap().get(cType))) {
                        dynamicObject.getDynamicObjectCollection(EafcCollectConstant.getEntityItemMap().get(cType)).clear();
                    }
                    dynamicObject.getDynamicObjectCollection("eafc_entryfile").clear();
                }
                SaveServiceHelper.save(objs);
            }
        }

        // 删除业务实体记录
        QFilter idFilter = new QFilter("id", "in", fids);
        // Both branches end here, deleting the rows of the mapped entity by id.
        DeleteServiceHelper.delete(entityName, idFilter.toArray());
    }

    //清理库存发票数据
    private void deleteInvoice(List<Long> fids) {
        // Invoices are loaded by the same archive ids. For each one, the invoice type id selects a
        // sub-entity and up to two entry collections, and sub rows are matched by serial number.
        DynamicObject[] objs =
                BusinessDataServiceHelper.load(fids.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("eafc_invoice"));
        if (objs == null || objs.length == 0) {
            return;
        }

        for (DynamicObject dynamicObject : objs) {
            if (dynamicObject == null) {
                continue;
            }
            Long invoiceTypeId = dynamicObject.getLong("invoice_type.id");
            String serialNo= dynamicObject.getString("serial_no");
            String sonEntity = InputInvoiceTypeEnum.getEntity(invoiceTypeId);
            QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
            InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getByCode(invoiceTypeId.longValue());
            // An invoice whose type code has no enum value is skipped, leaving its sub rows in
            // place.
            if(inputInvoiceTypeEnum != null) {
                String entryName1 = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntryClazz1());
                String entryName2 = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntryClazz2());
                // The field list joins whichever entry names exist. For example, "a" and "b" give
                // "a,b", one name gives that name alone, and none gives "".
                String fields = "";
                if(!StringUtils.isEmpty(entryName1)) {
                    fields = entryName1;
                }
                if(!StringUtils.isEmpty(entryName2)) {
                    if(StringUtils.isEmpty(fields)) {
                        fields = entryName2;
                    } else {
                        fields = fields.concat(",").concat(entryName2);
                    }
                }
                DynamicObject[] itemObjs =  BusinessDataServiceHelper.load(sonEntity, fields, serialNoFilter.toArray());
                for (DynamicObject itemObject : itemObjs) {
                    if(itemObject == null) {
                        continue;
                    }
                    if(!StringUtils.isEmpty(entryName1)) {
                        itemObject.getDynamicObjectCollection(entryName1).clear();
                    }
                    if(!StringUtils.isEmpty(entryName2)) {
                        itemObject.getDynamicObjectCollection(entryName2).clear();
                    }
                }
                deleteSonItems(itemObjs, sonEntity, serialNoFilter);
            }
        }
    }

    /**
     * 删除发票子项关联信息
     * @param itemObjs
     * @param sonEntityName
     * @param serialNoFilter
     */
    private void deleteSonItems(DynamicObject[] itemObjs, String sonEntityName, QFilter serialNoFilter) {
        // Saving the cleared rows first removes their entries, and then the rows themselves are
        // deleted by the same serial-number filter.
        SaveServiceHelper.save(itemObjs);
        DeleteServiceHelper.delete(sonEntityName, serialNoFilter.toArray());
    }

    /**
     * @Description : 根据主键查找档案信息
     * @param cType
     * @param pkValue
     * @return
     */
    public DynamicObject getArchiveInfoById(String cType, Long pkValue) {

        // Uses the same type-to-entity mapping as save, with no null checks on either argument.
        String entityName = EafcCollectConstant.getEntityMapByBusNum(cType);
        return BusinessDataServiceHelper.loadSingle(pkValue, entityName);
    }

    /**
     * @Description : 为档案实体设置业务类型
     * @param cType
     * @param archiveObj
     * @return
     */
    public static DynamicObject setBusinessType(String cType, DynamicObject archiveObj) {
        // The business id is the first element the lookup returns. Ledger types map to category
        // ZB, report types to BB, and DZD, YETJB and SWZL to QT. Any other type returns null, but
        // eafc_business is already set, and save ignores the return value.
        Long businessId = (Long) VolumeUtil.getBusinessIdByNumber(new String[]{cType}).get(0);
        archiveObj.set("eafc_business", businessId);
        if ("ZZ".equals(cType) || "MXZ".equals(cType) || "XJRJZ".equals(cType) ||
                "CKRJZ".equals(cType) || "GDZCKP".equals(cType)) {
            // 账簿类业务 -> 分类 ZB
            Long id = (Long) VolumeUtil.getCategoryIdByNumber(new String[]{"ZB"}).get(0);
            archiveObj.set("eafc_basedatafield", id);
        } else if ("YB".equals(cType) || "JB".equals(cType) || "BNB".equals(cType)
                || "NB".equals(cType)) {
            // 报表类业务 -> 分类 BB
            archiveObj.set("eafc_basedatafield", VolumeUtil.getCategoryIdByNumber(new String[]{"BB"}).get(0));
        } else if ("DZD".equals(cType) || "YETJB".equals(cType) || "SWZL".equals(cType)) {
            // 其他类业务 -> 分类 QT
            archiveObj.set("eafc_basedatafield", VolumeUtil.getCategoryIdByNumber(new String[]{"QT"}).get(0));
        } else {
            return null;
        }
        return archiveObj;
    }

    /**
     * @Description : 为档案实体设置公共字段
     * @param collectInfo
     * @param archiveObj
     */
    public void setCommonField(DynamicObject collectInfo, DynamicObject archiveObj) {

        // One timestamp fills both createtime and eafc_update_time so the two match. The creator
        // is the user of the current request.
        Date createDate = new Date();
        // 档案信息收集与档案实体字段匹配
        DynamicObject org = collectInfo.getDynamicObject("eafc_org");
        DynamicObject book = collectInfo.getDynamicObject("eafc_book_type");
        String cType = collectInfo.getString("eafc_business_type.number");
        archiveObj.set("org", org);
        archiveObj.set("eafc_book_type", book);
        archiveObj.set("eafc_batchnum", collectInfo.getString("eafc_batch_no"));

        // 档案馆藏表
        ArchiveUtil.createBookManager(org, book);

        DateUtils.formatDate(createDate, "yyyyMMdd");
        // 提交时间
        archiveObj.set("createtime", createDate);
        archiveObj.set("creator", RequestContext.get().getUserId());

        // 更新时间
        archiveObj.set("eafc_update_time", createDate);
        // 数据状态 -> 维护
        archiveObj.set("eafc_data_stauts", "2");
        // 有效实体 -> 是
        archiveObj.set("eafc_entity_status", "1");
        // 来源系统 -> 手工
        archiveObj.set("eafc_source_system", "手工");
    }

    /**
     * @Description : 根据不同类型为archiveObj设值
     * @param archiveObj
     * @param general
     * @param cType
     */
    public void setCustomProps(DynamicObject archiveObj, JSONObject general, String cType) {
        // The generic copy runs first, so for report types the derived eafc_period set below
        // overrides any payload value.
        archiveObj.set("modifytime", new Date());
        // 更新时间
        archiveObj.set("eafc_update_time", new Date());
        DataEntityPropertyCollection props = archiveObj.getDynamicObjectType().getProperties();
        Date datePeriod;
        setProps(props, archiveObj, general);
        // 处理涉及会计期间的数据
        if ("YB".equals(cType) || "JB".equals(cType) || "BNB".equals(cType)
                || "NB".equals(cType)) {
            // The period is the payload year plus a month. YB pads eafc_month ("3" becomes "03").
            // JB maps seasons 2, 3 and 4 to 04, 07 and 10. BNB maps half year 2 to 07. Everything
            // else uses 01. Example: JB with season "3" parses year followed by "07" as the first
            // of July.
            Date year = general.getDate("eafc_year");
            String stringYear = DateUtils.format(year, "yyyy");
            String month = "01";
            if ("YB".equals(cType) && StringUtils.isNotBlank(general.getString("eafc_month"))) {
                month = general.getString("eafc_month");
                if (month.length() == 1) {
                    month = "0".concat(month);
                }
            } else if ("JB".equals(cType) && StringUtils.isNotBlank(general.getString("eafc_season"))) {
                if ("2".equals(general.getString("eafc_season"))) {
                    // 二季度
                    month = "04";
                } else if ("3".equals(general.getString("eafc_season"))) {
                    // 三季度
                    month = "07";
                } else if ("4".equals(general.getString("eafc_season"))) {
                    // 四季度
                    month = "10";
                }
            } else if ("BNB".equals(cType) && StringUtils.isNotBlank(general.getString("eafc_half_year"))) {
                if ("2".equals(general.getString("eafc_half_year"))) {
                    // 下半年
                    month = "07";
                }
            }
            String pStr = stringYear.concat(month);
            datePeriod = DateUtils.stringToDate(pStr, "yyyyMM");
            archiveObj.set("eafc_period", datePeriod);
        } else {
            // Other types take eafc_period straight from the payload, which setProps has already
            // copied. Both branches feed eafc_period_new.
            datePeriod = general.getDate("eafc_period");
        }
        archiveObj.set("eafc_period_new", PeriodUtils.formatPeriodNew(datePeriod));

        // The detail collection is cleared and rebuilt with one row filled from the same payload,
        // so after each call the detail holds exactly one row.
        String entityName = EafcCollectConstant.getEntityItemMap().get(cType);
        if (!StringUtils.isEmpty(entityName)) {
            DynamicObjectCollection billObjs = archiveObj.getDynamicObjectCollection(entityName);
            billObjs.clear();
            DynamicObject sonObj = billObjs.addNew();
            DataEntityPropertyCollection sonProps = sonObj.getDynamicObjectType().getProperties();
            // 设置明细字段值
            setProps(sonProps, sonObj, general);
        }
    }

    /**
     * @Description : 通用设置档案实体属性
     * @param props
     * @param archiveObj
     * @param general
     */
    private void setProps(DataEntityPropertyCollection props, DynamicObject archiveObj, JSONObject general){
        // Iteration follows the entity's properties, not the payload keys, so payload keys with no
        // matching property are ignored. eafc_year is stored as "yyyy" text. If its date reads as
        // null, it falls through to the branches below.
        for (IDataEntityProperty prop : props) {
            String propName = prop.getName();
            if (!general.containsKey(propName)) {
                continue;
            }
            if ("eafc_year".equals(propName) && general.getDate(propName) != null) {
                archiveObj.set("eafc_year", DateUtils.format(general.getDate(propName), "yyyy"));
                continue;
            } else if (prop instanceof DateTimeProp) {
                // 判断是否为日期时间类型
                Date date = general.getDate(propName);
                archiveObj.set(propName, date);
                continue;
            }
            archiveObj.set(propName, general.get(propName));
        }
    }

    /**
     * @Description : 设置档案实体属性
     * @param archiveObj
     * @param fileTreeObj
     */
    public void setFileProps(DynamicObject archiveObj, DynamicObject fileTreeObj) {

        // The collection is cleared before the null check, so a null node leaves the entity with
        // no attachment rows. Otherwise it gets exactly one row, of file type "1".
        DynamicObjectCollection billObjs = archiveObj.getDynamicObjectCollection("eafc_entryfile");
        billObjs.clear();
        if (fileTreeObj == null) {
            return;
        }
        DynamicObject sonObj = billObjs.addNew();
        // 默认附件
        sonObj.set("eafc_filetype", "1");
        // 附件名称
        sonObj.set("eafc_filename", fileTreeObj.getString("eafc_file_name"));
        // 附件URL
        sonObj.set("eafc_fileurl", fileTreeObj.getString("eafc_file_url"));
        // 附件新增时间
        sonObj.set("eafc_file_createtime", fileTreeObj.getDate("createtime"));
        // 附件修改时间
        sonObj.set("eafc_file_updatetime", fileTreeObj.getDate("modifytime"));
        // 附件哈希值 should be shorter than 50
        String hash = fileTreeObj.getString("eafc_file_hash");
        // A hash longer than 50 characters is cut to its first 49. An empty hash leaves the field
        // unset.
        if (!StringUtils.isEmpty(hash)) {
            if (hash.length() > 50) {
                hash = hash.substring(0, 49);
            }
            sonObj.set("eafc_filehash", hash);
        }
        // 附件大小
        sonObj.set("eafc_decimalfield", fileTreeObj.getBigDecimal("eafc_file_size"));
    }

    /**
     * @Description : 档案文件管理基础档案-收集目录节点
     * @param fid
     * @return
     */
    public DynamicObject getFileTreeInfo(Long fid) {
        // A null id or an unknown node both yield null.
        if (fid == null) {
            return null;
        }
        // 文件收集目录节点
        DynamicObject fileInfo = BusinessDataServiceHelper.loadSingle(fid, "eafc_collect_tree");
        if (fileInfo == null) {
            return null;
        }
        return fileInfo;
    }

    /**
     * @Description : 档案信息收集主记录
     * @param tid
     * @return
     */
    public DynamicObject getCollectInfo(Long tid) {
        // A null id or an unknown master record both yield null.
        if (tid == null) {
            return null;
        }
        // 档案信息收集主记录
        DynamicObject collectInfo = BusinessDataServiceHelper.loadSingle(tid, "eafc_archive_info");
        if (collectInfo == null) {
            return null;
        }
        return collectInfo;
    }

}
