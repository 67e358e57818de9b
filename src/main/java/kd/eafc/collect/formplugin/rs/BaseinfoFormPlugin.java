/*
 * Sets up and saves an archive registration bill. When the form opens with no "rsId" parameter,
 * initBaseInfo fills the registrant, organization, a generated bill number and a record name, and
 * initFileEntity fills the file entry grid and the header counts and carrier fields from the
 * selected base bills. When "rsId" is present and the status is not "1", the name and mark fields
 * are locked. On save, a transaction updates the status of the selected base bills, plus the
 * volumes for volume registrations, and rolls back and cancels the save on any error. All three
 * paths read the custom show parameters IDS, VOLUME_IDS and RECORD_TYPE, so the opening form must
 * supply them.
 */
package kd.eafc.collect.formplugin.rs;

import com.alibaba.fastjson.JSONArray;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Description 档案登记单界面插件
 */
public class BaseinfoFormPlugin extends AbstractFormPlugin {

    /**
     * Cache key handed to UUID.getNumber in initBillNo, together with the date-based prefix, the
     * entity id and the "billno" field.
     */
    private static final String CACHE_KEY="BaseinfoFormPluginNumber";
    // 系统日志
    private final static Log logger = LogFactory.getLog(BaseinfoFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // A present "rsId" marks an existing record being opened, so the default values are filled
        // only when it is absent.
        Object customParam = this.getView().getFormShowParameter().getCustomParam("rsId");
        if(customParam==null){
            // 初始化基础字段
            this.initBaseInfo();
            // 初始化档案信息
            this.initFileEntity();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        Object customParam = this.getView().getFormShowParameter().getCustomParam("rsId");
        if(customParam!=null) {
            String status =  (String)this.getModel().getValue("eafc_status");
            // StringUtils.equals treats a null status as not equal to "1", so a record with no
            // status also gets the name and mark fields disabled.
            if(!StringUtils.equals(status,"1")){
                this.getView().setEnable(false, "eafc_record_name", "eafc_mark");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // IDS, VOLUME_IDS and RECORD_TYPE are read from this form's own show parameters here,
        // as initBaseInfo and initFileEntity also do.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // These are unchecked casts. initBaseInfo reads the same parameters as fastjson JSONArray,
        // which implements List, so both readings of one value work.
        List<Object> ids = (List<Object>) formShowParameter.getCustomParam("IDS");
        List<Object> volumeIds = (List<Object>) formShowParameter.getCustomParam("VOLUME_IDS");
        String recordType = (String) formShowParameter.getCustomParam("RECORD_TYPE");

        // TX.required gives one transaction for every load and save below, and the
        // try-with-resources closes the handle on both normal and exceptional exit.
        try (TXHandle h = TX.required()) {
            try {
                if (StringUtil.equals("save", operateKey) && "RECORD_TYPE_VOLUME".equals(recordType)) {
                    String billno = (String) this.getModel().getValue("billno");
                    // The status updates run only when no eafc_record_save row carries this bill
                    // number yet, so saving a bill that is already recorded does not repeat them.
                    boolean exists = ORM.create().exists("eafc_record_save", new QFilter("billno", "=", billno).toArray());
                    if (!exists) {
                        //更新文件状态
                        DynamicObject[] baseBillDyObjs = BusinessDataServiceHelper.load("eafc_base_bill", EafcUtil.getAllFieldSql("eafc_base_bill"), new QFilter("id", "in", ids).toArray());
                        // Every loaded base bill is moved to data status VAR_4. An empty or
                        // missing IDS list simply loads nothing.
                        Arrays.stream(baseBillDyObjs).forEach(dynamicObject -> dynamicObject.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_4.getValue()));
                        //更新卷状态
                        DynamicObject[] volumeDyObjs = BusinessDataServiceHelper.load("eafc_volume", EafcUtil.getAllFieldSql("eafc_volume"), new QFilter("id", "in", volumeIds).toArray());
                        // Volume registrations also move every selected volume to VAR_3 before
                        // either entity is saved.
                        Arrays.stream(volumeDyObjs).forEach(dynamicObject -> dynamicObject.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_3.getValue()));
                        // Both saves share the surrounding transaction, so a failure in the volume
                        // save also undoes the base bill save.
                        SaveServiceHelper.saveOperate("eafc_base_bill", baseBillDyObjs, OperateOption.create());
                        SaveServiceHelper.saveOperate("eafc_volume", volumeDyObjs, OperateOption.create());
                    }
                }else if(StringUtil.equals("save", operateKey) && "RECORD_TYPE_FILE".equals(recordType)){
                    String billno = (String) this.getModel().getValue("billno");
                    boolean exists = ORM.create().exists("eafc_record_save", new QFilter("billno", "=", billno).toArray());
                    if (!exists) {
                        //更新文件状态
                        DynamicObject[] baseBillDyObjs = BusinessDataServiceHelper.load("eafc_base_bill", EafcUtil.getAllFieldSql("eafc_base_bill"), new QFilter("id", "in", ids).toArray());
                        Arrays.stream(baseBillDyObjs).forEach(dynamicObject -> dynamicObject.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_4.getValue()));
                        SaveServiceHelper.saveOperate("eafc_base_bill", baseBillDyObjs, OperateOption.create());
                    }
                }

            } catch (Exception e) {
                // The rollback is marked before cancelling, so no partial status change is
                // committed. The original exception is only logged, and the user sees a generic
                // business exception instead.
                h.markRollback();

                logger.info("登记归档失败：", e);
                args.setCancel(true);
                throw new KDBizException("归档异常,记录回滚");
            }
        }
    }

