package kd.eafc.collect.formplugin.sort;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.CategorySchemeRow;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcCategoryManagerConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.category.SchemeBookDto;
import kd.eafc.common.dto.category.VolumeGenDto;
import kd.eafc.common.exception.EafcVolumeException;
import kd.eafc.common.helper.AutoVolumeHelper;
import kd.eafc.common.plugin.AbstractCommonBillPlugin;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 整理案卷抽象插件
 */
public abstract class AbstractVoucherVolumeBillPlugin  extends AbstractCommonBillPlugin implements BeforeF7SelectListener, CellClickListener,
        TabSelectListener {
    private static final Log log = LogFactory.getLog(AbstractVoucherVolumeBillPlugin.class);

    /**
     * Custom-parameter key for the opening mode; beforeBindData, afterCreateNewData and
     * afterDoOperation compare its value with fixed strings such as eafc_voucher_volume_select_add
     * to decide which tab to show, what to fill and what to do after a save. A missing value
     * matches none of the branches.
     */
    public final static String PARAMS_INPUTTYPE = "PARAMS_INPUTTYPE";
    public final static String PARAMS_INPUTBUSINESS = "PARAMS_INPUTBUSINESS";
    public final static String PARAMS_ID = "PARAMS_ID";
    /**
     * Custom-parameter key for a JSONArray of base bill ids. Every reader casts the elements to
     * Long, or passes the first one on, and uses the first id as the source of organization, book
     * type and business, so callers must put Long ids in it.
     */
    public final static String PARAMS_IDS = "PARAMS_IDS";
    /**
     * Action id of the close callback for the mask popup. closedCallBack matches it to write the
     * returned type and message back into eafc_maskmsg.
     */
    public final static String VOLUME_MASK_TAB = "VOLUME_MASK_TAB";
    public final static String VOLUME_SHOW_BOOK_CACHE_KEY = "VOLUME_SHOW_BOOK_CACHE_KEY";
    /**
     * Page-cache key for a Base64-serialized FilterParameter. initInfoByParent and
     * initInfoValueByParent write it, and defaultFilter reads it and applies it to
     * eafc_billlistap.
     */
    public final static String DEFAULT_FILTER_CACHE_KEY = "DEFAULT_FILTER_CACHE_KEY";
    /**
     * Page-cache flag. Once it holds TRUE, beforeClosed turns off the data-change check, so the
     * view closes without asking about unsaved edits. Each closing button sets it just before
     * calling close.
     */
    public final static String CACHE_CLOSE_NO_TIP = "CACHE_CLOSE_NO_TIP";
    /**
     * 初始化布局属性
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Sets up the layout for each opening mode. Both list add and list edit, and deal-edit,
        // show the bill tab in edit status, and deal-edit also hides the volume build button.
        // Select-list shows the volume list with the default filter. Select-add shows the bill tab
        // in edit status with the build and mask buttons hidden. Every known mode hides the tab
        // navigation, and an unknown or missing mode leaves the tabs as they are.
        super.beforeBindData(e);
        log.info("进入整理案卷抽象插件 beforeBindData方法");
        Tab tabap = this.getControl("eafc_tabap");
        FormShowParameter params = this.getView().getFormShowParameter();
        IFormView parentView = this.getView().getParentView();
        String inputType = (String) params.getCustomParam(PARAMS_INPUTTYPE);
        Map<String, Object> customParams = params.getCustomParams();
        if(customParams == null){
            log.info("beforeBindData方法, customParams:= null");
        }else{
            log.info("beforeBindData方法, customParams:= " + customParams.toString());
        }
        // In this class the mask message is written only by closedCallBack and the cancel-mask
        // button, so the field itself stays read-only whatever the mode.
        this.getView().setEnable(false,"eafc_maskmsg");
        if ("eafc_voucher_volume_list_add".equals(inputType)) {
            //初始化最外层
            this.getView().setFormTitle(new LocaleString("新增/编辑案卷"));
            showAndHideByTab("eafc_tabbillpage");
            hideTab();
            this.getView().setStatus(OperationStatus.EDIT);
        } else if ("eafc_voucher_volume_list_edit".equals(inputType)) {
            this.getView().setFormTitle(new LocaleString("新增/编辑案卷"));
            showAndHideByTab("eafc_tabbillpage");
            hideTab();
            this.getView().setStatus(OperationStatus.EDIT);
        } else if("eafc_voucher_volume_deal_edit".equals(inputType)){
            //整理案卷
            this.getView().setFormTitle(new LocaleString("编辑案卷"));
            showAndHideByTab("eafc_tabbillpage");
            hideTab();
            this.getView().setVisible(false, "eafc_volume_btn");
            this.getView().setStatus(OperationStatus.EDIT);
        } //选择案卷页面
        else if("eafc_voucher_volume_select_list".equals(inputType)){
            //初始化最外层
            initInfoByParent();
            showAndHideByTab("eafc_tablistpage");
            hideTab();
            defaultFilter();
        }
        else if("eafc_voucher_volume_select_add".equals(inputType)){
            // Same ordering as the select-list branch: the default filter is cached here and
            // applied by defaultFilter at the end of this branch, even though the bill tab is the
            // one shown.
            initInfoByParent();
            showAndHideByTab("eafc_tabbillpage");
            hideTab();
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().setVisible(false, "eafc_volume_btn","eafc_mask_btn");
            defaultFilter();
        }
        log.info("整理案卷抽象插件 beforeBindData方法执行完成");
    }

    //选择新增案卷时填充来自单据的数据
    protected void initAddInfoByParent() {
        // Fills the summary fields of a new volume from the passed bills. It reads organization,
        // book type and business that are already on the model, sorts the bills, and derives file
        // count, encrypt type, bill number range and start and end dates, then recomputes book
        // numbers. It depends on initInfoValueByParent having set those three fields first; a null
        // organization, book type or business makes the getLong calls below throw.
        CategoryScheme categoryScheme = getCategorySchemeCache();
        //初始化最外层
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        DynamicObject bookType = (DynamicObject) this.getModel().getValue("eafc_eafc_book_type");
        DynamicObject business = (DynamicObject) this.getModel().getValue("eafc_eafc_business");

        FormShowParameter parameter = this.getView().getFormShowParameter();
        JSONArray paramIds = (JSONArray) parameter.getCustomParam(PARAMS_IDS);
        AutoVolumeHelper helper = new AutoVolumeHelper(arcOrg.getLong("id"), bookType.getLong("id"), business.getString("number"), null, null);
        //业务排序字段
        String sortSql = String.join(",", VolumeUtil.getBusinessSortField(business.getString("number")));

        DynamicObject[] baseArr = null;
        //扫描组卷 做不同的排序
        Object scanVolumeParam = parameter.getCustomParam("scanVolume");
        // Boolean.TRUE.equals keeps a missing or non-Boolean scanVolume parameter on the
        // file-order branch. Only a real Boolean true sorts by time.
        if (Boolean.TRUE.equals(scanVolumeParam)) {
            baseArr = helper.sortInVolumeTime(null, paramIds);
        }else{
            baseArr = helper.sortInVolumeFile(null, paramIds, "id,eafc_volume,eafc_book_relationid,eafc_file_code,eafc_period,eafc_business,eafc_volume_serial_no,createtime,eafc_encrypt_type,eafc_entity_status," + sortSql);
        }
        // The range is computed from the sorted array, so the start and end of the number range
        // follow the sort order chosen above. The returned JSON supplies the billnumrange,
        // startTime and endTime keys read below.
        JSONObject billRangeRet = VolumeUtil.getBillRange(baseArr, false);

        // File count is the size of the passed id array, not the number of bills the sort
        // returned.
        this.getModel().setValue("eafc_filecount", paramIds.size());
        // Encrypt type comes from the scheme row of the business. With no default scheme, or no
        // row for this business, the field keeps whatever value it had.
        if(categoryScheme != null){
            CategorySchemeRow categorySchemeRow = categoryScheme.getCategorySchemeRowByBusId(business.getLong("id"));
            if(categorySchemeRow != null){
                this.getModel().setValue("eafc_eafc_encrypt_type", categorySchemeRow.getEncryptType());
            }
        }
        this.getModel().setValue("eafc_billnumrange", billRangeRet.get("billnumrange"));
        this.getModel().setValue("eafc_billdatestart", billRangeRet.get("startTime"));
        this.getModel().setValue("eafc_billdateend", billRangeRet.get("endTime"));
        //册数特殊换算
        updateBookNum();
    }

    /**
     * Copies organization, general organization, book type, business, year, month and period from
     * the first passed base bill into the new volume and locks those fields. It then caches a
     * default filter for volumes of the same organization, book type, business, year and month.
     * When the default scheme has a management standard for the business, it also generates the
     * catalogue, volume number, volume name, manager, entity status and box data. With no ids it
     * does nothing; it throws KDBizException if the first bill has no organization, book type or
     * business.
     */
    protected void initInfoValueByParent() {
        //填充来自单据的数据
        FormShowParameter parameter = this.getView().getFormShowParameter();
        JSONArray paramIds = (JSONArray) parameter.getCustomParam(PARAMS_IDS);
        String inputType = (String) parameter.getCustomParam(PARAMS_INPUTTYPE);
        if (paramIds != null && !paramIds.isEmpty()) {
            BillList billList = this.getControl("eafc_billlistap");
            //取第一条单据的数据
            Long firstParamId = (Long)paramIds.get(0);
            DynamicObject inputBaseBill = QueryUtil.getDynamicObjectOrId("eafc_base_bill", firstParamId);
            DynamicObject arcOrg = inputBaseBill.getDynamicObject("eafc_arcorg");
            DynamicObject bookType = inputBaseBill.getDynamicObject("eafc_book_type");
            DynamicObject business = inputBaseBill.getDynamicObject("eafc_business");
            if (arcOrg == null) {
                throw new KDBizException("当前选择数据的归档组织不存在,请确认组织再重新进入");
            }
            if (bookType == null) {
                throw new KDBizException("当前选择数据的账簿类型不存在,请确认账簿类型再重新进入");
            }
            if (business == null) {
                throw new KDBizException("当前选择数据的三级门类不存在,请确认三级门类再重新进入");
            }
            // Reloads the archive organization by primary key from eafc_arc_org, then sets it on
            // the model and derives the general organization from the loaded object.
            arcOrg = BusinessDataServiceHelper.loadSingle(arcOrg.getPkValue(),"eafc_arc_org");
            this.getModel().setValue("eafc_arcorg", arcOrg);
            DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(arcOrg);
            this.getModel().setValue("eafc_general_org", generalOrg);
            this.getModel().setValue("eafc_eafc_book_type", bookType);
            this.getModel().setValue("eafc_eafc_business", business);

            Date periodDate = inputBaseBill.getDate("eafc_period");
            //默认会计期间
            Calendar calendar = Calendar.getInstance();
            if (periodDate != null) {
                calendar.setTime(periodDate);
            }
            //默认当前年的开始和结束年
            Calendar startYearCal = Calendar.getInstance();
            // The window runs from January 1 at 00:00:00.000 to December 31 at 23:59:59 of the
            // period's year. For example, a period in May of year Y gives Y-01-01 00:00:00 through
            // Y-12-31 23:59:59, and month "5" in the filter.
            startYearCal.set(calendar.get(Calendar.YEAR), 0, 1, 0, 0, 0);
            startYearCal.set(Calendar.MILLISECOND, 0);

            Calendar endYearCal = Calendar.getInstance();
            endYearCal.set(calendar.get(Calendar.YEAR), 11, 31, 23, 59, 59);
            //默认当前年的日期
            QFilter qFilterDate = new QFilter("eafc_year", ">=", startYearCal.getTime()).and("eafc_year", "<=", endYearCal.getTime());
            //组装listFilter
            QFilter listFilter = new QFilter("eafc_arcorg", "=", arcOrg.getPkValue())
                    .and("eafc_eafc_book_type", "=", bookType.getPkValue())
                    .and("eafc_eafc_business", "=", business.getPkValue())
                    .and(qFilterDate)
                    .and("eafc_month", "=", String.valueOf(calendar.get(Calendar.MONTH) + 1));
            FilterParameter filterParameter = new FilterParameter();
            filterParameter.setFilter(listFilter);
            //给用户带出可选择的默认
            String filterBase64 = SerializationUtils.serializeToBase64(filterParameter);
            // The filter is cached rather than applied here. defaultFilter applies it to the bill
            // list when the list is bound.
            this.getView().getPageCache().put(DEFAULT_FILTER_CACHE_KEY, filterBase64);

            // Calendar.MONTH counts from zero, so adding 1 turns May (4) into "5". The same
            // one-based string goes into the filter above, eafc_month and the period lookup.
            String monthStr = String.valueOf(calendar.get(Calendar.MONTH) + 1);
            // eafc_year receives the whole period date, which may be null. getPeriodByYearAndMonth
            // then combines that date with the month string to produce eafc_eafc_period.
            this.getModel().setValue("eafc_year", periodDate);
            this.getModel().setValue("eafc_month", monthStr);
            Date period = VolumeUtil.getPeriodByYearAndMonth(periodDate, monthStr);
            this.getModel().setValue("eafc_eafc_period",period);

            // Locks the fields copied from the source bill, plus the entity status computed below,
            // so the user cannot change them on this screen.
            this.getView().setEnable(false, "eafc_org", "eafc_eafc_book_type", "eafc_eafc_business", "eafc_year", "eafc_month", "eafc_eafc_eafc_entity_status");

            //获取分类方案
            CategoryScheme categoryScheme = getCategorySchemeCache();
            // Numbering and box defaults apply only when the organization and book type have a
            // default scheme and that scheme has a management standard for the business. Otherwise
            // catalogue, number, name and box fields stay empty.
            if(categoryScheme != null){
                ManagementStandard standard = categoryScheme.getManagementStandard(business.getLong("id"));
                ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
                //先设置好编号和名称
                if(standard != null){
                    //编制方式匹配逻辑
                    Date year = (Date)this.getModel().getValue("eafc_year");
                    this.getModel().setValue("eafc_catalogue", standard.getCatalogueNum());
                    DynamicObject currentVolumeObj =  this.getModel().getDataEntity();
                    // The number and name are generated after organization, book type, business,
                    // year, month and catalogue are already on the data entity, because the
                    // generators receive the whole entity. The name also receives the first bill
                    // id.
                    this.getModel().setValue("eafc_eafc_volume",metaGen.generateVolumeNum(currentVolumeObj,null,null));
                    String volumeName = metaGen.generateVolumeName(this.getModel().getDataEntity(), firstParamId);
                    this.getModel().setValue("eafc_volume_name",volumeName);
                    //案卷管理人
                    DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
                    if (creator != null) {
                        this.getModel().setValue("eafc_volume_user", creator.getString("name"));
                    }
                    // Mode "2" hides the box section. Mode "1" is the mode afterDoOperation checks
                    // before it saves box data.
                    String paperManageMode = CategoryManagerHelper.getPaperManageMode(business.getString("number"));
                    //纸质管理方式隐藏箱信息
                    if ("2".equals(paperManageMode)) {
                        this.getView().setVisible(Boolean.FALSE, "eafc_box_info");
                    }
                    //根据所选单据设置实体状态
                    Object[] idArr = paramIds.toArray();
                    // Works out the entity status from all passed bills and writes it to the model
                    // as a side effect. The returned value decides which of the two box branches
                    // below runs.
                    String volumeEntityStatus = setEafcEntityStatus(idArr, inputBaseBill);
                    //该实体状态下箱信息不可编辑
                    if (EafcVolumeConstant.EafcEafcEntityStatus.VAR_1.getValue().equals(volumeEntityStatus)) {
                        this.getView().setEnable(false, "eafc_box_num");
                        this.getView().setEnable(false, "eafc_box_name");
                        this.getView().setEnable(false, "eafc_box_width");
                    } else {
                        ICustomArcMetaGen arcMetaGen = new CustomArcMetaGenImpl();
                        DynamicObject boxObj = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_soft_box");
                        boxObj.set("eafc_arcorg", arcOrg);
                        boxObj.set("eafc_business", business);
                        boxObj.set("eafc_box_name", volumeName);
                        boxObj.set("eafc_volume", metaGen.generateVolumeNum(currentVolumeObj, null, null));
                        boxObj.set("eafc_year", year);
                        boxObj.set("eafc_month", monthStr);
                        boxObj.set("eafc_general_org", generalOrg);
                        boxObj.set("eafc_book_type", bookType);
                        String boxNum = arcMetaGen.generateArchiveBoxNum(boxObj, this.getModel().getDataEntity());
                        String boxName = volumeName;
                        boxObj.set("eafc_box_num", boxNum);
                        boxObj.set("eafc_box_name", boxName);
                        DynamicObject[] dynamicObjects = new DynamicObject[]{boxObj};
                        // The box is serialized as a one-element array of its own type, so it can
                        // be kept as a string in the page cache.
                        String serialzedString = DynamicObjectSerializeUtil.serialize(dynamicObjects,boxObj.getDynamicObjectType());
                        this.getPageCache().put("boxObj", serialzedString);
                        this.getModel().setValue("eafc_box_num", boxNum);
                        this.getModel().setValue("eafc_box_name", boxName);
                    }
                }
            }
        }
    }

    /**
     * 根据选择的单据来设置卷的状态
     */
    private String setEafcEntityStatus(Object [] idArr,DynamicObject dynamicObject){
        // Loads the passed bills using the first bill's type and maps their entity statuses to a
        // volume status. A scan volume always gets VAR_2. Otherwise, bills that include both base
        // status VAR_1 and VAR_2 give VAR_3, VAR_1 alone gives VAR_1, and VAR_2 alone gives VAR_2.
        // If nothing matches, or no bills load, the status is "1". For example, the statuses
        // VAR_1, VAR_1, VAR_2 yield VAR_3.
        DynamicObject[] baseBillObjs = BusinessDataServiceHelper.load(idArr, dynamicObject.getDynamicObjectType());
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object scanVolume = parameter.getCustomParam("scanVolume");
        //最终的实体状态
        String finalVariable = null;
        if(scanVolume != null && Boolean.TRUE.equals(scanVolume)){
            finalVariable = EafcVolumeConstant.EafcEafcEntityStatus.VAR_2.getValue();
        }else{
            List<String> eafcEntityStatus = Arrays.stream(baseBillObjs).map(obj -> obj.getString("eafc_entity_status")).collect(Collectors.toList());
            if (!eafcEntityStatus.isEmpty()) {
                //过程变量
                if (eafcEntityStatus.contains(EafcBaseBillConstant.EntityStatus.VAR_1.getValue()) && eafcEntityStatus.contains(EafcBaseBillConstant.EntityStatus.VAR_2.getValue())) {
                    finalVariable = EafcVolumeConstant.EafcEafcEntityStatus.VAR_3.getValue();
                } else if (eafcEntityStatus.contains(EafcBaseBillConstant.EntityStatus.VAR_1.getValue())) {
                    finalVariable = EafcVolumeConstant.EafcEafcEntityStatus.VAR_1.getValue();
                } else if (eafcEntityStatus.contains(EafcBaseBillConstant.EntityStatus.VAR_2.getValue())) {
                    finalVariable = EafcVolumeConstant.EafcEafcEntityStatus.VAR_2.getValue();
                }
            }
        }
        //未匹配时默认为1
        if(finalVariable == null){
            finalVariable = "1";
        }
        // Writes the status to the model before returning it, so callers do not need to set the
        // field themselves.
        this.getModel().setValue("eafc_eafc_eafc_entity_status",finalVariable);
        return finalVariable;
    }

    /**
     * 通过选择的数据填充两级页签
     */
    protected void initInfoByParent() {
        //填充来自单据的数据
        FormShowParameter parameter = this.getView().getFormShowParameter();

        // Builds the select-list filter from the first passed bill. It keeps volumes with the same
        // organization, book type and business, a year within the year of the bill's period, and
        // volume status VAR_2, so only those volumes can be picked for attaching. Unlike
        // initInfoValueByParent, it writes nothing to the model and does not filter by month. It
        // throws KDBizException when organization, book type or business is missing, and does
        // nothing when no ids were passed.
        JSONArray paramIds = (JSONArray)parameter.getCustomParam(PARAMS_IDS);
        String inputType = (String)parameter.getCustomParam(PARAMS_INPUTTYPE);
        if (paramIds != null && !paramIds.isEmpty()) {
            BillList billList = this.getControl("eafc_billlistap");
            DynamicObject inputBaseBill = QueryUtil.getDynamicObjectOrId("eafc_base_bill", paramIds.get(0));
            DynamicObject org = inputBaseBill.getDynamicObject("eafc_arcorg");
            DynamicObject bookType = inputBaseBill.getDynamicObject("eafc_book_type");
            DynamicObject business = inputBaseBill.getDynamicObject("eafc_business");
            if (org == null) {
                throw new KDBizException("当前选择数据的组织不存在,请确认组织再重新进入");
            }
            if (bookType == null) {
                throw new KDBizException("当前选择数据的账簿类型不存在,请确认账簿类型再重新进入");
            }
            if (business == null) {
                throw new KDBizException("当前选择数据的三级门类不存在,请确认三级门类再重新进入");
            }
            Date periodDate = inputBaseBill.getDate("eafc_period");
            //默认会计期间
            Calendar calendar = Calendar.getInstance();
            // If the bill has no period, the current year is used for the year window.
            if(periodDate != null){
                calendar.setTime(periodDate);
            }
            //默认当前年的开始和结束年
            Calendar startYearCal = Calendar.getInstance();
            startYearCal.set(calendar.get(Calendar.YEAR),0,1,0,0,0);
            startYearCal.set(Calendar.MILLISECOND,0);

            Calendar endYearCal = Calendar.getInstance();
            endYearCal.set(calendar.get(Calendar.YEAR),11,31,23,59,59);
            //默认当前年的日期
            QFilter qFilterDate = new QFilter("eafc_year",">=",startYearCal.getTime()).and("eafc_year","<=",endYearCal.getTime());
            //组装listFilter
            QFilter listFilter = new QFilter("eafc_arcorg","=",org.getPkValue())
                    .and("eafc_eafc_book_type","=",bookType.getPkValue())
                    //只过滤业务数据
                    .and("eafc_eafc_business", "=", business.getPkValue())
                    .and("eafc_volume_stauts","=",EafcVolumeConstant.VolumeStauts.VAR_2.getValue())
                    .and(qFilterDate);
            FilterParameter filterParameter = new FilterParameter();
            filterParameter.setFilter(listFilter);
            //给用户带出可选择的默认
            String filterBase64 = SerializationUtils.serializeToBase64(filterParameter);
            // Uses the same key as initInfoValueByParent, so whichever of the two runs last
            // decides the filter that defaultFilter applies.
            this.getView().getPageCache().put(DEFAULT_FILTER_CACHE_KEY,filterBase64);
        }
    }
    
    /**
     * Applies the cached filter to the bill list. An empty or missing entry leaves the list's own
     * filter untouched, so this call only has an effect after one of the init methods has stored a
     * filter.
     */
    protected void defaultFilter(){
        String filterBase64 = this.getView().getPageCache().get(DEFAULT_FILTER_CACHE_KEY);
        if(!"".equals(filterBase64) && filterBase64 != null){
            FilterParameter filterParameter = (FilterParameter)SerializationUtils.deSerializeFromBase64(filterBase64);
            BillList billList = this.getControl("eafc_billlistap");
            billList.setQueryFilterParameter(filterParameter);
        }
    }
    
    /**
     * Hides the navigation bar of eafc_tabap through a metadata update. Switching between the bill
     * and list pages then goes through showAndHideByTab, which is called from beforeBindData and
     * from the add and select buttons in click.
     */
    protected void hideTab(){
        Map<String, Object> data = new HashMap<>();
        data.put("hideNav", true);
        this.getView().updateControlMetadata("eafc_tabap", data);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 框回调 - 前端弹框提示组件
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
    }

    /**
     * 工具栏按钮点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Handles items from both toolbars registered in registerListener. Unknown keys, and the
        // show-book and hide-book items, do nothing.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "eafc_close_btn": {
                // The flag is set before close so that beforeClosed skips the unsaved-changes
                // prompt.
                this.getView().getPageCache().put(CACHE_CLOSE_NO_TIP, "TRUE");
                this.getView().close();
                break;
            }
            case "eafc_mask_btn":{
                // Opens the mask popup in a new main tab in edit status and passes it the current
                // mask message split into type and text. The close callback tagged VOLUME_MASK_TAB
                // writes the result back to this form.
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId("eafc_voucher_mask_pop");
                OpenStyle openStyle = billShowParameter.getOpenStyle();
                //新页签打开
                openStyle.setShowType(ShowType.MainNewTabPage);
                //编辑状态
                billShowParameter.setStatus(OperationStatus.EDIT);
                String maskmsg = (String) this.getModel().getValue("eafc_maskmsg");
                if(StringUtils.isNotBlank(maskmsg)){
                    // The message is stored as "type：msg" with a full-width colon, matching how
                    // closedCallBack joins it. Only the first "：" separates the type; any later
                    // one stays part of the message.
                    String [] split = maskmsg.split("：", 2);
                    // Text without "：" is passed as the type only, and PARAMS_MSG is not set. For
                    // example, "A：B：C" gives type A and message B：C.
                    if(split.length > 0){
                        billShowParameter.setCustomParam("PARAMS_TYPE", split[0]);
                    }
                    if(split.length > 1){
                        billShowParameter.setCustomParam("PARAMS_MSG", split[1]);
                    }
                }
                billShowParameter.setCloseCallBack(new CloseCallBack(this,VOLUME_MASK_TAB));
                this.getView().showForm(billShowParameter);
                break;
            }
            case "eafc_cancelmask_btn":{
                // Clearing the field removes the mask information from the volume. No other field
                // is reset.
                this.getModel().setValue("eafc_maskmsg","");
                break;
            }
            case "eafc_volume_btn": {
                // Building a volume needs a saved row, because the deal form receives only this
                // volume's primary key. exist() queries the database rather than only checking the
                // key on the model.
                if(!exist()){
                    this.getView().showTipNotification("请先保存好数据再组卷!");
                    return;
                }
                Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
                List<Long> rsIds = Arrays.asList(pkValue);
                // Opens the deal form modally in edit status, passing this volume's id as a
                // one-element list and the subclass's input form type.
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId("eafc_voucher_deal");
                billShowParameter.setStatus(OperationStatus.EDIT);
                OpenStyle openStyle = billShowParameter.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                billShowParameter.setCustomParam("PARAMS_VOLUMEIDS", rsIds);
                billShowParameter.setCustomParam("PARAMS_INPUT_FORMTYPE", getInputFormType());
                this.getView().showForm(billShowParameter);
                IFormView parentView = this.getView().getParentView();
                parentView.getPageCache();
                break;
            }
            case "eafc_showbook_btn": {
                break;
            }
            case "eafc_hidebook_btn": {
                break;
            }

            case "eafc_savevolume_btn": {
                // Links the passed bills to the one volume selected in the list, returns that
                // volume's id to the parent and closes without the change prompt. Selecting
                // nothing, or more than one volume, stops with a tip. An EafcVolumeException from
                // the link step is shown as a tip and the form stays open.
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                JSONArray paramsIds = (JSONArray)formShowParameter.getCustomParam(PARAMS_IDS);
                // Each element is cast to Long, so PARAMS_IDS must hold Long values for this
                // button to work.
                List<Long> paramsIdList = paramsIds.stream().map((item) -> (Long)item).collect(Collectors.toList());
                //缓存失效时间
                formShowParameter.getCacheExpireTime();
                BillList billList = this.getControl("eafc_billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification("请选择卷");
                    return;
                }
                String showBookVal = this.getView().getPageCache().get(VOLUME_SHOW_BOOK_CACHE_KEY);
                boolean showBook = Boolean.parseBoolean(showBookVal);
                Object[] primaryPks = selectedRows.getPrimaryKeyValues();
                if (primaryPks.length > 1) {
                    this.getView().showTipNotification("只能选择一个卷");
                    return;
                }
                //更新卷的状态以及卷内材料的位置顺序
                try {
                    VolumeUtil.relationFileAndVolume(paramsIdList, primaryPks[0]);
                }catch (EafcVolumeException exception){
                    this.getView().showTipNotification(exception.getMessage());
                    return;
                }
                this.getView().showSuccessNotification("已保存");

                JSONObject jsonObject = new JSONObject();
                // PARAMS_ID carries the selected primary-key array, which has exactly one element
                // after the checks above.
                jsonObject.put(PARAMS_ID, selectedRows.getPrimaryKeyValues());
                this.getView().returnDataToParent(jsonObject);
                this.getView().getPageCache().put(CACHE_CLOSE_NO_TIP, "TRUE");
                this.getView().close();
                break;
            }
            case "eafc_volumeclose_btn": {
                // Closes without the unsaved-changes prompt, just like the close button.
                this.getView().getPageCache().put(CACHE_CLOSE_NO_TIP, "TRUE");
                this.getView().close();
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turns the data-change check off only when a closing button set the flag. Closing the
        // view any other way keeps the default check.
        super.beforeClosed(e);
        String closeNoTip = this.getView().getPageCache().get(CACHE_CLOSE_NO_TIP);
        if("TRUE".equals(closeNoTip)){
            e.setCheckDataChange(false);
        }
    }

    public boolean exist(){
        // Returns true only when the model has a data entity with a non-null primary key and a row
        // with that key exists in the entity type's table. The database lookup is what tells a
        // saved volume apart from one that has only been filled in on the form.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if(dataEntity == null){
            return false;
        }
        Object pkValue = dataEntity.getPkValue();
        if(pkValue == null){
            return false;
        }
        return QueryServiceHelper.exists(dataEntity.getDynamicObjectType().getName(), pkValue);
    }

    /**
     * 左侧两个tab页面的切换
     *
     * @param evt
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Shows the add toolbar on the bill tab and the list toolbar on any other tab, so only one
        // of the two toolbars is visible at a time.
        String tabKey = evt.getTabKey();
        if ("eafc_tabbillpage".equals(tabKey)) {
            this.getView().setVisible(Boolean.FALSE, "eafc_toolbarap_list");
            this.getView().setVisible(Boolean.TRUE, "eafc_toolbarap_add");
        } else {
            this.getView().setVisible(Boolean.TRUE, "eafc_toolbarap_list");
            this.getView().setVisible(Boolean.FALSE, "eafc_toolbarap_add");
        }
    }


    @Override
    public void click(EventObject evt) {
        // Switches pages for the two buttons registered in registerListener. Clicks on any other
        // control are ignored here.
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "eafc_addvol_btn":
                showAndHideByTab("eafc_tabbillpage");
                break;
            case "eafc_selectvol_btn":
                showAndHideByTab("eafc_tablistpage");
                break;
            default:
                break;
        }
    }

    /**
     * Activates one of the two known tabs. Any other key leaves the current tab active.
     */
    protected void showAndHideByTab(String tab){
        Tab tabap = this.getControl("eafc_tabap");
        //选中编辑状态下的新增和编辑布局
        if ("eafc_tabbillpage".equals(tab)) {
            tabap.activeTab("eafc_tabbillpage");
        } else if ("eafc_tablistpage".equals(tab)) {
            tabap.activeTab("eafc_tablistpage");
        }

    }

    /**
     * 关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Stores the popup's PARAMS_TYPE and PARAMS_MSG joined with a full-width colon, the same
        // format the mask button splits again. A null return leaves the field unchanged. A null
        // part is concatenated as the text "null", so type A with no message gives "A：null".
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        //设置遮蔽信息
        if(VOLUME_MASK_TAB.equals(actionId)){
            JSONObject returnData = (JSONObject)evt.getReturnData();
            if(returnData != null){
                String type = returnData.getString("PARAMS_TYPE");
                String msg = returnData.getString("PARAMS_MSG");
                this.getModel().setValue("eafc_maskmsg",type + "：" + msg);
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        // Registers the listeners the other handlers depend on: clicks on the two page buttons,
        // item clicks on both toolbars, F7 filtering on the business field, and tab selection on
        // eafc_tabap.
        super.registerListener(e);
        this.addClickListeners("eafc_addvol_btn", "eafc_selectvol_btn");
        this.addItemClickListeners("eafc_toolbarap_add", "eafc_toolbarap_list");
        BasedataEdit businessField = this.getControl("eafc_eafc_business");
        businessField.addBeforeF7SelectListener(this);
        Tab tabap = this.getControl("eafc_tabap");
        tabap.addTabSelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // On save, and only when a default category scheme exists for the current organization and
        // book type, sets the option variable EAFC_IS_INIT_SAVE to "true" for the save operation.
        // Without a scheme the variable is not set. Other operations are passed through unchanged.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String optKey = operate.getOperateKey();
        //保存时设置初次保存标识
        if ("save".equals(optKey)) {
            CategoryScheme scheme = getCategorySchemeCache();
            if(scheme != null){
                Long volumeId = (Long)this.getModel().getDataEntity().getPkValue();
                String volumeNum = (String)this.getModel().getValue("eafc_eafc_volume");
                DynamicObject businessType = (DynamicObject) this.getModel().getValue("eafc_eafc_business");
                Date year = (Date) this.getModel().getValue("eafc_year");
                DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
                DynamicObject bookType = (DynamicObject) this.getModel().getValue("eafc_eafc_book_type");
                EafcCategoryManagerConstant.CategoryLevel.VAR_3.getValue();
                ICustomArcMetaGen arcMetaGen = new CustomArcMetaGenImpl();
                VolumeGenDto genDto = new VolumeGenDto();
                genDto.setBookTypeId(bookType.getLong("id"));
                genDto.setOrgId(arcOrg.getLong("id"));
                genDto.setBusinessId(businessType.getLong("id"));
                genDto.setYear(year);
                OperateOption option = operate.getOption();
                option.setVariableValue("EAFC_IS_INIT_SAVE", Boolean.TRUE.toString());
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After a save, select-add mode links the passed bills to the newly saved volume, returns
        // its id to the parent, saves box data when required and closes. Deal-edit mode only
        // reports success and closes. Any other mode does nothing extra.
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        if ("save".equals(optKey)) {
            FormShowParameter params = this.getView().getFormShowParameter();
            Object inputType = params.getCustomParam(PARAMS_INPUTTYPE);
            Object scanVolume = params.getCustomParam("scanVolume");
            //为了兼容扫描组卷
            if ("eafc_voucher_volume_select_add".equals(inputType)) {
                OperationResult operationResult = args.getOperationResult();
                // The first successful primary key is taken as the saved volume's id. If the list
                // is empty, an error is shown on the parent view and this form stays open.
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    this.getView().getParentView().showErrorNotification("保存失败,找不到操作行id");
                    return;
                }
                Object volumeId = successPkIds.get(0);

                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                JSONArray paramsIds = (JSONArray)formShowParameter.getCustomParam(PARAMS_IDS);
                List<Long> paramsIdList = paramsIds.stream().map((item) -> (Long)item).collect(Collectors.toList());

                //更新卷的状态以及卷内材料的位置顺序
                try {
                    // Scan volumes use the three-argument overload with true. Other volumes use
                    // the two-argument overload, the same one the save-to-volume button calls.
                    if(StringUtil.isNotEmpty(scanVolume)){
                        VolumeUtil.relationFileAndVolume(paramsIdList, volumeId,Boolean.valueOf(true));
                    }else{
                        VolumeUtil.relationFileAndVolume(paramsIdList, volumeId);
                    }
                }catch (EafcVolumeException exception){
                    this.getView().showTipNotification(exception.getMessage());
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                // The id is returned as a one-element list, whereas the save-to-volume button
                // returns the selected key array under the same key.
                jsonObject.put(PARAMS_ID, Arrays.asList(volumeId));

                this.getView().returnDataToParent(jsonObject);
                // Reloads the first passed bill with all its fields to read its business number.
                // The paper management mode of that business decides whether box data is saved.
                DynamicObject[] bill = BusinessDataServiceHelper.load("eafc_base_bill",
                                                                      EafcUtil.getAllFieldSql("eafc_base_bill", new String[0]),
                                                                      new QFilter[] { new QFilter("id", "=", paramsIdList.get(0)) });
                String busNum = bill[0].getString("eafc_business.number");
                // Box data is saved only in mode "1", and only when the saved volume's entity
                // status is VAR_2 or VAR_3. Volumes with VAR_1 get none, which matches the locked
                // box fields in initInfoValueByParent.
                if ("1".equals(CategoryManagerHelper.getPaperManageMode(busNum))) {
                    //保存一个箱信息
                    DynamicObject volumeObj = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                    if (EafcVolumeConstant.EafcEafcEntityStatus.VAR_2.getValue().equals(volumeObj.getString("eafc_eafc_eafc_entity_status"))
                        || EafcVolumeConstant.EafcEafcEntityStatus.VAR_3.getValue().equals(volumeObj.getString("eafc_eafc_eafc_entity_status"))) {
                        saveBox(Arrays.asList(volumeId));
                    }
                }
                // Success is shown on the parent view because this view closes straight
                // afterwards.
                this.getView().getParentView().showSuccessNotification("保存成功");
                this.getView().close();
            }
            else if("eafc_voucher_volume_deal_edit".equals(inputType)){
                OperationResult operationResult = args.getOperationResult();
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    this.getView().getParentView().showErrorNotification("保存失败,找不到操作行id");
                    return;
                }
                this.getView().getParentView().showSuccessNotification("保存成功");
                this.getView().close();
            }

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // setDefaultValue runs for every new record. The two select modes then fill the volume
        // from the passed bills. Select-add also fills the summary fields, which read the
        // organization, book type and business that initInfoValueByParent has just set, so the two
        // calls must stay in this order.
        super.afterCreateNewData(e);
        FormShowParameter params = this.getView().getFormShowParameter();
        IFormView parentView = this.getView().getParentView();
        String inputType = (String) params.getCustomParam(PARAMS_INPUTTYPE);
        setDefaultValue();
        //选择案卷
        if ("eafc_voucher_volume_select_list".equals(inputType)) {
            initInfoValueByParent();
        } else if ("eafc_voucher_volume_select_add".equals(inputType)) {
            initInfoValueByParent();
            initAddInfoByParent();
        }
    }


    @Override
    public void beforeAddRow(BeforeAddRowEventArgs e) {
        super.beforeAddRow(e);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        e.getRowDataEntities();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
    }

    /**
     * 通过年度和月份来设置 eafc_eafc_period
     */
    protected void setPeriod() {
        // Combines the year date and month string into eafc_eafc_period. With no year it shows a
        // tip and leaves the period unchanged; a null month is passed on as is.
        Date yearDate = (Date)this.getModel().getValue("eafc_year");
        String monthStr = (String)this.getModel().getValue("eafc_month");
        if (yearDate == null) {
            this.getView().showTipNotification("请先选择年度");
            return;
        }

        Date period = VolumeUtil.getPeriodByYearAndMonth(yearDate, monthStr);
        this.getModel().setValue("eafc_eafc_period",period);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Limits the business picker to businesses whose eafc_category matches the category chosen
        // in eafc_eafc_basedatafield. With no category chosen, the picker is cancelled and a tip
        // asks for one first.
        BasedataEdit source = ((BasedataEdit)evt.getSource());
        String key = source.getKey();
        if("eafc_eafc_business".equals(key)){
            DynamicObject basedatafield = (DynamicObject) this.getModel().getValue("eafc_eafc_basedatafield");
            if (basedatafield == null) {
                this.getView().showTipNotification("请先选择门类");
                evt.setCancel(true);
                return;
            }
            evt.getCustomQFilters().add(new QFilter("eafc_category.id","=",basedatafield.getPkValue()));
        }
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        int row = evt.getRow();
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        int row = evt.getRow();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Recomputes book number and total when organization, book type, business, year or month
        // changes. Property names are matched exactly against this list; any other property is
        // ignored.
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        List<String> bookChangePropertys = Arrays.asList("eafc_org","eafc_eafc_book_type","eafc_eafc_business","eafc_year","eafc_month");
        if(bookChangePropertys.contains(propertyName)){
            updateBookNum();
        }
    }

    /**
     * 按已有案卷数量计算册数
     */
    @Deprecated
    private void updateBook() {

        // Counts existing volumes with the same organization, book type and business, a status
        // other than "9", and a different id from this one, within the year and the matching
        // cycle. It sets both book number and total to that count plus one. Category BB uses month
        // for YB, quarter for JB and half-year for BNB, and the year alone for other businesses;
        // every other category uses month. A blank cycle value returns with nothing changed.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        DynamicObject bookType = (DynamicObject) this.getModel().getValue("eafc_eafc_book_type");
        DynamicObject business = (DynamicObject) this.getModel().getValue("eafc_eafc_business");
        DynamicObject category = (DynamicObject)this.getModel().getValue("eafc_eafc_basedatafield");

        Date yearDate = (Date)this.getModel().getValue("eafc_year");
        QFilter[] filters = null;
        if(org != null && bookType != null && business != null){
            Object orgId  = org.getPkValue();
            Object bookTypeId = bookType.getPkValue();
            Object businessId = business.getPkValue();
            String busNum = business.getString("number");
            String cateNum = category.getString("number");
            String month = (String)this.getModel().getValue("eafc_month");
            QFilter typeFilter = new QFilter("eafc_arcorg.id","=",orgId)
                    .and("eafc_eafc_book_type.id","=",bookTypeId)
                    .and("eafc_eafc_business.id","=",businessId)
                    .and("eafc_volume_stauts","!=","9");
            //排除当前案卷
            if(dataEntity != null){
                typeFilter.and("id","!=",dataEntity.getPkValue());
            }
            QFilter qFilterDate = null;

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(yearDate);
            //默认当前年的开始和结束年
            Calendar startYearCal = Calendar.getInstance();
            startYearCal.set(calendar.getWeekYear(),0,1,0,0,0);
            startYearCal.set(Calendar.MILLISECOND,0);

            Calendar endYearCal = Calendar.getInstance();
            endYearCal.set(calendar.getWeekYear(),11,31,23,59,59);
            //默认当前年的日期
            qFilterDate = new QFilter("eafc_year",">=",startYearCal.getTime()).and("eafc_year","<=",endYearCal.getTime());
            if("BB".equals(cateNum)){
                if("YB".equals(busNum)){
                    if(StringUtils.isBlank(month)){
                        return;
                    }
                    qFilterDate.and("eafc_month","=",month);
                }else if("JB".equals(busNum)){
                    String quarter = (String)this.getModel().getValue("eafc_quarter");
                    if(StringUtils.isBlank(quarter)){
                        return;
                    }
                    qFilterDate.and("eafc_quarter","=",quarter);
                }else if("BNB".equals(busNum)){
                    String halfyear = (String)this.getModel().getValue("eafc_halfyear");
                    if(StringUtils.isBlank(halfyear)){
                        return;
                    }
                    qFilterDate.and("eafc_halfyear","=",halfyear);
                }
            }else {
                if(StringUtils.isBlank(month)){
                    return;
                }
                qFilterDate.and("eafc_month","=",month);
            }
            filters = new QFilter[]{typeFilter,qFilterDate};
            // Adding one makes the first volume of a period book 1 of 1; two existing volumes give
            // 3.
            int bookTotal = QueryServiceHelper.query("eafc_volume", "id", filters).size() + 1;
            this.getModel().setValue("eafc_book_total", bookTotal);
            this.getModel().setValue("eafc_book", bookTotal);

        }

    }

    /**
     * 册数属性变动的业务规则
     */
    protected void updateBookNum(){
        //当前业务数据
        DynamicObject org = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        // Picks the cycle field from the business number: BNB uses half-year, JB uses quarter, and
        // every other business uses month. When organization, book type, business, year and a
        // non-blank cycle value are all present, it asks the business's scheme row for the book
        // number and total of that cycle, passing the page id. Otherwise the fields keep their
        // values. For example, JB with quarter "2" looks up the numbers for that quarter of the
        // year.
        DynamicObject businessType = (DynamicObject) this.getModel().getValue("eafc_eafc_business");
        DynamicObject bookType = (DynamicObject) this.getModel().getValue("eafc_eafc_book_type");
        if(org != null && bookType != null && businessType != null){
            String busNum = businessType.getString("number");
            //根据业务数据变动设置默认册数
            String cycleKey = "eafc_month";
            if("BNB".equals(busNum)){
                cycleKey = "eafc_halfyear";
            }else if("JB".equals(busNum)){
                cycleKey = "eafc_quarter";
            }
            Date yearDate = (Date)this.getModel().getValue("eafc_year");
            String cycleVal = (String)this.getModel().getValue(cycleKey);
            if(yearDate != null && !StringUtil.isBlank(cycleVal)){
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(yearDate);

                CategoryScheme schemeCache = getCategorySchemeCache();
                if(schemeCache != null){
                    CategorySchemeRow schemeRow = schemeCache.getCategorySchemeRowByBusId(businessType.getLong("id"));
                    if(schemeRow != null){
                        SchemeBookDto bookDto = schemeRow.getBookNum(yearDate,cycleVal, this.getView().getPageId());
                        this.getModel().setValue("eafc_book_total", bookDto.getBookTotal());
                        this.getModel().setValue("eafc_book", bookDto.getBookNum());
                    }
                }
            }

        }
    }

    /**
     * 获取默认分类方案
     */
    private CategoryScheme getCategorySchemeCache() {
        //当前业务数据
        DynamicObject org = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        // Returns the default scheme for the organization and book type, or null when
        // organization, business or book type is missing. The business is only checked for
        // presence here; callers look up its row in the scheme themselves.
        DynamicObject businessType = (DynamicObject) this.getModel().getValue("eafc_eafc_business");
        DynamicObject bookType = (DynamicObject) this.getModel().getValue("eafc_eafc_book_type");

        if(org != null && businessType != null && bookType != null){
            CategoryManagerHelper managerHelper = new CategoryManagerHelper(org.getLong("id"), bookType.getLong("id"));
            CategoryScheme categoryScheme = managerHelper.defaultScheme();
            return categoryScheme;
        }else{
            return null;
        }
    }

    /**
     * 设置默认值
     * 新增列表页面加载默认 eafc_arcorg eafc_eafc_book_type
     */
    protected void setDefaultValue(){
        // With passed ids, copies archive organization and book type from the first bill and sets
        // the organization from the bill's org, or from the current request's org when the bill
        // has none. It sets volume mode VAR_3 for scan volumes and VAR_2 otherwise. Without ids,
        // it uses the NEW_FORM_FOCUS_ORG parameter, or else the view's permitted org, and the
        // default book type.
        QFilter[] filters = new QFilter[0];
        //填充来自单据的数据
        FormShowParameter parameter = this.getView().getFormShowParameter();

        JSONArray paramIds = (JSONArray)parameter.getCustomParam(PARAMS_IDS);
        String inputType = (String)parameter.getCustomParam(PARAMS_INPUTTYPE);
        Object scanVolume = parameter.getCustomParam("scanVolume");
        if (paramIds != null && !paramIds.isEmpty()) {
            BillList billList = this.getControl("eafc_billlistap");
            //默认带出第一个的门类业务
            Long firstParamId = (Long)paramIds.get(0);
            DynamicObject inputBaseBill = QueryUtil.getDynamicObjectOrId("eafc_base_bill", firstParamId);
            DynamicObject arcOrg = inputBaseBill.getDynamicObject("eafc_arcorg");
            DynamicObject org = inputBaseBill.getDynamicObject("org");
            this.getModel().setValue("eafc_arcorg", arcOrg);
            this.getModel().setValue("eafc_eafc_book_type", inputBaseBill.getDynamicObject("eafc_book_type"));
            if (org == null) {
                // The fallback org is the one the current request runs under, loaded from bos_org
                // by that id.
                long orgId = RequestContext.get().getOrgId();
                org = QueryUtil.getDynamicObjectOrId("bos_org", orgId);
                this.getModel().setValue("eafc_org", org);
            }else{
                this.getModel().setValue("eafc_org", org);
            }
            if(StringUtil.isNotEmpty(scanVolume)){
                this.getModel().setValue("fpy_volume_mode", EafcVolumeConstant.VolumeMode.VAR_3.getValue());
            }else{
                this.getModel().setValue("fpy_volume_mode", EafcVolumeConstant.VolumeMode.VAR_2.getValue());
            }
            setBoxInfo(paramIds);

        } else {
            Object focusOrg = parameter.getCustomParam("NEW_FORM_FOCUS_ORG");
            // A focus org passed by the opener takes precedence over the permission-based org.
            this.getModel().setValue("eafc_arcorg", focusOrg != null ? focusOrg : PageUtils.getPermOrg(this.getView()));
            this.getModel().setValue("eafc_eafc_book_type", BookTypeUtil.getDefaultBookType());
        }
    }
    public void setBoxInfo(JSONArray paramIds){
        ICustomArcMetaGen arcMetaGen = new CustomArcMetaGenImpl();
        String  billEntity = "eafc_volume";
        String billName = "eafc_volume_name";
        List<DynamicObject> billObjs = new ArrayList<>();
        billObjs = QueryUtil.loadDynamicObjectListById(billEntity,
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,eafc_org,eafc_eafc_book_type,eafc_volume_name,eafc_eafc_period,eafc_eafc_basedatafield,eafc_eafc_business,eafc_volume_user,eafc_volume_time,eafc_eafc_update_time,eafc_archivenum,eafc_eafc_data_stauts,eafc_eafc_storage_period,eafc_eafc_eafc_entity_status,eafc_source_system,eafc_eafc_check_status,eafc_eafc_volume,eafc_eafc_encrypt_type,eafc_catalogue,eafc_boxcount,eafc_eafc_open_log,eafc_eafc_desc,eafc_filecount,eafc_pagecount,eafc_duty_user,eafc_save_location,eafc_reviewer,eafc_register,eafc_register_time,eafc_year,eafc_month,eafc_billdatestart,eafc_billdateend,eafc_billnumrange,eafc_attachmentcount,eafc_maskmsg,eafc_boxnumber,eafc_boxwidth,eafc_boxcapacity,eafc_volume_stauts,eafc_errmsg,eafc_halfyear,eafc_quarter,eafc_showperiod,eafc_record_pk,eafc_book_show,eafc_book_total_show,eafc_book,eafc_book_total,eafc_box,eafc_record_person,eafc_record_time,eafc_record_no,eafc_expire_time,eafc_check_result,eafc_inspect_detail,eafc_voucher_type,eafc_arch_detail,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,fpy_volume_mode",
                paramIds);
    }



    /**
     * 通过分类方案设置保管期限和加密类型
     */
    protected void setValueByCategoryManager(Long busId){
        //当前业务数据
        DynamicObject eafcOrg = (DynamicObject)this.getModel().getValue("eafc_arcorg");
        // Copies encrypt type and storage period from the category object of the given business id
        // in the default scheme. Unlike getCategorySchemeCache, it has no null checks, so
        // organization, book type, a default scheme and a category object for busId must all exist
        // before it is called.
        DynamicObject eafcBookType = (DynamicObject) this.getModel().getValue("eafc_eafc_book_type");
        DynamicObject eafcBusiness = (DynamicObject)this.getModel().getValue("eafc_eafc_business");
        CategoryManagerHelper helper = new CategoryManagerHelper(eafcOrg.getLong("id"),eafcBookType.getLong("id"));
        CategoryScheme categoryScheme = helper.defaultScheme();
        DynamicObject catgegoryObj = categoryScheme.getCategoryDyObjByBusId(busId);
        this.getModel().setValue("eafc_eafc_encrypt_type", catgegoryObj.getString("eafc_encrypt_type"));
        this.getModel().setValue("eafc_eafc_storage_period", catgegoryObj.getString("eafc_storage_period"));
    }

    /**
     * 获取输入的表单类型
     * @return
     */
    protected abstract String getInputFormType();


    /**
     * 需要监听自定义入参并且设置到组卷数据上的
     * @return
     */
    protected List<String> getListenerCustomKeys(){
        // Returns a new empty list on each call, so a caller can add to it without affecting later
        // calls.
        return new ArrayList<>();
    }

    /**
     * 保存箱信息
     *
     * @param volumeIds
     */
    private void saveBox(List<Object> volumeIds) {
        // Loads the given volumes. When the form received selectScanIds, it also clears the page
        // id of those scan vouchers and sets entity status "2" on each linked voucher or bill. It
        // then saves the scan vouchers, renumbers the vouchers still on their former page, and
        // syncs the changed vouchers and bills to base bill data. Without selectScanIds it only
        // loads and reads the volumes.
        String billEntity = "eafc_volume";
        String fileName = "eafc_volume_name";
        String periodPropName = "eafc_eafc_period";
        Object[] entityIds = volumeIds.toArray();
        JSONArray invoiceIds = (JSONArray)this.getView().getFormShowParameter().getCustomParam("invoiceIds");
        DynamicObject[] volumes = BusinessDataServiceHelper.load(entityIds, (DynamicObjectType)EntityMetadataCache.getDataEntityType(billEntity));
        // 验证选中的数据是否已经有箱了

        List<Object> validateResult = Arrays.stream(volumes).filter(item -> 0 != item.getLong("eafc_box"))
                .map(item -> item.get(fileName)).collect(Collectors.toList());

        List<Long> volumesIds = new ArrayList<>();
        for (DynamicObject volume : volumes) {
            volumesIds.add(volume.getLong("id"));
        }

        JSONArray selectScanIdArr = (JSONArray)getView().getFormShowParameter().getCustomParam("selectScanIds");
        if (null != selectScanIdArr && !selectScanIdArr.isEmpty()) {
            Long[] selectScanIds = selectScanIdArr.toJavaList(Long.class).toArray(new Long[0]);
            if (StringUtil.isNotEmpty(selectScanIds)) {
                DynamicObject[] scanVoucher = BusinessDataServiceHelper.load(selectScanIds, (DynamicObjectType)EntityMetadataCache.getDataEntityType("eafc_scan_voucher"));
                // Only the first scan voucher's page id is kept, and it is used for renumbering
                // after all page ids have been cleared below.
                String scanPageId = scanVoucher[0].getString("eafc_page_id");
                List<DynamicObject> voucherList = new ArrayList<>();
                List<DynamicObject> billList = new ArrayList<>();
                for (DynamicObject sc : scanVoucher) {
                    sc.set("eafc_page_id", "");
                    // A scan voucher with no eafc_billid but a voucher id updates that voucher.
                    // One with a bill id updates that bill. One with neither only loses its page
                    // id.
                    if (StringUtil.isEmpty(sc.getString("eafc_billid")) && StringUtil.isNotEmpty(sc.getLong("eafc_voucher_id"))) {
                        DynamicObject voucher = BusinessDataServiceHelper.loadSingle("eafc_voucher", "eafc_entity_status",
                                new QFilter[] { new QFilter("id", "=", sc.getLong("eafc_voucher_id")) });
                        voucher.set("eafc_entity_status", "2");
                        voucherList.add(voucher);
                    } else if(StringUtil.isNotEmpty(sc.getString("eafc_billid"))) {
                        DynamicObject bill = BusinessDataServiceHelper.loadSingle("eafc_bill", "eafc_entity_status",
                                new QFilter[] { new QFilter("id", "=", sc.getLong("eafc_billid")) });
                        bill.set("eafc_entity_status", "2");
                        billList.add(bill);
                    }
                }
                // The scan vouchers are saved before renumbering, so the cleared rows no longer
                // match the page filter and are left out of the new sequence.
                SaveServiceHelper.update(scanVoucher);
                refreshSerialNo(scanPageId);
                if (!CollectionUtils.isEmpty(voucherList)) {
                    // Vouchers and bills are synced in separate calls, and each call is made only
                    // when its list is non-empty.
                    VolumeUtil.syncBaseBillData(voucherList.toArray(new DynamicObject[0]));
                }
                if (!CollectionUtils.isEmpty(billList)) {
                    VolumeUtil.syncBaseBillData(billList.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    /**
     * 刷新排序序号
     * @param pageId
     */
    private void refreshSerialNo(String pageId) {
        // Renumbers the scan vouchers still on the page from 1, in ascending eafc_time_millis
        // order. For example, millis 300, 100 and 200 receive serial numbers 3, 1 and 2. An empty
        // page leads to saving an empty array.
        DynamicObject[] scanVoucher = BusinessDataServiceHelper.load("eafc_scan_voucher", "eafc_volume_serial_no,eafc_time_millis",
                new QFilter[] { new QFilter("eafc_page_id", "=", pageId) });
        if (0 != scanVoucher.length) {
            // The AtomicInteger serves as a mutable counter inside the lambda, which cannot
            // reassign a local int.
            AtomicInteger index = new AtomicInteger(1);
            Arrays.stream(scanVoucher).sorted(Comparator.comparing(o -> o.getLong("eafc_time_millis")))
                    .forEach(o -> o.set("eafc_volume_serial_no", index.getAndIncrement()));
        }
        SaveServiceHelper.update(scanVoucher);
    }
}
