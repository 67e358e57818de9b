/*
 * Lets a user group archived vouchers into volumes by hand. A new form gets one entry row per
 * month and voucher type of vouchers that are not yet in a volume, holding the lowest and highest
 * voucher numbers. Clicks on the type and number cells open a modal picker whose close callback
 * fills the current row, and property changes check entries against the voucher table or, for case
 * numbers, against the classification's ManagementStandard. The OK button checks required fields
 * and overlapping ranges, then builds and saves one volume per row, each in its own transaction.
 * Deleting rows or closing the form releases cached case numbers.
 */
package kd.eafc.collect.formplugin.sort;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.CategorySchemeRow;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcVoucherConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.category.SchemeBookDto;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 手工组卷
 */
public class ManualVolumeFormPlugin extends AbstractCommonFormPlugin implements CellClickListener {

    /**
     * Action ids for the three modal pickers opened in click; closedCallBack matches the returned
     * action id against them to decide which cell of the current row it fills.
     */
    private static final String MANUAL_VOUCHER_TYPE_CLOSE_BACK = "MANUAL_VOUCHER_TYPE_CLOSE_BACK";
    private static final String MANUAL_VOUCHER_NUM_START_CLOSE_BACK = "MANUAL_VOUCHER_NUM_START_CLOSE_BACK";
    private static final String MANUAL_VOUCHER_NUM_END_CLOSE_BACK = "MANUAL_VOUCHER_NUM_END_CLOSE_BACK";
    /**
     * Key of the entry grid; each row describes one volume to create, given by year, month,
     * voucher type, a start and optional end voucher number and an optional case number.
     */
    private static final String ENTRYENTITY = "eafc_entryentity";
    private static final String ACCOUNT_YEAR = "eafc_account_year";
    private static final String ACCOUNT_MONTH = "eafc_account_month";
    private static final String VOUCHER_TYPE = "eafc_voucher_type";
    private static final String VOUCHER_START = "eafc_voucher_start";
    private static final String VOUCHER_END = "eafc_voucher_end";
    private static final String CASE_NO = "eafc_case_no";
    private static final String EXIST_VOLUME_SET = "EXIST_VOLUME_SET";

    private static final Log log = LogFactory.getLog(ManualVolumeFormPlugin.class);