    /**
     * 初始化基础信息
     */
    private void  initBaseInfo(){
        // The user id arrives as a string and is parsed to a long for the user field. A
        // non-numeric id would throw NumberFormatException here.
        String userId = RequestContext.get().getUserId();
        // 设置登记人为当前登记人
        this.getModel().setValue("eafc_record_user", Long.parseLong(userId));
        // 设置登记组织为当前登记组织
        this.getModel().setValue("eafc_record_org", RequestContext.get().getOrgId());
        // 生成编号
        this.getModel().setValue("billno", this.initBillNo());
        // These are the same parameters beforeDoOperation reads, fetched through the parameter map
        // and cast to JSONArray.
        JSONArray volumeIds = (JSONArray) this.getView().getFormShowParameter().getCustomParams().get("VOLUME_IDS");
        JSONArray ids = (JSONArray) this.getView().getFormShowParameter().getCustomParams().get("IDS");
        String recordType = (String) this.getView().getFormShowParameter().getCustomParams().get("RECORD_TYPE");
        if("RECORD_TYPE_VOLUME".equals(recordType)){
            // 设置登记名称
            if(volumeIds!=null){
                QFilter qFilter = new QFilter("id", "in", volumeIds);
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_volume", "id,eafc_org.name,eafc_eafc_book_type.name,eafc_filecount,eafc_eafc_basedatafield.name", qFilter.toArray());
                // The name is built from the first loaded volume's organization and category
                // names, then the volume count, the total file count and today's date in yyyyMMdd.
                // For example, three volumes with file counts 2, 5 and 4 give
                // "<org><category>3卷11件<date>". An empty load would fail at index 0.
                String recordName = String.format("%s%s%s卷%s件%s"
                        ,dynamicObjects[0].getString("eafc_org.name"),
                        dynamicObjects[0].getString("eafc_eafc_basedatafield.name"),
                        dynamicObjects.length,
                        Arrays.stream(dynamicObjects).mapToInt(o -> o.getInt("eafc_filecount")).sum(),
                        DateUtils.format(new Date(), "yyyyMMdd")
                );
                this.getModel().setValue("eafc_record_name",recordName);
            }
        }else if("RECORD_TYPE_FILE".equals(recordType)) {
            if (ids != null) {
                QFilter qFilter = new QFilter("id", "in", ids);
                DynamicObjectCollection queryInfo = QueryServiceHelper.query("eafc_base_bill", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                        qFilter.toArray());
                //获取单据中的会计档案机构，会计账簿类型，档案门类
                DynamicObject obj = queryInfo.get(0);
                // The archive organization, book type and category are resolved through QueryUtil
                // and then cast to DynamicObject so their names can be read. Only the first
                // queried row supplies them.
                Object company = QueryUtil.getDynamicObjectOrId("eafc_arc_org", obj.get("eafc_arcorg"));
                Object bookType = QueryUtil.getDynamicObjectOrId("eafc_book_type", obj.get("eafc_book_type"));
                Object basedataField = QueryUtil.getDynamicObjectOrId("eafc_category", obj.get("eafc_basedatafield"));
                String companyName = ((DynamicObject)company).getString("name");
                String basedataFieldName = ((DynamicObject)basedataField).getString("name");
                String bookTypeName = ((DynamicObject)bookType).getString("name");
                Date firstPzPeriod = null;
                Date lastPzPeriod = null;
                //记录时间范围
                String timeScope = null;
                StringBuffer  nameRet = new StringBuffer();
                // A single bill gives a one-date scope, and several bills give a first-to-last
                // range. An empty query result never gets this far, because get(0) above would
                // already throw.
                Integer pzCount = queryInfo.size();
                // Bills are ordered by VolumeUtil.getPzNum, and the periods of the first and last
                // bills after sorting form the scope "yyyy-MM-dd-yyyy-MM-dd". The earliest and
                // latest periods are not used unless they coincide with that order.
                if(pzCount.intValue() > 1) {
                    //按照凭证号排序
                    List<DynamicObject> list = queryInfo.stream()
                            .sorted(Comparator.comparing(v ->
                                    VolumeUtil.getPzNum(v))).collect(Collectors.toList());
                    //取首尾凭证
                    DynamicObject firstPz = list.get(0);
                    DynamicObject lastPz = list.get(list.size() - 1);
                    firstPzPeriod = firstPz.getDate("eafc_period");
                    lastPzPeriod = lastPz.getDate("eafc_period");
                    timeScope = DateUtils.format(firstPzPeriod, "yyyy-MM-dd")
                            + "-" + DateUtils.format(lastPzPeriod, "yyyy-MM-dd");
                } else if(pzCount.intValue() == 1){
                    firstPzPeriod = queryInfo.get(0).getDate("eafc_period");
                    timeScope = DateUtils.format(firstPzPeriod, "yyyy-MM-dd");
                }
                // The final name has the form company_bookType_scope, with underscores between the
                // three parts.
                nameRet.append(companyName + "_" + bookTypeName + "_" + timeScope);
                this.getModel().setValue("eafc_record_name",nameRet.toString());
            }
        }
    }

