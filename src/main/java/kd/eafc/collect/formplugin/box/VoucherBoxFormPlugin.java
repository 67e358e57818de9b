/*
 * Drives the dialog that creates a new archive box for selected volumes, base bills or invoices,
 * whose ids and a boxAddType mode arrive as custom show parameters. On new data it loads the
 * selected records and uses the first one to prefill the archive org, business, year, month, box
 * name and a generated box number. Changes to book type or archive org generate the number again.
 * Before save it rejects records already in a box and, in volume mode, volumes whose periods fall
 * in different months. After a successful save it hands the ids to the box service, notifies the
 * parent view and closes. Two page-cache keys are shared: "result" set to "1" lets beforeClosed
 * skip the unsaved-data prompt, and "boxVolumeId" keeps the first volume's id for
 * reGenerateBoxNum.
 */
package kd.eafc.collect.formplugin.box;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.IVoucherVolumeBoxService;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.service.impl.VoucherVolumeBoxServiceImpl;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.QueryUtil;

/**
 * <p>档案表单插件</p>
 *
 */
public class VoucherBoxFormPlugin extends AbstractCommonFormPlugin {

    //保存
    private static final String OPERATE_SAVE = "save";
    /**
     * 新增数据并填充默认值，此事件在界面初始化之后触发
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        ICustomArcMetaGen arcMetaGen = new CustomArcMetaGenImpl();
        super.afterCreateNewData(e);
        // boxAddType selects the source: "volume" reads volumeIds, "baseBill" reads baseBillIds
        // and falls back to invoiceIds, and any other value leaves the new box unfilled.
        String boxAddType = (String) this.getView().getFormShowParameter().getCustomParam("boxAddType");
        //待装盒的档案所属实体
        String billEntity = "";
        //待装盒档案对象
        List<DynamicObject> billObjs = new ArrayList<>();
        //待装盒单据的题名字段
        String billName;
        //待装盒单据id集合
        JSONArray entityIds;
        if("volume".equals(boxAddType)){
            billEntity = "eafc_volume";
            billName = "eafc_volume_name";
            entityIds = (JSONArray)this.getView().getFormShowParameter().getCustomParam("volumeIds");
            billObjs = QueryUtil.loadDynamicObjectListById(billEntity,
                    "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,eafc_org,eafc_eafc_book_type,eafc_volume_name,eafc_eafc_period,eafc_eafc_basedatafield,eafc_eafc_business,eafc_volume_user,eafc_volume_time,eafc_eafc_update_time,eafc_archivenum,eafc_eafc_data_stauts,eafc_eafc_storage_period,eafc_eafc_eafc_entity_status,eafc_source_system,eafc_eafc_check_status,eafc_eafc_volume,eafc_eafc_encrypt_type,eafc_catalogue,eafc_boxcount,eafc_eafc_open_log,eafc_eafc_desc,eafc_filecount,eafc_pagecount,eafc_duty_user,eafc_save_location,eafc_reviewer,eafc_register,eafc_register_time,eafc_year,eafc_month,eafc_billdatestart,eafc_billdateend,eafc_billnumrange,eafc_attachmentcount,eafc_maskmsg,eafc_boxnumber,eafc_boxwidth,eafc_boxcapacity,eafc_volume_stauts,eafc_errmsg,eafc_halfyear,eafc_quarter,eafc_showperiod,eafc_record_pk,eafc_book_show,eafc_book_total_show,eafc_book,eafc_book_total,eafc_box,eafc_record_person,eafc_record_time,eafc_record_no,eafc_expire_time,eafc_check_result,eafc_inspect_detail,eafc_voucher_type,eafc_arch_detail,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,fpy_volume_mode",entityIds);
        }else if("baseBill".equals(boxAddType)){
            billEntity = "eafc_base_bill";
            billName = "eafc_file_sign";
            entityIds = (JSONArray)this.getView().getFormShowParameter().getCustomParam("baseBillIds");
            billObjs = QueryUtil.loadDynamicObjectListById(billEntity,
                    "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",entityIds);
            // An empty baseBillIds list switches the source to eafc_invoice with invoiceIds. The
            // title field stays eafc_file_sign, so the box name then comes from the invoice.
            if(CollectionUtils.isEmpty(entityIds)){
                billEntity = "eafc_invoice";
                entityIds = (JSONArray)this.getView().getFormShowParameter().getCustomParam("invoiceIds");
                billObjs = QueryUtil.loadDynamicObjectListById(billEntity,
                        "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,serial_no,invoice_code,invoice_no,invoice_date,invoice_status,invoice_amount,total_tax_amount,total_amount,saler_name,saler_tax_no,buyer_name,buyer_tax_no,authenticate_flag,authenticate_time,select_time,tax_period,effective_tax_amount,deduction_purpose,transport_deduction,deduction_flag,manage_status,check_status,check_time,check_result,check_times,expense_status,expense_num,vouch_no,original_state,original_time,tenant_no,resource,invoice_info,invoice_type,tax_org,org,main_goods_name,company_seal,source_area,dest_area,remark,preset_deduction_purpose,receiver,project,cancel_select_type,not_deductible_type,international_flag,audit_result,file_name,download_url,snapshot_url,eafc_org,eafc_book_type,eafc_file_sign,eafc_file_code,eafc_doc_filefd,open_xbrl,receive_xbrl,eafc_basedatafield,eafc_business,eafc_delete,eafc_open_log,eafc_storage_period,eafc_encrypt_type,eafc_entity_status,eafc_pagecount,eafc_subjectword,eafc_duty_user,eafc_rotation_angle,eafc_region,eafc_pixel,eafc_import_format,eafc_archive_user,eafc_archive_time,eafc_register_time,eafc_register,eafc_data_stauts,eafc_check_result,eafc_check_status,eafc_inspect_detail,eafc_inspect_status,eafc_remove_symbol,eafc_remove_reason,eafc_source_system,eafc_sign_status,eafc_box,eafc_box_no,eafc_box_status,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,eafc_source_in_out,eafc_tax_pdf_url,eafc_tax_ofd_url,eafc_tax_xml_url,eafc_isrel_voucher,eafc_file_source,fpy_file_label,fpy_rel_archiveent,eafc_archivenum",entityIds);

            }
        }else{
            // Unknown modes return before any field is set, so the form keeps the platform
            // defaults.
            return;
        }
        // Empty ids end initialisation without a message. This differs from the notice below,
        // which is shown when ids exist but no record loads.
        if(CollectionUtils.isEmpty(entityIds)){
            return;
        }
        // If the main query found nothing but invoice ids were passed, the invoices are loaded
        // with their title, org and business and handled as invoices below.
        JSONArray invoiceIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("invoiceIds");
        if(billObjs.isEmpty() && invoiceIds!=null && !invoiceIds.isEmpty()){
            billEntity = "eafc_invoice";
            billName = "eafc_file_sign";
            billObjs = QueryUtil.loadDynamicObjectListById("eafc_invoice", "eafc_file_sign,eafc_arcorg,eafc_business", invoiceIds);
        }

        // Ids were given but nothing was loaded, so the user is told and the form is left
        // unfilled.
        if(billObjs.isEmpty()){
            this.getView().showTipNotification("案卷不存在!");
            return;
        }
        // Only the first record seeds the header, so the other selected records do not affect
        // these defaults.
        DynamicObject billObj = billObjs.get(0);
        DynamicObject firstVolume = null;
        this.getModel().setValue("eafc_arcorg",billObj.getDynamicObject("eafc_arcorg"));
        // Each entity keeps business, year and month under its own property names. Invoices are
        // given no year or month here, so only business is copied for them.
        if("eafc_volume".equals(billEntity)){
            this.getModel().setValue("eafc_business",billObj.getDynamicObject("eafc_eafc_business"));
            this.getModel().setValue("eafc_year",billObj.getDate("eafc_year"));
            this.getModel().setValue("eafc_month",billObj.getString("eafc_month"));
            firstVolume = billObj;
            // The id is cached as a string so that reGenerateBoxNum can reload the same volume
            // later. Outside volume mode firstVolume stays null and nothing is cached.
            this.getPageCache().put("boxVolumeId",billObj.get("id").toString());
        }else if("eafc_base_bill".equals(billEntity)){
            this.getModel().setValue("eafc_business",billObj.getDynamicObject("eafc_business"));
            this.getModel().setValue("eafc_year",billObj.getDate("eafc_arc_year"));
            this.getModel().setValue("eafc_month",billObj.getString("eafc_arc_month"));
        }else if("eafc_invoice".equals(billEntity)) {
            this.getModel().setValue("eafc_business",billObj.getDynamicObject("eafc_business"));
        }
        DynamicObject firstBill = billObjs.get(0);
        this.getModel().setValue("eafc_box_name", firstBill.getString(billName));
        // The generator is called after the fields above are set. It receives the whole box data
        // entity, plus the first volume or null outside volume mode.
        this.getModel().setValue("eafc_box_num", arcMetaGen.generateArchiveBoxNum(this.getModel().getDataEntity(),firstVolume));

    }

    /**
     * Returns a new empty list on every call.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    /**
     * 操作执行前的处理
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        final FormOperate operate = (FormOperate) args.getSource();
        final String operationKey = operate.getOperateKey();
        //保存操作时不允许同档案重复装盒
        if (OPERATE_SAVE.equals(operationKey)) {
            String boxAddType = (String) this.getView().getFormShowParameter().getCustomParam("boxAddType");
            //待装盒的档案所属实体
            String billEntity = "";
            //待装盒单据的题名字段名
            String fileName;
            //待装盒单据id集合
            JSONArray entityIds;
            //实体的属期字段
            String periodPropName ;
            // Mirrors the mode selection in afterCreateNewData and also picks the period property
            // used by the cross-month check. Unknown modes let the save proceed with no checks.
            if("volume".equals(boxAddType)){
                billEntity = "eafc_volume";
                fileName = "eafc_volume_name";
                entityIds = (JSONArray)this.getView().getFormShowParameter().getCustomParam("volumeIds");
                periodPropName = "eafc_eafc_period";

            }else if("baseBill".equals(boxAddType)){
                billEntity = "eafc_base_bill";
                fileName = "eafc_file_sign";
                entityIds = (JSONArray)this.getView().getFormShowParameter().getCustomParam("baseBillIds");
                periodPropName = "eafc_period";
            }else{
                return;
            }
            JSONArray invoiceIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("invoiceIds");
            // When no bill ids were passed, the invoice ids become the main id list. They are
            // still loaded with the type of billEntity chosen above.
            if(CollectionUtils.isEmpty(entityIds) && invoiceIds!=null && !invoiceIds.isEmpty()){
                entityIds=invoiceIds;
            }
            // With no ids at all, the save is cancelled without a message.
            if(CollectionUtils.isEmpty(entityIds)){
                args.setCancel(true);
                return;
            }
            DynamicObject[] volumes= BusinessDataServiceHelper.load(
                    entityIds.toArray(),
                    EntityMetadataCache.getDataEntityType(billEntity));
            // Invoices are loaded on their own and appended, so the boxed check below covers them
            // as well.
            if(invoiceIds!=null) {
                final DynamicObject[] invoices = BusinessDataServiceHelper.load(
                        invoiceIds.toArray(),
                        EntityMetadataCache.getDataEntityType("eafc_invoice"));
                if(invoices!=null && invoices.length>0){
                    volumes = (DynamicObject[]) ArrayUtils.addAll(volumes,invoices);
                }
            }
            // A non-zero eafc_box id marks a record already in a box. The titles of all such
            // records go into one message; for example, two boxed records give a bracketed list of
            // two titles.
            List<Object> validateResult = Arrays.stream(volumes)
                    .filter(item -> 0L != item.getLong("eafc_box"))
                    .map(item -> item.get(fileName))
                    .collect(Collectors.toList());
            // Cancelling does not return here, so in volume mode the period check still runs and
            // may show its own notice.
            if(!CollectionUtils.isEmpty(validateResult)){
                this.getView().showTipNotification("文件题名为" + validateResult + "的档案已装盒，请不要重复装盒");
                args.setCancel(true);
            }
            if("volume".equals(boxAddType)){
                // Volumes are grouped by their period formatted as yyyyMM, so periods in the same
                // month share one key. Two different months give two keys and a map size of 2,
                // which cancels the save.
                Map<String, List<DynamicObject>> map = Arrays.stream(volumes).collect(Collectors.groupingBy(item -> DateUtils.format(item.getDate(periodPropName), "yyyyMM")));
                if(map.size()>1){
                    this.getView().showTipNotification("不支持跨月装盒，请选择属期一致的数据");
                    args.setCancel(true);
                }
            }

        }
    }

    /**
     * 关闭表单前的行为
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        //未成功保存时先确认是否退出，不直接关闭页面
        if (!"1".equals(this.getPageCache().get("result"))) {
            // The close is cancelled and left to confirmCallBack. That method closes again only
            // after Yes, and it first sets result so this check passes the second time.
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("exit_confirm_back", this);
            this.getView().showConfirm("存在未保存的数据" + "，是否确认退出", MessageBoxOptions.YesNo, callBackListener);
            e.setCancel(true);
        }
    }

    /**
     * 操作执行后的处理
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        //保存成功后需要后端更新档案信息
        if (OPERATE_SAVE.equals(operateKey)) {
            // Only the save operation leads to loading the records into the new box.
            afterSaveOperation(afterDoOperationEventArgs.getOperationResult());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Only delegates to the base class.
        super.afterBindData(e);
    }

    /**
     * 保存操作执行后处理，同步更新档案服务
     */
    private void afterSaveOperation(final OperationResult result) {
        final List<Object> successPkIds = result.getSuccessPkIds();
        // A failed save, or one with no saved keys, assigns nothing and leaves the dialog open.
        if(result.isSuccess()==false || CollectionUtils.isEmpty(successPkIds)){
            return;
        }

        // The first successful key is taken as the id of the new box.
        final Object boxPkValue = successPkIds.get(0);
        String boxAddType = (String) this.getView().getFormShowParameter().getCustomParam("boxAddType");
        IVoucherVolumeBoxService boxService = new VoucherVolumeBoxServiceImpl();
        if("volume".equals(boxAddType)){
            JSONArray volumeIds = (JSONArray)this.getView().getFormShowParameter().getCustomParam("volumeIds");
            boxService.loadVolumeIntoBox(boxPkValue,volumeIds.toArray());

        }else if("baseBill".equals(boxAddType)){
            JSONArray volumeIds = (JSONArray)this.getView().getFormShowParameter().getCustomParam("baseBillIds");
            Boolean scanFlag = (Boolean)this.getView().getFormShowParameter().getCustomParam("isScan");
            // A missing isScan parameter counts as false.
            boolean isScan = scanFlag!=null?scanFlag.booleanValue():false;
            if(!CollectionUtils.isEmpty(volumeIds)){
                // The third argument marks the ids as base bills (false) or invoices (true). Both
                // lists may be loaded into the same box.
                boxService.loadFileIntoBox(boxPkValue,volumeIds.toArray(),false,isScan);
            }
            JSONArray invoiceIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("invoiceIds");
            if(invoiceIds!=null && !invoiceIds.isEmpty()){
                boxService.loadFileIntoBox(boxPkValue,invoiceIds.toArray(),true,isScan);
            }
        }else{
            // Unknown modes skip the notice and leave the dialog open.
            return;
        }
        IFormView parentView = this.getView().getParentView();
        parentView.showSuccessNotification("装盒成功");
        // Sends the parent view's pending actions, including the success notice, with this
        // response.
        this.getView().sendFormAction(parentView);
        // result must be "1" before close, otherwise beforeClosed would show the unsaved-data
        // prompt.
        this.getPageCache().put("result","1");
        this.getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the exit prompt is handled. Answering No leaves the form open, because the earlier
        // close was cancelled.
        if ("exit_confirm_back".equals(messageBoxClosedEvent.getCallBackId())) {
            final String resultValue = messageBoxClosedEvent.getResultValue();
            if ("Yes".equals(resultValue)) {
                this.getPageCache().put("result", "1");
                this.getView().close();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // The box number is generated again from the current data entity whenever either field
        // changes.
        if("eafc_book_type".equals(key) || "eafc_arcorg".equals(key)){
            reGenerateBoxNum();
        }
    }

    public void reGenerateBoxNum() {
        String boxAddType = (String) this.getView().getFormShowParameter().getCustomParam("boxAddType");
        DynamicObject firstVolume = null;
        if("volume".equals(boxAddType)){
            String id = this.getPageCache().get("boxVolumeId");
            // Without a cached id, or when the volume can no longer be loaded, the existing box
            // number is kept.
            if(id==null){
                return;
            }
            firstVolume = BusinessDataServiceHelper.loadSingle(id,"eafc_volume");
            if(firstVolume==null){
                return;
            }
        }
        ICustomArcMetaGen arcMetaGen = new CustomArcMetaGenImpl();
        this.getModel().setValue("eafc_box_num", arcMetaGen.generateArchiveBoxNum(this.getModel().getDataEntity(),firstVolume));

    }

}