    /**
     * Returns a new empty list on each call, so no custom keys are supplied.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<String>();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the OK button and the three entry fields for click events; click() branches on
        // these same keys, so a key left out here never reaches it.
        addClickListeners("btnok",VOUCHER_TYPE,VOUCHER_START,VOUCHER_END);
    }

    /**
     * Fills a new form with header defaults, security and retention settings from the
     * classification's category row, and one proposed entry row per month and voucher type of
     * vouchers not yet in a volume.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        RequestContext context = RequestContext.get();
        this.getView().getFormShowParameter().getAppId();
        DynamicObject arcOrg = (DynamicObject)this.getModel().getValue("eafc_arcorg");
        // Without an archive organisation nothing else can be looked up, so the method stops after
        // the error and leaves the grid empty.
        if(arcOrg==null){
            this.getView().showErrorNotification("当前不存在有权限的组织!");
            return;
        }
        //档案类型
        this.getModel().setValue("eafc_book_type", BookTypeUtil.getDefaultBookType());
        DynamicObject bookType = (DynamicObject)this.getModel().getValue("eafc_book_type");
        DynamicObject business = (DynamicObject)this.getModel().getValue("eafc_classification");
        // The default category scheme for this organisation and book type supplies the
        // classification's category row; its storage period and encryption type are copied to the
        // header, and createVolume later copies both onto each volume.
        CategoryManagerHelper helper=new CategoryManagerHelper(arcOrg.getLong("id"),bookType.getLong("id"));
        CategoryScheme categoryScheme = helper.defaultScheme();

        DynamicObject busDyObj = categoryScheme.getCategoryDyObjByBusId(business.getLong("id"));
        String stPeriod = busDyObj.getString("eafc_storage_period");
        //密级
        String encryptType = busDyObj.getString("eafc_encrypt_type");
        this.getModel().setValue("eafc_encrypt_type",encryptType);
        this.getModel().setValue("eafc_storage_period",stPeriod);


        //是否开启日志
        this.getModel().setValue("eafc_open_log","1");
        //组卷用户
        this.getModel().setValue("eafc_volume_user", context.getUserName());
        //组卷时间
        this.getModel().setValue("eafc_volume_time", new Date());

        //第一步 查询出所有未组卷的凭证记录
        QFilter filter = new QFilter("eafc_arcorg", QCP.equals,arcOrg.getLong("id"))
                .and("eafc_book_type",QCP.equals,bookType.getLong("id"))
                .and("eafc_data_stauts",QCP.equals,EafcBaseBillConstant.DataStauts.VAR_2.getValue())
                .and("eafc_volume_relationid",QCP.equals,0L);

        // Only vouchers of this organisation and book type with data status VAR_2 and a volume
        // relation id of 0 are proposed; createVolume applies the same relation-id test, so
        // proposed rows select vouchers that are still free to assemble.
        DynamicObjectCollection queryVou = QueryServiceHelper.query("eafc_voucher",
                "id,eafc_period,eafc_voucher_type,eafc_vouchernum",filter.toArray());
        // Keys have the form yyyy-MM, whose string order is also time order, so sorting the keys
        // lists rows from the earliest month onward.
        Map<String, List<DynamicObject>> periodMap = queryVou.stream().collect(Collectors.groupingBy(item -> DateUtils.format(item.getDate("eafc_period"), "yyyy-MM")));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

        List<String> periodList = new ArrayList<>(periodMap.keySet()).stream().sorted().collect(Collectors.toList());

        getManagementStandard();
        for (String key : periodList){
            List<DynamicObject> dyList = periodMap.getOrDefault(key, new ArrayList<>());
            if(dyList.isEmpty()){
                continue;
            }
            // Within a month, vouchers are split by voucher type; groupingBy makes no promise
            // about key order, so the order of types within a month is not fixed.
            Map<String, List<DynamicObject>> voucherTypeMap = dyList.stream()
                    .collect(Collectors.groupingBy(item -> item.getString("eafc_voucher_type")));

            voucherTypeMap.entrySet().forEach(vouItem -> {
                List<DynamicObject> dyList2 = vouItem.getValue();
                if(dyList2.isEmpty()){
                    return;
                }
                //按照凭证号排序
                dyList2 = dyList2.stream().sorted((o1, o2) ->
                        o1.getString("eafc_vouchernum").compareTo(o2.getString("eafc_vouchernum")))
                        .collect(Collectors.toList());
                // Numbers are compared as strings, so first and end are the lexicographic minimum
                // and maximum; for example "0009" sorts before "0010", while "9" sorts after "10".
                DynamicObject first = dyList2.get(0);
                DynamicObject end = dyList2.get(dyList2.size()-1);

                Date period = first.getDate("eafc_period");
                String voucherType = first.getString("eafc_voucher_type");

                int month = DateUtils.getMonth(period);


                DynamicObject entry = entryEntity.addNew();
                // The full period date is stored in the year field; later code reads only its
                // year, through DateUtils.getYear, when grouping rows and building filters.
                entry.set(ACCOUNT_YEAR,period);
                // getMonth's result plus one is stored, matching the one-based month that
                // propertyChanged and createVolume parse and then reduce by one before building a
                // date range.
                entry.set(ACCOUNT_MONTH,month+1);
                entry.set(VOUCHER_TYPE, voucherType);
                entry.set(VOUCHER_START,first.getString("eafc_vouchernum"));

                // A group holding a single voucher leaves the end empty; hasIntersection and
                // createVolume both treat an empty end as a one-number range equal to the start.
                if(first != end){
                    entry.set(VOUCHER_END,end.getString("eafc_vouchernum"));
                }

            });
        }

    }

    /**
     * Cancels the copy-row operation when no grid row is current, since there is then no row to
     * copy.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        int rowIndex= this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        String operateKey = formOperate.getOperateKey();
        if ("insertcopyentry".equals(operateKey)&&rowIndex<0){
            this.getView().showTipNotification("请选择数据后复制");
            args.setCancel(true);
            return;
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("insertcopyentry".equals(operateKey)){
            // After a copy is inserted, the current index points at the new row and its source is
            // read from the next index. The five key fields are copied with change handling off,
            // so propertyChanged neither clears start and end when the type is written nor
            // re-queries the numbers. The case number is not written, so the new row keeps its
            // own.
            int rowIndex= this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            int beforeIndex = rowIndex+1;
            try{
                this.setIsChangeDataListener(false);
                Date year = (Date)this.getModel().getValue(ACCOUNT_YEAR,beforeIndex);
                String month = (String) this.getModel().getValue(ACCOUNT_MONTH,beforeIndex);
                String voucherType = (String)this.getModel().getValue(VOUCHER_TYPE,beforeIndex);
                String voucherStart = (String)this.getModel().getValue(VOUCHER_START,beforeIndex);
                String voucherEnd = (String)this.getModel().getValue(VOUCHER_END,beforeIndex);
                String caseNo = (String)this.getModel().getValue(CASE_NO,beforeIndex);
                this.getModel().setValue(ACCOUNT_YEAR,year,rowIndex);
                this.getModel().setValue(ACCOUNT_MONTH,month,rowIndex);
                this.getModel().setValue(VOUCHER_TYPE,voucherType,rowIndex);
                this.getModel().setValue(VOUCHER_START,voucherStart,rowIndex);
                this.getModel().setValue(VOUCHER_END,voucherEnd,rowIndex);
            }finally {
                // Restored in finally so that an exception while copying cannot leave all later
                // edits unchecked.
                this.setIsChangeDataListener(true);
            }
        }
    }

    /**
     * Validates one edited grid cell at a time, using the first entry of the change set; each
     * branch that rejects a value resets the edited field, which fires this method again with an
     * empty value that the checks pass over.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        // Returns before any checks while change handling is switched off, as afterDoOperation
        // does during a row copy.
        if(!isChangeDataListener()){
            return;
        }
        if(ACCOUNT_YEAR.equals(name)||ACCOUNT_MONTH.equals(name)){
            //年度、月份变更不做处理
        }else if(VOUCHER_TYPE.equals(name)){
            // A new voucher type makes the numbers picked for the old type invalid, so both are
            // cleared; the change events this causes stop at the blank check in the number branch.
            ChangeData changeData = changeSet[0];
            String voucherNum = (String)changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            this.getModel().setValue(VOUCHER_START,null,rowIndex);
            this.getModel().setValue(VOUCHER_END,null,rowIndex);
            return;
        }else if(VOUCHER_START.equals(name)||VOUCHER_END.equals(name)){

            //凭证号选中或者录入
            //凭证号是否存在,存在则判断是否可用
            //凭证号(起始) 要小于 (结束)
            ChangeData changeData = changeSet[0];
            String voucherNum = (String)changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            //如果value为空,不进行任何处理
            if(StringUtil.isBlank(voucherNum)){
                return;
            }
            // Values are read back from the model after the change, so when the start cell is the
            // one edited, voucherStart already holds the new number. The edited field's name goes
            // to mustFieldCheck, which decides which missing fields block this edit; a block
            // clears the edited cell.
            Date year = (Date) this.getModel().getValue(ACCOUNT_YEAR,rowIndex);
            String month = (String) this.getModel().getValue(ACCOUNT_MONTH,rowIndex);
            String voucherType = (String) this.getModel().getValue(VOUCHER_TYPE,rowIndex);
            String voucherStart = (String) this.getModel().getValue(VOUCHER_START,rowIndex);
            DynamicObject org = (DynamicObject)this.getModel().getValue("eafc_arcorg");
            DynamicObject bookType = (DynamicObject)this.getModel().getValue("eafc_book_type");

            //凭证号录入前置校验
            if(mustFieldCheck(year, month, voucherType, voucherStart,name)){
                this.getModel().setValue(name,null,rowIndex);
                return;
            }

            // The row's month, for example "3", becomes index 2 and is passed as both bounds, so
            // the filter below limits eafc_period to the range DateUtils returns for that one
            // month of the row's year.
            Date[] startEndDateArr = DateUtils.getStartAndEndDate(DateUtils.getYear(year), Integer.parseInt(month) - 1, Integer.parseInt(month) - 1);

            // A number is accepted only if a voucher with status VAR_2 exists for that number,
            // type, organisation, book type and month; unlike the pre-fill query, this check does
            // not require the voucher to be outside a volume.
            QFilter filter = new QFilter("eafc_vouchernum",QCP.equals,voucherNum)
                    .and("eafc_data_stauts",QCP.equals,EafcVoucherConstant.DataStauts.VAR_2.getValue())
                    .and("eafc_voucher_type",QCP.equals,voucherType)
                    .and("eafc_arcorg",QCP.equals,org.getPkValue())
                    .and("eafc_book_type",QCP.equals,bookType.getPkValue())
                    .and("eafc_period",QCP.large_than_or_equals,startEndDateArr[0])
                    .and("eafc_period",QCP.less_than_or_equals,startEndDateArr[1]);
            //query查询 如果不存在提示 凭证号不存在
            if(!QueryServiceHelper.exists("eafc_voucher",filter.toArray())){
                this.getView().showTipNotification("凭证号不存在");
                this.getModel().setValue(name,null,rowIndex);
                return;
            }
            //比较两字段的大小 起始凭证号< 结束凭证号,否则提示
            String voucherEnd = (String)this.getModel().getValue(VOUCHER_END, rowIndex);
            if(StringUtil.isNotBlank(voucherStart)&&StringUtil.isNotBlank(voucherEnd)){
                if(voucherEnd.compareTo(voucherStart)<=0){
                    this.getView().showTipNotification("凭证号(起始) 不能大于或等于 凭证号(结束)");
                    this.getModel().setValue(name,null,rowIndex);
                    return;
                }
            }

        }else if(CASE_NO.equals(name)){
            //校验案卷号是否可用
            //校验案卷号唯一(列表中唯一,档案数据中唯一)
            if(checkVolumeRepeat(e)) return;
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

    }

    /**
     * Returns the management standard for the chosen classification in the default scheme, or null
     * when organisation or book type is unset; the OK handler refuses to build volumes when this
     * is null.
     */
    private ManagementStandard getManagementStandard() {
        CategoryScheme categoryScheme = getCategoryScheme();
        DynamicObject businessType = (DynamicObject)this.getModel().getValue("eafc_classification");
        if(categoryScheme == null){
            return null;
        }
        ManagementStandard manager = categoryScheme.getManagementStandard(businessType.getLong("id"));
        return manager;
    }

