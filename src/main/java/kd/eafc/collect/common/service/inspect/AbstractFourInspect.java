/*
 * Runs a four-dimension inspection (trust, safety, completeness, usability) on loaded records,
 * counts the failed items by control level, and records the outcome on both the inspected record
 * and a new inspection-result record. The public entry points narrow down to
 * startHandleInspect(DynamicObject, JSONObject). For each record it loads the active schema,
 * builds an InspectInfo with a fresh batch number, creates an unsaved result record, and runs
 * startFourInspect, which appends one detail row holding every dimension's JSON. The level counts
 * then decide the status written onto the volume or base bill before the result record is saved.
 * The shared InspectInfo is mutated by every dimension call, so the order of those calls inside
 * startFourInspect matters.
 */
package kd.eafc.collect.common.service.inspect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.impl.CompletenessInspect;
import kd.eafc.collect.common.service.inspect.impl.SafetyInspect;
import kd.eafc.collect.common.service.inspect.impl.TrustInspect;
import kd.eafc.collect.common.service.inspect.impl.UsabilityInspect;
import kd.eafc.collect.model.XmlFileDTO;
import kd.eafc.collect.model.XmlInvoiceListDTO;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.servicehelper.BusinessFactory;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.collect.util.XinghanInvOuterUtil;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.collect.InspectConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.archive.InspectResult;
import kd.eafc.common.enums.InspectDealOperateEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;

/**
 * Concrete dimensions implement doInspect, while the static members drive the whole run; the
 * detail rows and counters are passed explicitly between the static helpers.
 */
public abstract class AbstractFourInspect {

    /**
     * Entity that getSchemaObj reads to pick the active inspection schema for the current
     * organisation.
     */
    public static final String SCHEMA_ENTITY = "eafc_inspect_schema";

    private static final Log logger = LogFactory.getLog(AbstractFourInspect.class);

    /**
     * Separator that saveInspectResult trims off the end of its summary text, and that the no-XML
     * completeness recheck splits a stored "total,invoices" reason on.
     */
    private static final String SPLIT_SYMBOL = ",";

    /**
     * Maps a numeric code to a dimension implementation and builds new instances on every call;
     * codes 4 and 5 both resolve to SafetyInspect.
     */
    private static Map<Integer, AbstractFourInspect> getInspectTypeMap() {
        Map<Integer, AbstractFourInspect> inspectTypeMap = new HashMap<>();
        inspectTypeMap.put(1, new TrustInspect());
        inspectTypeMap.put(2, new CompletenessInspect());
        inspectTypeMap.put(3, new UsabilityInspect());
        inspectTypeMap.put(4, new SafetyInspect());
        inspectTypeMap.put(5, new SafetyInspect());
        return inspectTypeMap;
    }

    /**
     * Implementations must put InspectResult instances into the returned array, because
     * getAllReason and getDetailResult cast each element to that type; getInspectResult passes the
     * configured JSON through inspectInfo.getInspectSchema().
     */
    public abstract JSONArray doInspect(InspectInfo inspectInfo, DynamicObject baseBill);