    /**
     * 初始化档案信息
     */
    private void initFileEntity(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Only the file IDs are needed to build the grid. VOLUME_IDS is read later just for the
        // volume count.
        JSONArray ids = (JSONArray) customParams.get("IDS");
        if(ids!=null){
            // 获取选择的档案
            String selectClumn =
                    "id,"+
                    "eafc_file_code" + ","+
                    "eafc_file_sign" + ","+
                    "eafc_basedatafield" + ","+
                    "eafc_book_type" + ",org,"+
                    "eafc_uniqueid" + ","+
                    "eafc_business" + ","+
                    "eafc_entity_status" + ","+
                    "eafc_pagecount";
            QFilter idQf = new QFilter("id", "in", ids);
            DynamicObject[] fileInfos = BusinessDataServiceHelper
                    .load("eafc_base_bill", selectClumn, new QFilter[]{idQf});
            // With no matching bills, the count is set to 0 and the entry grid and every other
            // header field are left untouched.
            if (fileInfos == null || fileInfos.length <= 0) {
                this.getModel().setValue("eafc_count", 0);
                return;
            }
            // 设置档案信息条数
            this.getModel().setValue("eafc_count", fileInfos.length);
            // 清空档案信息
            this.getModel().deleteEntryData("eafc_file");
            // rowIndex[i] is the grid row created for fileInfos[i], which keeps each bill's values
            // on its own row.
            int[] rowIndex = this.getModel().batchCreateNewEntryRow("eafc_file", fileInfos.length);
            int pageCount = 0;
            for (int i = 0; i < fileInfos.length; i++) {
                DynamicObject row = fileInfos[i];
                // The primary key is stored as a string in eafc_file_pkid, so the grid keeps a
                // reference back to the source base bill.
                getModel().setValue("eafc_file_pkid", row.getPkValue().toString(), rowIndex[i]);
                getModel().setValue("eafc_file_code", row.get("eafc_file_code"), rowIndex[i]);
                getModel().setValue("eafc_file_sign", row.get("eafc_file_sign"), rowIndex[i]);
                getModel().setValue("eafc_file_uniqueid", row.get("eafc_uniqueid"), rowIndex[i]);
                getModel().setValue("eafc_file_business", row.get("eafc_business"), rowIndex[i]);
                // Pages are summed across all bills. For example, pages of 10, 0 and 5 give 15,
                // which is written to eafc_pagecount at the end.
                pageCount += row.getInt("eafc_pagecount");
            }

            // 载体形态判断
            boolean isAllDz = Arrays.stream(fileInfos).allMatch(v -> StringUtils.equals(v.getString("eafc_entity_status"),"1"));
            boolean isAllSw = Arrays.stream(fileInfos).allMatch(v -> StringUtils.equals(v.getString("eafc_entity_status"),"2"));
            if(isAllDz){
                this.getModel().setValue("eafc_format", "1");
                this.getModel().setValue("eafc_online","1");
                this.getModel().setValue("eafc_line_type","1");
            }else if(isAllSw){
                this.getModel().setValue("eafc_format", "2");
                this.getModel().setValue("eafc_outline","1");
                this.getModel().setValue("eafc_line_type","2");
            }else{
                this.getModel().setValue("eafc_online","1");
                this.getModel().setValue("eafc_outline","1");
                this.getModel().setValue("eafc_format", "3");
                this.getModel().setValue("eafc_line_type","3");
            }
            // 设置档案门类
            DynamicObject basedataField = fileInfos[0].getDynamicObject("eafc_basedatafield");
            if(basedataField!=null){
                // The archive type comes from the category object's own eafc_archivetype field,
                // not from the bill.
                getModel().setValue("eafc_archive_type", basedataField.getDynamicObject("eafc_archivetype"));
                // 设置档案业务
                getModel().setValue("eafc_business",fileInfos[0].getDynamicObject("eafc_business"));
                // 设置账薄类型
                this.getModel().setValue("eafc_book_type",fileInfos[0].getDynamicObject("eafc_book_type"));
                // 设置组织机构
                this.getModel().setValue("eafc_org",fileInfos[0].getDynamicObject("org"));
            }
            // Volume registrations also record how many volume ids were passed and set the
            // description method to "1".
            JSONArray volumeIds = (JSONArray)customParams.get("VOLUME_IDS");
            if(volumeIds!=null){
                // 设置卷数
                this.getModel().setValue("eafc_volume_count", volumeIds.size());
                // 设置著录方式
                this.getModel().setValue("eafc_dimension", "1");
            }
            // 设置档案条数
            this.getModel().setValue("eafc_file_count", fileInfos.length);
            // 设置档案页数
            this.getModel().setValue("eafc_pagecount", pageCount);
        }
    }

    /**
     * 初始化生成编号
     */
    private String initBillNo(){
        // The number prefix is "DJ" followed by today's date in yyyyMMdd. A new SimpleDateFormat
        // is created on each call, so no formatter is shared between threads.
        String pre="DJ";
        SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMdd");
        String date = sdf.format(new Date());
        // The prefix, the cache key, this form's entity id and the target field "billno" are all
        // passed to UUID.getNumber, which returns the number that initBaseInfo writes to billno.
        return UUID.getNumber(pre + date,CACHE_KEY,this.getView().getEntityId(),"billno");
    }
}