    /**
     * Builds the default category scheme from the header organisation and book type; a new
     * CategoryManagerHelper is created on every call, and null is returned when either value is
     * unset.
     */
    private CategoryScheme getCategoryScheme() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("eafc_arcorg");
        DynamicObject bookType = (DynamicObject)this.getModel().getValue("eafc_book_type");
        if(org == null || bookType == null){
            return null;
        }
        CategoryManagerHelper helper=new CategoryManagerHelper(org.getLong("id"),bookType.getLong("id"));
        CategoryScheme categoryScheme = helper.defaultScheme();
        return categoryScheme;
    }

    /**
     * Closing the form releases the case numbers this page reserved in the management standard,
     * keyed by the view's page id.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //清除当前页面组卷占用的号,方便下次使用
        this.clearPageVolumeNos();
    }

    /**
     * 校验组卷的重复性
     */
    private boolean checkVolumeRepeat(PropertyChangedArgs e) {
        // Returns true after rejecting and clearing the case number of the changed row, false when
        // the number is blank or passes every check. Checks run in this order: the standard's
        // range rule, whose digit count appears in the tip, then uniqueness among the other grid
        // rows, then absence from the set of case numbers already archived.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        String volumeNo = (String)this.getModel().getValue(CASE_NO,rowIndex);
        if(StringUtils.isNotBlank(volumeNo)) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("eafc_arcorg");
            DynamicObject businessType = (DynamicObject)this.getModel().getValue("eafc_classification");
            DynamicObject bookType = (DynamicObject)this.getModel().getValue("eafc_book_type");
            CategoryManagerHelper helper=new CategoryManagerHelper(org.getLong("id"),bookType.getLong("id"));
            CategoryScheme categoryScheme = helper.defaultScheme();
            ManagementStandard manager = categoryScheme.getManagementStandard(businessType.getLong("id"));
            //管理标准 填写案卷号 校验是否合规
            if(!manager.isInRange(volumeNo)){
                this.getView().showTipNotification(String.format("案卷号录入不符合要求,请重新输入%s位案卷号!",manager.getVolumeDigit()));
                this.getModel().setValue(CASE_NO,"",rowIndex);
                return true;
            }
            //校验档案中是否存在(已经生成的档案)

            Set<String> existVolumeSet = manager.getExistVolumeSet();
            //列表中 案卷号不能重复
            DynamicObjectCollection entryCol = this.getModel().getEntryEntity(ENTRYENTITY);
            // The changed row is skipped so a number never clashes with itself; a match in any
            // other row rejects it.
            for(int i =0;i<entryCol.size();i++){
                DynamicObject entry = entryCol.get(i);
                String caseNo = entry.getString(CASE_NO);
                if(i == rowIndex){
                    continue;
                }
                if(volumeNo.equals(caseNo)){
                    this.getView().showTipNotification("列表中存在重复案卷号,请重新输入!");
                    this.getModel().setValue(CASE_NO,"",rowIndex);
                    return true;
                }
            }
            if(existVolumeSet.contains(volumeNo)) {
                this.getView().showTipNotification("存在已归档的案卷号,请重新输入!");
                this.getModel().setValue(CASE_NO,"",rowIndex);
                return true;
            }

        }
        return false;
    }

    /**
     * Does nothing unless organisation, classification and book type are all set, since all three
     * are needed to reach the management standard.
     */
    private void clearPageVolumeNos() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("eafc_arcorg");
        DynamicObject businessType = (DynamicObject)this.getModel().getValue("eafc_classification");
        DynamicObject bookType = (DynamicObject)this.getModel().getValue("eafc_book_type");
        if(org != null && businessType != null && bookType != null) {
            CategoryManagerHelper helper=new CategoryManagerHelper(org.getLong("id"),bookType.getLong("id"));
            CategoryScheme categoryScheme = helper.defaultScheme();
            Object categoryObj = categoryScheme.getManagementStandard(businessType.getLong("id"));
            ManagementStandard manager = (ManagementStandard) categoryObj;
            manager.removePageCacheVolume(this.getView().getPageId());

        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        // The cached number of each row being deleted is released before deletion.
        DynamicObject org = (DynamicObject)this.getModel().getValue("eafc_arcorg");
        DynamicObject businessType = (DynamicObject)this.getModel().getValue("eafc_classification");
        DynamicObject bookType = (DynamicObject)this.getModel().getValue("eafc_book_type");
        // All three header values are needed to reach the management standard; if any is missing,
        // rows are deleted with no number handed back.
        if(org != null && businessType != null && bookType != null) {
            e.getEntryProp();
            CategoryManagerHelper helper=new CategoryManagerHelper(org.getLong("id"),bookType.getLong("id"));
            CategoryScheme categoryScheme = helper.defaultScheme();
            ManagementStandard manager = categoryScheme.getManagementStandard(businessType.getLong("id"));
            //删除案卷号,供二次生成使用
            for (int rowIndex : rowIndexs) {
                // Case numbers are read before deletion, while the indexes still point at the rows
                // being removed.
                String caseNo = (String)this.getModel().getValue(CASE_NO, rowIndex);
                manager.removeCacheVolumeNum(caseNo);
            }
        }
    }

    /**
     * Collects the names of missing fields into one tip and returns true if any are missing. Year
     * and month are always required, the voucher type unless it is the field being edited, and the
     * start number only when the end is edited. Example: editing the end while type and start are
     * blank shows one tip naming both.
     */
    private boolean mustFieldCheck(Date year, String month, String voucherType, String voucherStart,String name) {
        List<String> mustList = new ArrayList<>();
        if(year==null){mustList.add("年度");}
        if(StringUtil.isBlank(month)){mustList.add("月份");}
        if(StringUtil.isBlank(voucherType)){
            if(!name.equals(VOUCHER_TYPE)){
                mustList.add("凭证字");
            }
        }
        if(VOUCHER_END.equals(name)){
            if(StringUtil.isBlank(voucherStart)){mustList.add("凭证号(起始)");}
        }

        if(!mustList.isEmpty()) {
            String mustStr = String.join(",",mustList);
            this.getView().showTipNotification("请录入" + mustStr);
            return true;
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

    }


    /**
     * Handles the picker cells and the OK button; a picker cell opens the eafc_manual_select_vou
     * report as a modal form and relies on closedCallBack to store what was picked.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (VOUCHER_TYPE.equals(key)||VOUCHER_START.equals(key)||VOUCHER_END.equals(key)){
            // All values come from the grid's current row, which is also the row closedCallBack
            // later writes into.
            int selectRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            Date year = (Date) this.getModel().getValue(ACCOUNT_YEAR,selectRow);
            String month = (String) this.getModel().getValue(ACCOUNT_MONTH,selectRow);
            String voucherType = (String) this.getModel().getValue(VOUCHER_TYPE,selectRow);
            String voucherStart = (String) this.getModel().getValue(VOUCHER_START,selectRow);
            DynamicObject org = (DynamicObject)this.getModel().getValue("eafc_arcorg");
            DynamicObject bookType = (DynamicObject)this.getModel().getValue("eafc_book_type");

            //选择前置校验
            if(mustFieldCheck(year, month, voucherType, voucherStart,key)){
                return;
            }
            // Field 2 of Calendar is MONTH, so the period passed to the picker is the row's year
            // date moved to the zero-based month; for month "3" that is index 2.
            Calendar calendar = DateUtils.getCalendar(year);
            calendar.set(2,Integer.parseInt(month)-1);

            ReportShowParameter showParameter = new ReportShowParameter();
            showParameter.setFormId("eafc_manual_select_vou");
            showParameter.setCustomParam("eafc_arcorg",org.getLong("id"));
            showParameter.setCustomParam("eafc_book_type",bookType.getLong("id"));

            showParameter.setCustomParam("eafc_period", DateUtils.format(calendar.getTime()));
            // The branches differ in callback id, CUS_TYPE value and extra filters: both number
            // pickers receive the voucher type, and the end picker also receives the chosen start
            // number as startnum.
            if(VOUCHER_TYPE.equals(key)){
                showParameter.setCloseCallBack(new CloseCallBack(this,"MANUAL_VOUCHER_TYPE_CLOSE_BACK"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("CUS_TYPE",VOUCHER_TYPE);
                showParameter.setCaption("凭证字");
                this.getView().showForm(showParameter);
            }else if(VOUCHER_START.equals(key)){
                String value = (String)this.getModel().getValue(VOUCHER_END, selectRow);
                String type = (String) this.getModel().getValue(VOUCHER_TYPE, selectRow);
                if(StringUtil.isBlank(type)){
                    this.getView().showTipNotification("请选择凭证字");
                    return;
                }
                showParameter.setCloseCallBack(new CloseCallBack(this,MANUAL_VOUCHER_NUM_START_CLOSE_BACK));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("CUS_TYPE","eafc_vouchernum");
                showParameter.setCustomParam("type",type);
                showParameter.setCaption("凭证号");
                this.getView().showForm(showParameter);
            }else if(VOUCHER_END.equals(key)){
                String value = (String)this.getModel().getValue(VOUCHER_START, selectRow);
                String type = (String) this.getModel().getValue(VOUCHER_TYPE, selectRow);
                if(StringUtil.isBlank(value)){
                    this.getView().showTipNotification("请选择凭证号(起始)");
                    return;
                }
                if(StringUtil.isBlank(type)){
                    this.getView().showTipNotification("请选择凭证字");
                    return;
                }
                showParameter.setCloseCallBack(new CloseCallBack(this,MANUAL_VOUCHER_NUM_END_CLOSE_BACK));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("CUS_TYPE","eafc_vouchernum");
                showParameter.setCustomParam("startnum",value);
                showParameter.setCustomParam("type",type);
                showParameter.setCaption("凭证号");
                this.getView().showForm(showParameter);
            }
        }else if("btnok".equals(key)){
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

            //校验必填项
            List<String> isNullList = entryEntity.stream().filter(item ->
                    StringUtil.isBlank(item.getString(VOUCHER_START)) ||
                            StringUtil.isBlank(item.getString(VOUCHER_TYPE)) ||
                            StringUtil.isBlank(item.getString(ACCOUNT_MONTH)) ||
                            item.getDate(ACCOUNT_YEAR) == null
            ).map(item -> entryEntity.indexOf(item) + 1 + "").collect(Collectors.toList());
            // Row numbers in the message are one-based positions taken from indexOf; every row
            // missing its start, type, month or year is listed in one tip, and nothing is built.
            if(!isNullList.isEmpty()){
                this.getView().showTipNotification(String.join(",", isNullList)+"行必填字段不能为空");
                return;
            }

            // Rows are grouped by year, month text and voucher type joined with hyphens; only rows
            // in one group are compared, because rows in different groups select different
            // vouchers in createVolume.
            Map<String, List<DynamicObject>> collectMap = entryEntity.stream()
                    .collect(Collectors.groupingBy(item -> DateUtils.getYear(item.getDate(ACCOUNT_YEAR)) + "-" + item.getString(ACCOUNT_MONTH) + "-" + item.getString(VOUCHER_TYPE)));

            //按 年度-月份-凭证字 分组, 判断组内凭证号范围是否有交集
            List<String> intersectionRows = new ArrayList<>();
            collectMap.entrySet().stream().forEach(collect ->{
                List<DynamicObject> typeList = collect.getValue();
                List<DynamicObject> intersectionList = new ArrayList<>();
                // A row is reported when its range overlaps that of any other row in its group, so
                // both rows of an overlapping pair are listed. Example: 0001–0010 and 0005 with no
                // end overlap, since the single number 0005 lies inside the first range.
                intersectionList = typeList.stream().filter(entry ->
                        hasIntersection(typeList, entry)
                ).collect(Collectors.toList());

                //判断这些数据的凭证号(起始)和 凭证号(结束)是否在 typeList里的其他数据的凭证号(起始)和末尾是否存在交集

                List<String> reportRows = new ArrayList<>();
                intersectionList.forEach(item ->
                        reportRows.add(entryEntity.indexOf(item) + 1 + ""));
                intersectionRows.addAll(reportRows);
                if(!reportRows.isEmpty()){
                    // One tip is shown for each group with overlaps, while intersectionRows
                    // gathers rows from all groups so that the build stops if any group has an
                    // overlap.
                    this.getView().showTipNotification(reportRows.stream().distinct().collect(Collectors.joining(",")) + "行在相同会计期间和凭证字下凭证号范围存在交集 ,请检查");
                }
            });
            if(!intersectionRows.isEmpty()){
                return;
            }


            // Volumes need the management standard of the chosen classification; without it no row
            // is built.
            ManagementStandard manager = getManagementStandard();
            if(manager == null){
                this.getView().showTipNotification("当前分类标准不存在,无法组卷");
                return;
            }

            CategoryScheme categoryScheme = getCategoryScheme();

            //是否组卷失败
            AtomicBoolean volumeFlag = new AtomicBoolean(true);
            // Each row runs in its own TX.required scope, so a KDBizException marks only that
            // row's work for rollback and later rows are still attempted; other exception types
            // are not caught here and end the loop.
            entryEntity.forEach(entry -> {
                try (TXHandle tx = TX.required()){
                    try {
                        createVolume(metaGen, categoryScheme,entry);
                    }catch (KDBizException e){
                        tx.markRollback();
                        volumeFlag.set(false);
                        this.getView().showTipNotification(e.getMessage());
                    }
                }
            });
            // The form closes only when every row succeeded; after any failure it stays open with
            // the failure tips shown.
            if(volumeFlag.get()){
                this.getView().showSuccessNotification("组卷完成");
                this.getView().close();
            }

        }
    }
    /**
     * Creates one volume for a grid row and links the vouchers in its range to it. The volume id
     * is generated before the pager runs because the base bills receive it before the volume is
     * saved; a failed save throws KDBizException so the caller marks this row's transaction for
     * rollback.
     */
    private void createVolume(ICustomArcMetaGen metaGen, CategoryScheme categoryScheme,DynamicObject entry){

        List<String> isNullList = new ArrayList<>();
        //重新加载档案组织
        DynamicObject arcOrg = (DynamicObject)this.getModel().getValue("eafc_arcorg");
        // The organisation is reloaded as an eafc_arc_org record so that its eafc_orgfield
        // reference can be copied onto the volume.
        arcOrg = BusinessDataServiceHelper.loadSingle(arcOrg.getPkValue(), "eafc_arc_org");
        DynamicObject bookType = (DynamicObject)this.getModel().getValue("eafc_book_type");
        DynamicObject busDyObj = (DynamicObject)this.getModel().getValue("eafc_classification");
        CategorySchemeRow schemeRow = categoryScheme.getCategorySchemeRowByBusId(busDyObj.getLong("id"));
        //获取组卷关键字
        String caseNo = entry.getString(CASE_NO);
        Date year = entry.getDate(ACCOUNT_YEAR);
        String voucherType= entry.getString(VOUCHER_TYPE);
        String voucherStart = entry.getString(VOUCHER_START);
        String voucherEnd = entry.getString(VOUCHER_END);
        // The month is parsed from the row's text; a value that is not an integer throws
        // NumberFormatException, which the OK handler does not catch.
        int month = Integer.parseInt(entry.getString(ACCOUNT_MONTH));

        // Category number, classification number and month give the cycle string, which, together
        // with the year, selects the book number and book total from the scheme row.
        String cateNum = busDyObj.getString("eafc_category.number");
        Long categoryId = busDyObj.getLong("eafc_category.id");
        String busNum = busDyObj.getString("number");
        //整理周期
        String cycleVal = VolumeUtil.getCycleStr(cateNum, busNum, month);

        //获取册号
        SchemeBookDto bookNum = schemeRow.getBookNum(year, cycleVal, null);

        //创建组卷
        DynamicObject volumeObject = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
        // Taking one id from the tk_eafc_volume sequence before saving lets the pager below write
        // it into each base bill's volume relation id.
        Long genLongId = DBServiceHelper.genLongIds("tk_eafc_volume", 1)[0];
        volumeObject.set("id", genLongId);
        volumeObject.set("eafc_org", arcOrg.getDynamicObject("eafc_orgfield"));
        volumeObject.set("eafc_arcorg", arcOrg);
        volumeObject.set("eafc_eafc_book_type", bookType);
        volumeObject.set("eafc_eafc_business",busDyObj);
        Calendar periodCal = Calendar.getInstance();
        periodCal.setTime(year);
        // Month 0 keeps the year date's own month in the period; otherwise the month is set
        // zero-based, so 3 becomes Calendar month 2.
        if(month != 0) {
            periodCal.set(Calendar.MONTH, month - 1);
        }
        volumeObject.set("eafc_eafc_period", periodCal.getTime());
        volumeObject.set("eafc_year", year);
        volumeObject.set("eafc_month", entry.getString(ACCOUNT_MONTH));
        volumeObject.set("eafc_eafc_basedatafield", categoryId);
        // A blank case number is filled by VolumeUtil.getVolumeNo from the partly built volume, so
        // every field set above is already available to it.
        if(StringUtil.isBlank(caseNo)){
            caseNo = VolumeUtil.getVolumeNo(metaGen, volumeObject);
        }
        volumeObject.set("eafc_eafc_volume", caseNo);
        volumeObject.set("eafc_book", bookNum.getBookNum());
        volumeObject.set("eafc_book_total", bookNum.getBookTotal());
        //组卷状态
        volumeObject.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_1.getValue());

        //组卷时间、组卷用户
        Date volumeTime = (Date) this.getModel().getValue("eafc_volume_time");
        if(volumeTime == null){ volumeTime = new Date(); }
        volumeObject.set("eafc_volume_time", volumeTime);
        String volumeUser = (String) this.getModel().getValue("eafc_volume_user");
        if(StringUtil.isBlank(volumeUser)) { volumeUser = RequestContext.get().getUserName(); }
        volumeObject.set("eafc_volume_user", volumeUser);
        volumeObject.set("eafc_eafc_encrypt_type", this.getModel().getValue("eafc_encrypt_type"));
        volumeObject.set("eafc_eafc_eafc_entity_status", 1);
        volumeObject.set("eafc_eafc_open_log", this.getModel().getValue("eafc_open_log"));
        volumeObject.set("eafc_eafc_storage_period", this.getModel().getValue("eafc_storage_period"));
        volumeObject.set("billstatus", "A");
        volumeObject.set("createtime", new Date());

        Date[] startEndDateArr = DateUtils.getStartAndEndDate(DateUtils.getYear(year), month - 1, month - 1);

        // Selects vouchers of the row's type, organisation, book type and month that have status
        // VAR_2 and no volume yet; vouchers already in a volume are passed over without an error.
        QFilter fileFilter = new QFilter("eafc_data_stauts", QCP.equals,EafcVoucherConstant.DataStauts.VAR_2.getValue())
                .and("eafc_voucher_type", QCP.equals,voucherType)
                .and("eafc_arcorg", QCP.equals,arcOrg.getPkValue())
                .and("eafc_book_type", QCP.equals,bookType.getPkValue())
                .and("eafc_volume_relationid",QCP.equals,0L)
                .and("eafc_period",QCP.large_than_or_equals,startEndDateArr[0])
                .and("eafc_period",QCP.less_than_or_equals,startEndDateArr[1]);
        // With no end number only the start number itself matches; otherwise both bounds are
        // inclusive string comparisons, so "0001" to "0010" includes "0005".
        if(StringUtil.isBlank(voucherEnd)){
            fileFilter.and("eafc_vouchernum",QCP.equals,voucherStart);
        }else{
            fileFilter.and("eafc_vouchernum",QCP.large_than_or_equals,voucherStart)
                    .and("eafc_vouchernum",QCP.less_than_or_equals,voucherEnd);
        }

        DynamicObjectCollection fileIds = QueryServiceHelper.query("eafc_voucher",
                "id", fileFilter.toArray());

        // Voucher ids are handled in pages of 1000, which bounds each load and the length of the
        // id list in the IN filter.
        DataPagerExecHelper<DynamicObject> dataHelper = new DataPagerExecHelper<>(fileIds, 1000, new HashMap<>());
        dataHelper.execProvidePager(new IDataPagerExec<DynamicObject>() {
            @Override
            public void pageProvideList(List<DynamicObject> pageList, Map<String, Object> pageParams, int recordIndex,
                                        int size) {
                List<Long> billIds = pageList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                // The voucher ids are used as ids of eafc_base_bill records; each loaded bill gets
                // the new volume id, the volume number and data status VAR_3, then the page goes
                // to syncBaseBillData and is logged with behaviour VAR_4.
                DynamicObject[] baseBillArr = BusinessDataServiceHelper.load("eafc_base_bill",
                        "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                        new QFilter[] { new QFilter("id", QCP.in, billIds) });
                Arrays.stream(baseBillArr).forEach(item -> {
                    item.set("eafc_volume_relationid", volumeObject.getLong("id"));
                    item.set("eafc_volume", volumeObject.getString("eafc_eafc_volume"));

                    item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());

                });

                // 同步基础单据数据
                VolumeUtil.syncBaseBillData(baseBillArr);
                // 保存对应行为日志
                BehaviorSaveService.saveBehavior(baseBillArr, FpyBehaviorLogConstant.Behavior.VAR_4.getValue());

            }
        });

        // The status moves from VAR_1 to VAR_2 only after every page is processed, and mode VAR_2
        // is set, just before the single save.
        volumeObject.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_2.getValue());
        volumeObject.set("fpy_volume_mode", EafcVolumeConstant.VolumeMode.VAR_2.getValue());

        OperationResult volumeOpResult = OperationServiceHelper.executeOperate("save", "eafc_volume",
                new DynamicObject[]{volumeObject}, OperateOption.create());
        // On failure the detailed errors go to the log and the user sees a short message; the
        // thrown exception carries the same message, which the OK handler shows again.
        if(!volumeOpResult.isSuccess()) {
            String msg = "卷号:" + volumeObject.getString("eafc_eafc_volume") + " 组卷失败";
            log.warn("失败原因:" + volumeOpResult.getAllErrorOrValidateInfo());

            this.getView().showTipNotification(msg);
            throw new KDBizException(msg);
        }else{
            this.getView().showSuccessNotification("卷号:"+ volumeObject.getString("eafc_eafc_volume") + " 组卷成功");

        }


    }
    /**
     * True when the entry's range overlaps the range of any other row in the list; the identity
     * check skips the entry itself.
     */
    private static boolean hasIntersection(List<DynamicObject> typeList, DynamicObject entry) {
        String oplStart = entry.getString(VOUCHER_START);
        String oplEnd = entry.getString(VOUCHER_END);
        for (DynamicObject dyObj : typeList) {
            if(dyObj == entry){
                continue;
            }
            String start = dyObj.getString(VOUCHER_START);
            String end = dyObj.getString(VOUCHER_END);
            if(hasIntersection(oplStart, oplEnd, start, end)){
                return true;
            }
        }
        return false;
    }
    /**
     * Treats each blank end as equal to its start, then tests closed-interval overlap in string
     * order: oplEnd is not before start and oplStart is not after end. Example: 0003–0005 against
     * 0005–0008 overlaps at 0005, while 0003–0004 against 0005 does not.
     */
    private static boolean hasIntersection(String oplStart, String oplEnd, String start, String end) {
        //结束号为空时按单个凭证号处理, 判断两个区间是否重叠
        if(StringUtil.isBlank(end)){
            end = start;
        }
        if(StringUtil.isBlank(oplEnd)){
            oplEnd = oplStart;
        }
        if (oplEnd.compareTo(start) >= 0  && oplStart.compareTo(end) <= 0) {
            if(oplStart.compareTo(end) <= 0 && oplEnd.compareTo(start) >= 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the picked value into the grid's current row according to the action id; the write
     * fires propertyChanged, so a picked number is validated and a picked type clears both
     * numbers. When no data is returned nothing changes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        if (returnData != null) {
            JSONObject obj = (JSONObject)returnData;
            int selectRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            if(MANUAL_VOUCHER_NUM_START_CLOSE_BACK.equals(actionId)){
                this.getModel().setValue(VOUCHER_START,obj.get("eafc_vouchernum"),selectRow);
            }else if(MANUAL_VOUCHER_NUM_END_CLOSE_BACK.equals(actionId)){
                this.getModel().setValue(VOUCHER_END,obj.get("eafc_vouchernum"),selectRow);
            }else if(MANUAL_VOUCHER_TYPE_CLOSE_BACK.equals(actionId)){
                this.getModel().setValue(VOUCHER_TYPE,obj.get("eafc_voucher_type"),selectRow);
            }
        }
    }

    /**
     * Required by CellClickListener; neither cell handler changes the form.
     */
    @Override
    public void cellClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        int row = evt.getRow();

    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        int row = evt.getRow();

    }

}