    /**
     * Loads the records by primary key and inspects them one by one; isInvoice only chooses which
     * entity type to load, and both kinds go down the collection (receive) path because
     * buildInspectInfo treats every entity other than eafc_volume that way.
     */
    public static void startHandleInspect(Object[] pkValues, boolean isInvoice) {
        // A null key array ends the call silently, with nothing loaded or saved.
        if (pkValues == null) {
            return;
        } else {
            DynamicObject[] inspectObjs;
            if (isInvoice) {
                inspectObjs = BusinessDataServiceHelper.load(pkValues, (DynamicObjectType) EntityMetadataCache.getDataEntityType("eafc_invoice"));
            } else {
                inspectObjs = BusinessDataServiceHelper.load(pkValues, (DynamicObjectType) EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            }
            // A failed or empty load skips the whole batch; individual null entries are filtered
            // later in the array overload.
            if (inspectObjs != null) {
                startHandleInspect(inspectObjs);
            }
        }
    }


    /**
     * 开始执行四性检测
     */
    public static void startHandleInspect(DynamicObject[] inspectObjs) {
        // Null input is ignored, so callers can pass a load result straight through.
        if (inspectObjs == null) {
            return;
        }
        for (DynamicObject inspectObj : inspectObjs) {
            if (inspectObj != null) {
                // Each record gets its own run with null params, which means the schema is queried
                // again, a new batch number is drawn, and a separate result record is saved for
                // every element.
                startHandleInspect(inspectObj, null);
            }
        }
    }

    /**
     * 开始执行四性检测（带参数）
     */
    public static void startHandleInspectWithParam(DynamicObject[] inspectObjs, JSONObject param) {
        // Same loop as the array overload, except that param reaches buildInspectInfo, where
        // volumes read "inspectIds" from it and other records read "dataType".
        if (inspectObjs == null) {
            return;
        }
        for (DynamicObject inspectObj : inspectObjs) {
            if (inspectObj != null) {
                // Null entries are skipped here as well, so the same param object is shared by
                // every non-null record in the array.
                startHandleInspect(inspectObj, param);
            }
        }
    }


    /**
     * 四性检测具体执行
     *
     * @param inspectObj
     */
    public static JSONObject startHandleInspect(DynamicObject inspectObj, JSONObject params) {
        // A null record returns null instead of a result JSON, so callers have to handle both
        // shapes.
        if (inspectObj == null) {
            return null;
        }
        // May be null when no enabled schema exists; the run still goes ahead with an empty schema
        // string for every dimension, and the result record is left without a schema link.
        DynamicObject schemaObj = getSchemaObj();
        // Must be built before the result record, because it supplies the batch number and the
        // inspect link that the record stores.
        InspectInfo inspectInfo = buildInspectInfo(inspectObj, params);
        // The result record stays unsaved until saveInspectResult, yet startFourInspect already
        // adds its detail row, and the bill or volume update links to that row's id.
        DynamicObject inspectResult = AbstractFourInspect.buildDefaultInspectResult(inspectInfo.getBatchNo(), String.valueOf(inspectInfo.getInspectLink()), schemaObj);
        // The returned JSON holds only the levels that had failures, under "strict", "serious" and
        // "mild"; it can be empty when no dimension returned anything.
        JSONObject inspectItemNum = AbstractFourInspect.startFourInspect(null, null, inspectInfo, inspectObj, inspectResult, schemaObj);
        StringBuilder checkResult = new StringBuilder();
        // 0 means no failing item; 1, 2 and 3 are strict, serious and mild. The most severe level
        // present wins, because each later branch only assigns when no stricter level was set
        // earlier.
        int accessLevel = 0;
        // getIntValue yields 0 for a missing key, so a level without failures counts as zero.
        int itemStrictNum = inspectItemNum.getIntValue("strict");
        int itemSeriousNum = inspectItemNum.getIntValue("serious");
        int itemMildNum = inspectItemNum.getIntValue("mild");
        // These flags describe this single record (each is 0 or 1) and feed saveInspectResult.
        // Example: strict 0, serious 2, mild 1 gives accessLevel 2, qualifiedNum 1, seriousNum 1,
        // mildNum 0 and checkResult "重度提醒:2项,轻度提醒:1项,".
        int qualifiedNum = 0;
        int strictNum = 0;
        int seriousNum = 0;
        int mildNum = 0;
        // Any strict failure marks the record as failed; otherwise it is counted as qualified even
        // when serious or mild reminders exist.
        if (itemStrictNum > 0) {
            accessLevel = 1;
            strictNum = 1;
            checkResult.append("严格管控:").append(itemStrictNum).append("项未通过,");
        } else {
            // Qualified and strict are mutually exclusive, so qualifiedNum + strictNum is always 1
            // for a single record.
            qualifiedNum = 1;
        }
        if (itemSeriousNum > 0) {
            // The reminder text is still appended under a strict failure, but the level and the
            // serious flag are set only when nothing stricter was already found.
            if (accessLevel != 1) {
                seriousNum = 1;
                accessLevel = 2;
            }
            checkResult.append("重度提醒:").append(itemSeriousNum).append("项,");
        }
        // Mild sets the level only when neither strict nor serious did, which keeps accessLevel at
        // the highest severity found.
        if (itemMildNum > 0) {
            if (accessLevel != 1 && accessLevel != 2) {
                mildNum = 1;
                accessLevel = 3;
            }
            checkResult.append("轻度提醒:").append(itemMildNum).append("项,");
        }
        // The trailing comma stays in a failing checkResult; only an empty builder is turned into
        // the pass text.
        if (StringUtils.isEmpty(checkResult.toString())) {
            checkResult.append("检测通过");
        }
        // Volumes (the archive link) and base records take different update paths: the volume is
        // written with update, while the base bill is saved by this method.
        if (InspectConstant.INSPECT_LINK_ARCHIVE.equals(inspectInfo.getInspectLink())) {
            updateVolumeStatus(inspectObj, accessLevel, inspectResult, checkResult.toString());
            // The pass check compares against the exact literal set above, so behaviour is logged
            // for fully passed volumes only.
            if ("检测通过".equals(checkResult.toString().trim())) {
                updateBehavior(inspectObj);
            }
        } else {
            // The returned bill carries its status changes but is not yet saved; it is null when
            // the bill has no business type, and then nothing is persisted for it.
            DynamicObject baseBill = updateBaseBillStatus(inspectObj, accessLevel, inspectResult, checkResult.toString());
            if (baseBill != null) {
                // updateBaseBillStatus returned non-null only because this reference was present,
                // so the cast value is non-null here.
                DynamicObject businessTypeObj = (DynamicObject) baseBill.get("eafc_business");
                int businessTypeCode = businessTypeObj.getInt("eafc_businesstype");
                // Business type code 99 is saved directly; every other code goes through
                // VolumeUtil.syncBaseBillData.
                if (99 == businessTypeCode) {
                    SaveServiceHelper.save(new DynamicObject[]{baseBill});
                } else {
                    VolumeUtil.syncBaseBillData(new DynamicObject[]{baseBill});
                }
                // Errors in behaviour logging are caught and only logged, so they cannot stop
                // saveInspectResult from running below.
                try {
                    if ("检测通过".equals(checkResult.toString().trim())) {
                        // A record whose data status is VAR_4 is logged as behaviour VAR_5, and
                        // every other passed record as VAR_2.
                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(baseBill.getString("eafc_data_stauts")) &&
                                EafcBaseBillConstant.DataStauts.VAR_4.getValue().equals(baseBill.getString("eafc_data_stauts"))) {
                            BehaviorSaveService.saveBehavior(new DynamicObject[]{baseBill}, FpyBehaviorLogConstant.Behavior.VAR_5.getValue());
                        } else {
                            BehaviorSaveService.saveBehavior(new DynamicObject[]{baseBill}, FpyBehaviorLogConstant.Behavior.VAR_2.getValue());
                        }
                    }
                } catch (Throwable e) {
                    logger.error("四性检测行为日志报错：" + e.getMessage());
                }

                // Reads the check result back from the in-memory bill to log the text that was
                // just persisted.
                logger.info("保存后的四性检测结果：" + baseBill.getString("eafc_check_result"));

            }
        }
        // Runs last, so the detail row and the counters built above are stored together; the
        // returned text uses "个" units, not the "项" counts written onto the record.
        String result = saveInspectResult(inspectResult, qualifiedNum, strictNum, seriousNum, mildNum);

        // Callers get the batch number, the record id and the summary text, which identifies the
        // saved result record.
        JSONObject resultJSon = new JSONObject();
        resultJSon.put("batchNo", inspectInfo.getBatchNo());
        resultJSon.put("billId", inspectObj.getLong("id"));
        resultJSon.put("inspectResult", result);
        return resultJSon;
    }

    /**
     * 四性检测行为日志
     *
     * @param inspectObj
     */
    private static void updateBehavior(DynamicObject inspectObj) {
        // 行为日志
        try {
            // Behaviour is logged only when the volume status is VAR_3; otherwise the method does
            // nothing.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(inspectObj.getString("eafc_volume_stauts")) &&
                    EafcVolumeConstant.VolumeStauts.VAR_3.getValue().equals(inspectObj.getString("eafc_volume_stauts"))) {
                // Selects base bills whose volume relation id equals this volume's id; "in" with a
                // single value behaves like equality.
                QFilter filterFile = new QFilter("eafc_volume_relationid", "in", inspectObj.get("id"));
                DynamicObject[] fileInfos = BusinessDataServiceHelper.load("eafc_base_bill",
                        "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                        filterFile.toArray());
                // A volume with no linked bills writes no behaviour entries.
                if (fileInfos.length > 0) {
                    BehaviorSaveService.saveBehavior(fileInfos, FpyBehaviorLogConstant.Behavior.VAR_5.getValue());
                }
            }
        } catch (Throwable e) {
            // Any failure while loading or logging is swallowed, so a volume status that has
            // already been updated is kept.
            logger.error("四性检测行为日志报错：" + e.getMessage());
        }
    }

    /**
     * Turns the per-record flags into the stored summary and warning level and then saves the
     * result record; the counts may exceed 1, though startHandleInspect only passes 0 or 1.
     */
    public static String saveInspectResult(DynamicObject inspectResult, int qualifiedNum, int strictNum, int seriousNum, int mildNum) {
        // 组合还不通过的提醒
        inspectResult.set("eafc_file_count", qualifiedNum + strictNum);
        // Text is built most severe first; highestLevel follows the same precedence as accessLevel
        // in the caller.
        String inspectResultStr = "";
        int highestLevel = 0;
        if (strictNum > 0) {
            inspectResultStr = "严格管控:".concat(String.valueOf(strictNum)).concat("个未通过,");
            highestLevel = 1;
        }
        if (seriousNum > 0) {
            inspectResultStr = inspectResultStr.concat("重度提醒:").concat(String.valueOf(seriousNum)).concat("个,");
            // Serious sets the level only when no strict item exists.
            if (strictNum <= 0) {
                highestLevel = 2;
            }
        }
        if (mildNum > 0) {
            inspectResultStr = inspectResultStr.concat("轻度提醒:").concat(String.valueOf(mildNum)).concat("个,");
            // Mild sets the level only when there is neither a strict nor a serious item. Example:
            // 0, 1, 1 gives "重度提醒:1个,轻度提醒:1个" and level "2".
            if (strictNum <= 0 && seriousNum <= 0) {
                highestLevel = 3;
            }
        }
        // Removes the final separator left by the last appended segment.
        if (StringUtils.isNotEmpty(inspectResultStr) && inspectResultStr.endsWith(SPLIT_SYMBOL)) {
            inspectResultStr = inspectResultStr.substring(0, inspectResultStr.length() - 1);
        }
        // With no failing level, any earlier text is replaced by the pass literal.
        if (highestLevel == 0) {
            inspectResultStr = "检测通过";
        }
        // The level is stored as text: "0" for a pass, "1" to "3" otherwise.
        inspectResult.set("eafc_result_warn_level", String.valueOf(highestLevel));
        inspectResult.set("eafc_result", inspectResultStr);
        inspectResult.set("modifytime", new Date());
        // The first persistence of the result record, including the detail row that
        // startFourInspect added to it.
        SaveServiceHelper.save(new DynamicObject[]{inspectResult});
        return inspectResultStr;
    }

    /**
     * 四性检测更新案卷状态
     */
    public static void updateVolumeStatus(DynamicObject volumeObj, int accessLevel, DynamicObject inspectResult, String checkResult) {
        //将检测结果写入卷主表上
        volumeObj.set("eafc_check_result", StringUtils.isBlank(checkResult) ? "检测通过" : checkResult);
        // Only a strict failure marks the volume status "2"; a pass and the reminder levels all
        // store "1".
        if (accessLevel == 1) {
            volumeObj.set("eafc_eafc_check_status", "2");
        } else {
            volumeObj.set("eafc_eafc_check_status", "1");
        }
        // A non-zero level implies startFourInspect added a detail row, because counters are
        // filled only after addNew, so the last entry is the one from this run.
        if (accessLevel != 0) {
            DynamicObjectCollection inspectDetails = inspectResult.getDynamicObjectCollection("eafc_inspect_detail");
            volumeObj.set("eafc_inspect_detail", inspectDetails.get(inspectDetails.size() - 1).get("id"));//失败状态更新检测id:
        } else {
            // A fully passed volume clears its detail link to 0.
            volumeObj.set("eafc_inspect_detail", 0L);
        }
        // Uses update rather than save, so only the volume row is written here.
        SaveServiceHelper.update(new DynamicObject[]{volumeObj});
    }


    /**
     * 四性检测更新基础单据状态
     */
    public static DynamicObject updateBaseBillStatus(DynamicObject baseBill, int accessLevel, DynamicObject inspectResult, String checkResult) {
        // Without a business type the bill is left unchanged, and the caller then saves neither
        // the bill nor its behaviour log.
        DynamicObject businessTypeObj = (DynamicObject) baseBill.get("eafc_business");
        if (businessTypeObj == null) {
            logger.info("四性检测-updateBaseBillStatus:找不到base_bill表的三级门类");
            return null;
        }
        int businessTypeCode = businessTypeObj.getInt("eafc_businesstype");
        // An empty data status is set to VAR_2 before the level-based rules below can change it.
        if (StringUtils.isEmpty(baseBill.getString("eafc_data_stauts"))) {
            // 数据状态为空时设置初始状态
            baseBill.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
        }

        logger.info("四性检测结果:{}，文件编号：{}", checkResult, baseBill.getString("eafc_file_code"));
        // Inspection status defaults to "1" and is switched to "0" only on a strict failure.
        baseBill.set("eafc_inspect_status", "1");
        baseBill.set("eafc_check_result", StringUtils.isBlank(checkResult) ? "检测中" : checkResult);
        // A strict failure moves the data status to VAR_11; any other outcome returns a bill that
        // is in VAR_11 or VAR_9 to VAR_2, so a later passing run clears an earlier failure.
        if (accessLevel == 1) {
            baseBill.set("eafc_inspect_status", "0");
            baseBill.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_11.getValue());
        } else {
            // Other data statuses are left as they are when there is no strict failure.
            if (EafcBaseBillConstant.DataStauts.VAR_11.getValue().equals(baseBill.getString("eafc_data_stauts")) || EafcBaseBillConstant.DataStauts.VAR_9.getValue().equals(baseBill.getString("eafc_data_stauts"))) {
                baseBill.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
            }
        }
        // For reminders and failures the bill points at the detail row of this run; the no-XML
        // completeness recheck reads this link on the next run.
        if (accessLevel != 0) {
            DynamicObjectCollection inspectDetails = inspectResult.getDynamicObjectCollection("eafc_inspect_detail");
            // Guards against a missing or empty collection and falls back to 0.
            if (inspectDetails != null && !inspectDetails.isEmpty()) {
                baseBill.set("eafc_inspect_detail", inspectDetails.get(inspectDetails.size() - 1).get("id"));//失败状态更新检测id
            } else {
                baseBill.set("eafc_inspect_detail", 0L);
            }
        } else {
            baseBill.set("eafc_inspect_detail", 0L);
        }
        long start = System.currentTimeMillis();

        logger.info("四性检测更新卷状态为异常开始：{}", DateUtils.format(new Date(), "HHmmssSSS"));
        // Only a strict failure can cascade to the linked volume.
        boolean isCheckFail = (accessLevel == 1);

        // For business types matching "PZ" that are attached to a volume (relation id not 0), the
        // whole volume is flagged as abnormal.
        if (isCheckFail && new BusinessTypeConfig().isMatch(businessTypeCode, "PZ") && baseBill.getLong("eafc_volume_relationid") != 0) {
            QFilter idFilter = new QFilter("id", "=", baseBill.get("eafc_volume_relationid"));
            DynamicObject[] volume = BusinessDataServiceHelper.load("eafc_volume", "id, eafc_volume_stauts", idFilter.toArray());
            // The volume is saved only when its status is not already "7", which avoids a
            // redundant write on repeated failures.
            if (volume != null && volume.length > 0 && !StringUtil.equals(volume[0].getString("eafc_volume_stauts"), "7")) {
                volume[0].set("eafc_volume_stauts", "7");
                SaveServiceHelper.save(volume);
            }
        }
        logger.info("四性检测更新卷状态为异常结束：{}", DateUtils.format(new Date(), "HHmmssSSS"));
        // Returned unsaved; the caller decides between a direct save and a volume sync.
        return baseBill;
    }


    /**
     * 四性检测核心方法
     *
     * @param xmlDataMap
     * @param businesstypeService
     * @param inspectInfo
     * @param inspectObj
     * @param inspectResult
     */
    public static JSONObject startFourInspect(Map<String, Object> xmlDataMap, AbstractBusinessService businesstypeService, InspectInfo inspectInfo, DynamicObject inspectObj, DynamicObject inspectResult, DynamicObject schemaObj) {
        // Filled only for levels that have failing items; left empty when nothing failed.
        JSONObject inspectItemNum = new JSONObject();
        // Each getInspectResult call overwrites inspectInfo's schema with its own dimension
        // config, so the integrity call must come immediately before the XML completeness check,
        // which reads that schema back.
        JSONArray trustResultArray = getInspectResult(schemaObj, inspectObj, inspectInfo, "eafc_real_config_tag");
        JSONArray safetyResultArray = getInspectResult(schemaObj, inspectObj, inspectInfo, "eafc_safe_config_tag");
        JSONArray completenessResultArray = getInspectResult(schemaObj, inspectObj, inspectInfo, "eafc_integrity_config_tag");
        //仅当在收集环节时会进行xml一致性检测
        if (InspectConstant.INSPECT_LINK_RECEIVE.equals(inspectInfo.getInspectLink())) {
            // Callers that have parsed XML data compare it directly; startHandleInspect passes
            // null and so reaches the recheck branch.
            if (xmlDataMap != null && !xmlDataMap.isEmpty()) {
                completenessResultArray.addAll(doXmlCompletenessInspect(xmlDataMap, inspectObj, businesstypeService, inspectInfo));
            } else {
                // Rechecks against the counts stored by this record's previous failing run, read
                // before updateBaseBillStatus replaces the detail link.
                completenessResultArray.addAll(doXmlCompletenessInspect(inspectObj, inspectInfo));
            }
        }
        // Runs last, so at this point inspectInfo holds the usability config.
        JSONArray usabilityResultArray = getInspectResult(schemaObj, inspectObj, inspectInfo, "eafc_usable_config_tag");

        // 四项检测都没有结果时直接返回
        if ((trustResultArray == null || trustResultArray.isEmpty())
                && (safetyResultArray == null || safetyResultArray.isEmpty())
                && (completenessResultArray == null || completenessResultArray.isEmpty())
                && (usabilityResultArray == null || usabilityResultArray.isEmpty())) {
            return inspectItemNum;
        }
        JSONArray allResultArray = new JSONArray();

        boolean isTrustResultNotEmpty = (trustResultArray != null && !trustResultArray.isEmpty());
        if (isTrustResultNotEmpty) {
            allResultArray.addAll(trustResultArray);
        }
        boolean isSafetyResultNotEmpty = (safetyResultArray != null && !safetyResultArray.isEmpty());
        if (isSafetyResultNotEmpty) {
            allResultArray.addAll(safetyResultArray);
        }
        // No null check here, unlike the other three dimensions.
        boolean isCompletenessResultNotEmpty = !completenessResultArray.isEmpty();
        if (isCompletenessResultNotEmpty) {
            allResultArray.addAll(completenessResultArray);
        }
        boolean isUsabilityResultNotEmpty = (usabilityResultArray != null && !usabilityResultArray.isEmpty());
        if (isUsabilityResultNotEmpty) {
            allResultArray.addAll(usabilityResultArray);
        }
        // Results are merged so that failing items can be counted per level across all four
        // dimensions.
        Map<Integer, Integer> levelResult = getDetailResult(allResultArray);
        // Only passing or detail-less items yield an empty map; again no detail row is written,
        // which the caller treats as a pass.
        if (levelResult == null || levelResult.isEmpty()) {
            return inspectItemNum;
        }
        // 根据不同级别的未通过数量计算总未通过项数量
        DLock dLock = DLock.create("inspect_batchNo:" + inspectInfo.getBatchNo());
        dLock.lock();
        try {
            // The new row is appended last, which is why the update methods take the final entry
            // of the collection as this run's detail.
            DynamicObject inspectResultDetail = inspectResult.getDynamicObjectCollection("eafc_inspect_detail").addNew();
            // The id is assigned now so the inspected record can reference the row before the
            // result record is saved.
            inspectResultDetail.set("id", DB.genGlobalLongId());
            // Volumes read the period from eafc_eafc_period; base records copy sign and code and
            // set the period only when their entity defines that field.
            if (InspectConstant.INSPECT_LINK_ARCHIVE.equals(inspectInfo.getInspectLink())) {
                inspectResultDetail.set("eafc_period", inspectObj.getDate("eafc_eafc_period"));
                inspectResultDetail.set("eafc_base_billid", inspectObj.getPkValue());
            } else {
                inspectResultDetail.set("eafc_file_sign", inspectObj.getString("eafc_file_sign"));
                inspectResultDetail.set("eafc_file_code", inspectObj.getString("eafc_file_code"));
                // Invoices and other entity types may lack eafc_period, and reading it would fail
                // on them.
                if (inspectObj.getDataEntityType().getProperties().contains("eafc_period")) {
                    inspectResultDetail.set("eafc_period", inspectObj.getDate("eafc_period"));
                }
                inspectResultDetail.set("eafc_base_billid", inspectObj.getPkValue());
            }
            // For each non-empty dimension the full JSON is stored next to a concatenated reason
            // string; the completeness reason is what the no-XML recheck later parses.
            if (isTrustResultNotEmpty) {
                inspectResultDetail.set("eafc_real_check_detail_tag", trustResultArray.toJSONString());
                inspectResultDetail.set("eafc_real_check", getAllReason(trustResultArray));
            }
            if (isSafetyResultNotEmpty) {
                inspectResultDetail.set("eafc_safe_check_detail_tag", safetyResultArray.toJSONString());
                inspectResultDetail.set("eafc_safe_check", getAllReason(safetyResultArray));
            }
            if (isCompletenessResultNotEmpty) {
                inspectResultDetail.set("eafc_complete_detail_tag", completenessResultArray.toJSONString());
                inspectResultDetail.set("eafc_complete_check", getAllReason(completenessResultArray));
            }
            if (isUsabilityResultNotEmpty) {
                inspectResultDetail.set("eafc_usable_check_detail_tag", usabilityResultArray.toJSONString());
                inspectResultDetail.set("eafc_usable_check", getAllReason(usabilityResultArray));
            }
            // Only levels 1 to 3 reach the detail row and the counters; any other level is
            // dropped.
            for (Map.Entry<Integer, Integer> levelEntry : levelResult.entrySet()) {
                int level = levelEntry.getKey();//管控等级
                int itemNum = levelEntry.getValue();//项数
                if (level == 1) {
                    inspectResultDetail.set("eafc_strict_item_num", itemNum);
                    inspectItemNum.put("strict", itemNum);
                } else if (level == 2) {
                    inspectResultDetail.set("eafc_serious_item_num", itemNum);
                    inspectItemNum.put("serious", itemNum);
                } else if (level == 3) {
                    inspectResultDetail.set("eafc_mild_item_num", itemNum);
                    inspectItemNum.put("mild", itemNum);
                }
            }
        } finally {
            dLock.unlock();
        }
        return inspectItemNum;
    }

    /**
     * Returns one schema for the current organisation: base-data filtering plus enabled only,
     * sorted by ascending priority level with a limit of 1, so the lowest priority value wins.
     */
    private static DynamicObject getSchemaObj() {
        QFilter schemaQfilter = BaseDataServiceHelper.getBaseDataFilter(SCHEMA_ENTITY, RequestContext.get().getOrgId());
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter[] filters = {schemaQfilter, enableFilter};

        DynamicObject[] schemaObjs = BusinessDataServiceHelper.load(SCHEMA_ENTITY, "eafc_real_config_tag, eafc_safe_config_tag, eafc_integrity_config_tag, eafc_usable_config_tag, name", filters, "eafc_priority_level asc", 1);
        DynamicObject schemaObj;
        // No matching schema yields null, which downstream means an empty config for every
        // dimension.
        if (schemaObjs == null || schemaObjs.length == 0) {
            logger.info("四性检测：未配置四性检测方案");
            return null;
        } else {
            schemaObj = schemaObjs[0];
        }
        return schemaObj;
    }

    /**
     * Joins all non-empty reasons with no separator. A completeness array holding only the XML
     * item yields e.g. "5,2", which is exactly what the later recheck expects to split.
     */
    private static String getAllReason(JSONArray inspectResultArray) {
        if (inspectResultArray == null || inspectResultArray.isEmpty()) {
            return "";
        }
        String allReason = "";
        for (int i = 0; i < inspectResultArray.size(); i++) {
            InspectResult inspectResult = (InspectResult) inspectResultArray.get(i);
            // Null entries and empty reasons contribute nothing.
            if (inspectResult == null || StringUtils.isEmpty(inspectResult.getReason())) {
                continue;
            }
            allReason = allReason.concat(inspectResult.getReason());
        }
        return allReason;
    }

    /**
     * Counts failing items per level; an item counts only when it is not accessible and carries at
     * least one detail. Example: level 1 failing, level 2 failing, level 1 passing gives {1=1,
     * 2=1}.
     */
    private static Map<Integer, Integer> getDetailResult(JSONArray inspectResultArray) {
        if (inspectResultArray == null || inspectResultArray.isEmpty()) {
            return new HashMap<>();
        }
        Map<Integer, Integer> detailLevel = Maps.newHashMap();
        for (int i = 0; i < inspectResultArray.size(); i++) {
            InspectResult inspectResult = (InspectResult) inspectResultArray.get(i);
            int level = inspectResult.getLevel();
            // The completeness items are created with access false, so they count as failures only
            // when at least one mismatch detail was added.
            if (inspectResult.isAccess() || inspectResult.getDetail() == null || inspectResult.getDetail().isEmpty()) {
                continue;
            }
            Integer currentNum = detailLevel.get(level);
            if (currentNum == null) {
                currentNum = 0;
            }
            // Pre-increment stores the new count; the first failure for a level stores 1.
            detailLevel.put(level, ++currentNum);
        }
        return detailLevel;
    }


    /**
     * 四性单个维度核心检测方法
     *
     * @param schemaObj      检测方案实体
     * @param baseBill       目前基础信息对象
     * @param inspectInfo    检测配置信息实体
     * @param schemaType     维度的类型
     */
    private static JSONArray getInspectResult(DynamicObject schemaObj, DynamicObject baseBill, InspectInfo inspectInfo, String schemaType) {
        // An empty string is passed on when there is no schema or the field is empty; each
        // implementation decides what an empty config means.
        String schemaConfig = "";
        if (schemaObj != null) {
            schemaConfig = schemaObj.getString(schemaType);
            if (StringUtils.isNotBlank(schemaConfig)) {
                //直接打印方案具体内容
                logger.info("baseBill_id = " + baseBill.getPkValue() + "， 四性检测方案类型为【" + schemaType + "】的检测方案详情为：" + schemaConfig);
            }
        }
        JSONArray resultArray = null;
        long start = System.currentTimeMillis();
        // Side effect shared with the XML completeness checks, which read this value back from
        // inspectInfo.
        inspectInfo.setInspectSchema(schemaConfig);
        // The field name selects the dimension; the instance map from getInspectTypeMap is not
        // used here.
        switch (schemaType) {
            case "eafc_real_config_tag": {
                resultArray = new TrustInspect().doInspect(inspectInfo, baseBill);
                break;
            }
            case "eafc_safe_config_tag": {
                resultArray = new SafetyInspect().doInspect(inspectInfo, baseBill);
                break;
            }
            case "eafc_integrity_config_tag": {
                resultArray = new CompletenessInspect().doInspect(inspectInfo, baseBill);
                break;
            }
            case "eafc_usable_config_tag": {
                resultArray = new UsabilityInspect().doInspect(inspectInfo, baseBill);
                break;
            }
            // An unknown field name returns null, which the callers treat as no results.
            default:
                break;
        }
        logger.info("四性检测单个维度耗时{},方案类型{}", System.currentTimeMillis() - start, schemaType);
        return resultArray;
    }

    /**
     * 完整性检测含xml
     */
    private static JSONArray doXmlCompletenessInspect(Map<String, Object> xmlDataMap, DynamicObject baseBill, AbstractBusinessService businesstypeService, InspectInfo inspectInfo) {
        // Reads the integrity config that getInspectResult set just before; dataSource becomes the
        // prefix of the invoice mismatch text.
        String inspectSchemaStr = inspectInfo.getInspectSchema();
        String dataSource = inspectInfo.getDataSource();
        JSONArray inspectArray = new JSONArray();
        // No integrity config means no XML completeness item at all.
        if (org.apache.commons.lang3.StringUtils.isEmpty(inspectSchemaStr)) {
            return inspectArray;
        }
        JSONObject inspectSchema = JSON.parseObject(inspectSchemaStr);
        if (inspectSchema == null)
            return inspectArray;
        // The item's level comes from the "eafc_level" key of the config; a missing key gives 0,
        // which getDetailResult then counts under a level that is never reported.
        int level = inspectSchema.getIntValue("eafc_level");
        String reason;
        String sumDetail;
        StringBuilder builder = new StringBuilder();
        // 档案关联的发票数
        int archiveInvoiceCount = 0;
        // Actual stock is the bill's file entries plus the invoices linked to it.
        DynamicObjectCollection fileObjects = baseBill.getDynamicObjectCollection("eafc_entryfile");
        // Expected files come from the XML package.
        List<XmlFileDTO> fileList = AbstractBusinessService.getFileList(xmlDataMap);

        List<XmlInvoiceListDTO> invoiceXmlList = new ArrayList<>();
        // Fills invoiceXmlList or returns service data, never both, because getXmlInvoice clears
        // the list once service data is found; adding the two sizes therefore counts each invoice
        // once.
        JSONArray invoiceData = getXmlInvoice(xmlDataMap, invoiceXmlList);
        // The linked invoice count is queried only when the package expects invoices; otherwise it
        // stays 0.
        if (invoiceXmlList.size() + invoiceData.size() > 0) {
            archiveInvoiceCount = businesstypeService.getInoiveRloationCout(baseBill);
        }

        // Expected total = XML files + expected invoices. Example: 3 files and 2 invoices give 5.
        int ftoatl = fileList.size() + invoiceXmlList.size() + invoiceData.size();

        List<JSONObject> details = new ArrayList<>(2);
        reason = String.valueOf(ftoatl);
        JSONObject detailJson = new JSONObject();
        sumDetail = String.valueOf(ftoatl);
        // With 3 entry files and 1 linked invoice the actual count is 4, so "5_应归文件数5,实际入库数:4" is
        // recorded with deal JS2_11_0.
        if (ftoatl != fileObjects.size() + archiveInvoiceCount) {
            builder.append("校验总文件数为").append(ftoatl).append("实际入库文件数").append(fileObjects.size() + archiveInvoiceCount);
            logger.info("{}完整性校验失败，{}", xmlDataMap.get("billid"), builder.toString());

            // The detail text starts with the expected total, then labels expected and stocked
            // counts.
            sumDetail = sumDetail.concat("_应归文件数").concat(String.valueOf(ftoatl)).concat(",实际入库数:").concat(String.valueOf(fileObjects.size() + archiveInvoiceCount));
            detailJson.put("result", sumDetail);
            detailJson.put("deal", InspectDealOperateEnum.JS2_11_0.getInspectId());
            details.add(detailJson);
        }

        // Invoices are compared on their own; in the example 2 expected against 1 linked gives
        // "<dataSource>_缺失发票数1" with deal JS2_11_1.
        boolean isInvoiceEqual = invoiceXmlList.size() + invoiceData.size() == archiveInvoiceCount;
        reason = reason.concat(",").concat(String.valueOf(invoiceXmlList.size() + invoiceData.size()));

        if (!isInvoiceEqual) {
            // A surplus of linked invoices gives a negative missing count in the text.
            String invoiceReason = dataSource.concat("_缺失发票数").concat(String.valueOf(invoiceXmlList.size() + invoiceData.size() - archiveInvoiceCount));
            JSONObject invoiceDetail = new JSONObject();
            invoiceDetail.put("result", invoiceReason);
            invoiceDetail.put("deal", InspectDealOperateEnum.JS2_11_1.getInspectId());
            details.add(invoiceDetail);
        }
        // The reason is always "total,invoices" (e.g. "5,2") even on a match, so a later recheck
        // can reuse both numbers.
        InspectResult contentDataResult = new InspectResult("js2_11", "信息包元数据完整性检测", level, false, reason, details);
        inspectArray.add(contentDataResult);
        return inspectArray;
    }

    /**
     * 返回查询到的发票信息
     *
     * @param xmlDataMap      xml归档数据
     * @param invoiceXmlList  用于存放 xml信息包发票数据
     * @return JSONArray
     */
    public static JSONArray getXmlInvoice(Map<String, Object> xmlDataMap, List<XmlInvoiceListDTO> invoiceXmlList) {
        // 查询到的发票数据
        JSONArray invoiceData = null;
        // The external invoice tool is initialised before the configuration is read.
        XinghanInvOuterUtil.defaultSetting();
        String invConfig = ConfigHelper.getValue("eafc_inv_config");
        String invConfigStatus = ConfigHelper.getValue("eafc_inv_status");
        // Bills marked "true" for isFPYBill with an empty isFPYSIM are resolved through an invoice
        // service; all others use the invoice-list node embedded in the XML.
        if ("true".equals(xmlDataMap.get("isFPYBill")) && StringUtil.isEmpty(xmlDataMap.get("isFPYSIM"))) {
            //查询发票
            String billid = xmlDataMap.get("billid").toString();
            Map<String, Object> param = new HashMap<>();
            // The bill id is split at its last underscore: the part after it is the bill id and
            // the part before it is the entity id. Example: "bill_123" gives entity "bill" and id
            // "123".
            param.put("billId", StringUtil.substringAfterLast(billid, "_"));
            param.put("entityId", StringUtil.substringBeforeLast(billid, "_"));
            // The config value picks the external or the internal service, and both require
            // eafc_inv_status to be "true"; any other combination queries nothing.
            if ("invOuter".equals(invConfig) && "true".equals(invConfigStatus)) {
                JSONObject resultJson = XinghanInvOuterUtil.getXinghanInvOuter(param);
                logger.info("结束发票查询,billid:{},返回:{}", billid, resultJson);
                assert resultJson != null;
                // Data is accepted only with the matching errcode and a non-empty invoice array
                // under data; otherwise invoiceData stays null.
                if ("0000".equals(resultJson.getString("errcode")) &&
                        resultJson.getJSONObject("data").getJSONArray("invoice") != null &&
                        !resultJson.getJSONObject("data").getJSONArray("invoice").isEmpty()) {
                    invoiceData = resultJson.getJSONObject("data").getJSONArray("invoice");
                } else {
                    logger.info("查询不到发票,billid:{}", billid);
                }
            } else if ("invInner".equals(invConfig) && "true".equals(invConfigStatus)) {
                // The internal route calls the queryInvoice business service and accepts its data
                // array on the success errcode.
                JSONObject resultJson = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "queryInvoice", new Object[]{param});
                if (StringUtil.isNotEmpty(resultJson.getString("errcode")) && resultJson.getString("errcode").equals(ErrorType.SUCCESS.getErrcode()) &&
                        StringUtil.isNotEmpty(resultJson.getJSONArray("data")) &&
                        StringUtil.isNotEmpty(resultJson.getJSONArray("data"))) {
                    invoiceData = resultJson.getJSONArray("data");
                } else {
                    logger.info("{}查询出错不到发票", billid);
                }
            }
        } else if (StringUtil.isNotEmpty(xmlDataMap.get("invoice-list"))) {
            //xml单据筛选 invoice节点信息过滤
            JSONObject invoiceXmlJson = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("invoice-list")));
            //invoice 元素可能是json对象、json数组、空元素
            if (StringUtil.isNotEmpty(invoiceXmlJson) && invoiceXmlJson.containsKey("invoice")) {
                // The invoice node may be an array, a single object or empty; an empty node adds
                // nothing.
                if (invoiceXmlJson.get("invoice") instanceof JSONArray) {
                    invoiceXmlList.addAll(JSONObject.parseArray(JSON.toJSONString(invoiceXmlJson.get("invoice")), XmlInvoiceListDTO.class));
                } else if (invoiceXmlJson.get("invoice") instanceof JSONObject) {
                    // A single invoice object is wrapped as a one-element list.
                    XmlInvoiceListDTO xmlInvoiceListDTO = JSONObject.parseObject(JSON.toJSONString(invoiceXmlJson.get("invoice")), XmlInvoiceListDTO.class);
                    invoiceXmlList.add(xmlInvoiceListDTO);
                }
            }
            //只保留有发票流水号，或同时有发票号码和发票代码的发票
            invoiceXmlList.removeIf(s -> !(org.apache.commons.lang3.StringUtils.isNotEmpty(s.getSerialNo()) ||
                    (org.apache.commons.lang3.StringUtils.isNotEmpty(s.getInvoiceno()) &&
                            org.apache.commons.lang3.StringUtils.isNotEmpty(s.getInvoicecode()))));
        }
        // Never returns null; when service data was found, the XML list is cleared so callers
        // never count the same invoices twice.
        if (null == invoiceData) {
            invoiceData = new JSONArray();
        } else {
            // A list the caller passed in with existing entries is emptied here as well.
            invoiceXmlList.clear();
        }
        return invoiceData;
    }


    /**
     * 完整性检测不含xml
     */
    private static JSONArray doXmlCompletenessInspect(DynamicObject baseBill, InspectInfo inspectInfo) {
        // Recheck path: recomputes the completeness item from the counts that this record's last
        // failing run stored, without XML.
        String inspectSchemaStr = inspectInfo.getInspectSchema();
        String dataSource = inspectInfo.getDataSource();
        JSONArray inspectArray = new JSONArray();
        // Each guard below returns an empty array, meaning no completeness item is added.
        if (StringUtils.isEmpty(inspectSchemaStr))
            return inspectArray;
        JSONObject inspectSchema = JSON.parseObject(inspectSchemaStr);
        if (inspectSchema == null)
            return inspectArray;
        //存在基础实体对象没有四性检测详情这个字段
        if (!baseBill.getDataEntityType().getProperties().contains("eafc_inspect_detail")) {
            return inspectArray;
        }
        // The link is 0 after a fully passed run, because updateBaseBillStatus clears it, so only
        // records whose previous run failed or warned are rechecked.
        long inspectDetailId = baseBill.getLong("eafc_inspect_detail");
        // A record never linked to a detail row has nothing to compare against.
        if (inspectDetailId == 0) {
            return inspectArray;
        }
        //找到上一次的完整性检测原因字段，格式为总文件数,发票数
        QFilter filter = new QFilter("eafc_four_inspect_result.eafc_inspect_detail.id", "=", inspectDetailId);
        // Reads the stored completeness reason of the linked detail row from the result entity.
        DynamicObject currentBillDetail = QueryServiceHelper.queryOne("eafc_four_inspect_result", "eafc_four_inspect_result.eafc_inspect_detail.eafc_complete_check as complete_check_reason", filter.toArray());
        if (currentBillDetail == null) {
            return inspectArray;
        }
        // A null or empty reason means the previous run stored no completeness reason, so there is
        // nothing to parse.
        String completeCheckReason = currentBillDetail.getString("complete_check_reason");
        if (StringUtils.isEmpty(completeCheckReason)) {
            return inspectArray;
        }
        // Without a comma the stored text is not in the "total,invoices" form.
        if (!completeCheckReason.contains(SPLIT_SYMBOL)) {
            return inspectArray;
        }
        // Exactly two parts are required; concatenated reasons from several completeness items, or
        // a trailing comma, fail this check.
        String[] xmlCountStrArray = completeCheckReason.split(SPLIT_SYMBOL);
        // Any other part count ends the recheck with no item.
        if (xmlCountStrArray.length != 2) {
            return inspectArray;
        }
        // The business type is needed to find the service that counts linked invoices.
        DynamicObject businessTypeObj = (DynamicObject) baseBill.get("eafc_business");
        if (businessTypeObj == null) {
            return inspectArray;
        }
        // The service is looked up by the business type value read as a string.
        AbstractBusinessService businesstypeService = BusinessFactory.getBusinessService(businessTypeObj.getString("eafc_businesstype"));
        int allCount = 0;
        int invoiceCount = 0;
        try {
            // Non-numeric parts are logged and end the recheck with no item.
            allCount = Integer.parseInt(xmlCountStrArray[0]);
            invoiceCount = Integer.parseInt(xmlCountStrArray[1]);
        } catch (Exception e) {
            logger.info("四性检测-完整性检测-转换xml标准入库数量失败：{}", Arrays.toString(xmlCountStrArray));
            return inspectArray;
        }
        // Same level rule as the XML variant: the "eafc_level" key of the integrity config.
        int level = inspectSchema.getIntValue("eafc_level");
        DynamicObjectCollection fileObjects = baseBill.getDynamicObjectCollection("eafc_entryfile");
        // 档案关联的发票数
        int archiveInvoiceCount = businesstypeService.getInoiveRloationCout(baseBill);
        StringBuilder builder = new StringBuilder();
        List<JSONObject> details = new ArrayList<>(2);
        String reason = String.valueOf(allCount);
        String sumDetail = String.valueOf(allCount);
        // Same comparison as the XML path, with the stored total in place of the XML count.
        // Example: stored "5,2", 4 entry files and 2 linked invoices give actual 6, so the total
        // mismatches while the invoices match.
        if (allCount != fileObjects.size() + archiveInvoiceCount) {
            builder.append("校验总文件数为").append(allCount).append("实际入库文件数").append(fileObjects.size() + archiveInvoiceCount);
            logger.info("{}完整性校验失败，{}", baseBill.get("id"), builder.toString());

            sumDetail = sumDetail.concat("_应归文件数").concat(String.valueOf(allCount)).concat(",实际入库数:").concat(String.valueOf(fileObjects.size() + archiveInvoiceCount));
            JSONObject sumDetailJson = new JSONObject();
            sumDetailJson.put("result", sumDetail);
            sumDetailJson.put("deal", InspectDealOperateEnum.JS2_11_0.getInspectId());
            details.add(sumDetailJson);
        }

        // The stored invoice count is compared with the invoices linked now.
        boolean isInvoiceEqual = invoiceCount == archiveInvoiceCount;
        reason = reason.concat(",").concat(String.valueOf(invoiceCount));

        if (!isInvoiceEqual) {
            // Missing = stored minus linked; the prefix comes from inspectInfo's data source, "2"
            // by default.
            String invoiceReason = dataSource.concat("_缺失发票数").concat(String.valueOf(invoiceCount - archiveInvoiceCount));
            JSONObject invoiceDetail = new JSONObject();
            invoiceDetail.put("result", invoiceReason);
            invoiceDetail.put("deal", InspectDealOperateEnum.JS2_11_1.getInspectId());
            details.add(invoiceDetail);
        }
        // The reason again stores "total,invoices", so the next recheck can parse it unchanged.
        InspectResult contentDataResult = new InspectResult("js2_11", "信息包元数据完整性检测", level, false, reason, details);
        inspectArray.add(contentDataResult);
        return inspectArray;
    }


    /**
     * 构建检测结果单-四性检测记录表
     */
    public static DynamicObject buildDefaultInspectResult(String batchNo, String process, DynamicObject schemaObj) {
        // Builds an unsaved result record stamped with the current user and organisation;
        // saveInspectResult persists it.
        String entityId = "eafc_four_inspect_result";
        DynamicObject inspectResultObj = BusinessDataServiceHelper.newDynamicObject(entityId);
        inspectResultObj.set("createtime", new Date());
        inspectResultObj.set("modifytime", new Date());
        // The creator and the check user are both the request user.
        inspectResultObj.set("creator", RequestContext.get().getUserId());
        inspectResultObj.set("billno", batchNo);
        // The check type is always "1"; the process stores the inspect link as text.
        inspectResultObj.set("eafc_check_type", "1");
        inspectResultObj.set("eafc_check_process", process);
        inspectResultObj.set("eafc_check_user", RequestContext.get().getUserId());
        inspectResultObj.set("org", RequestContext.get().getOrgId());
        // The schema link is set only when a schema was found.
        if (schemaObj != null) {
            inspectResultObj.set("eafc_inspect_schema", schemaObj.getPkValue());
        }
        return inspectResultObj;
    }


    /**
     * 构建检测信息对象实体
     *
     * @param inspectObj
     * @param params
     */
    private static InspectInfo buildInspectInfo(DynamicObject inspectObj, JSONObject params) {
        // Fills the InspectInfo that every dimension reads and that getInspectResult later
        // mutates.
        InspectInfo inspectInfo = new InspectInfo();
        // The entity name alone decides the link: eafc_volume means archive, everything else means
        // receive.
        String entityName = inspectObj.getDataEntityType().getName();
        // A fresh batch number per record names the lock and the result record's bill number.
        String batchNum = UUID.getBatchNumber();
        inspectInfo.setBatchNo(batchNum);
        // Volumes read their book type from eafc_eafc_book_type and the user from the record
        // person, while base records use eafc_book_type and the archive user.
        if ("eafc_volume".equals(entityName)) {
            //归档环节
            inspectInfo.setInspectUser(inspectObj.getString("eafc_record_person"));
            inspectInfo.setOrg(inspectObj.getLong("eafc_arcorg.id"));
            inspectInfo.setBookTypeId(inspectObj.getLong("eafc_eafc_book_type.id"));
            inspectInfo.setInspectLink(InspectConstant.INSPECT_LINK_ARCHIVE);
            // Only volumes use "inspectIds", and only when params is non-null; otherwise the value
            // is empty.
            inspectInfo.setInspectIds(params != null ? params.getString("inspectIds") : "");
        } else {
            //收集环节
            inspectInfo.setInspectUser(inspectObj.getString("eafc_archive_user"));
            inspectInfo.setOrg(inspectObj.getLong("eafc_arcorg.id"));
            inspectInfo.setBookTypeId(inspectObj.getLong("eafc_book_type.id"));
            inspectInfo.setInspectLink(InspectConstant.INSPECT_LINK_RECEIVE);
            // Only receive records use "dataType"; null params gives an empty string.
            inspectInfo.setDataType(params != null ? params.getString("dataType") : "");
        }
        // The data source is fixed to "2" and prefixes every invoice mismatch text.
        inspectInfo.setDataSource("2");//默认数据来源
        return inspectInfo;
    }

}
