/*
 * Fills four counters on a home-page card form with counts of archive records and volumes, and
 * opens the archive tidying or pre-archive forms when the card's buttons are clicked. When new
 * data is created, sumCard walks each configured business type and filters that type's entity by
 * the organisations and book types the user is permitted to see. It then counts records by data
 * status. getAggregLevel decides, per type, whether its totals go to the roll counters (level 1)
 * or the piece counter (level 2). The click handlers also read the level of the "PZ" type to
 * choose which tab to open.
 */
package kd.eafc.collect.home;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.perm.RespPermEntityDto;
import kd.eafc.common.util.EafcOrgUtil;

public class ArchiveSumFormPlugin extends AbstractFormPlugin {

    /**
     * Only sumCard writes to it, logging one "name=count" list per counter.
     */
    private static Log logger = LogFactory.getLog(ArchiveSumFormPlugin.class);

    //有权限的组织id缓存键
    private static final String CACHE_PERM_ORGIDS = "CACHE_PERM_ORGIDS";
    //有权限的账簿类型缓存键
    private static final String CACHE_PERM_BOOK_TYPE_IDS = "CACHE_PERM_BOOK_TYPE_IDS";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the button controls on the form, because click dispatches on the
        // same three strings.
        this.addClickListeners("eafc_archive_button","eafc_arrange_button","eafc_exception_button");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The counters are computed once here; nothing shown recomputes them later.
        initData();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is the clicked control, and its key tells the three buttons apart.
        Control control =(Control) evt.getSource();
        String key = control.getKey();
        if ("eafc_exception_button".equals(key)){
            //采集异常: 打开预归档界面
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eafc_pre_archive_recept");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The target form reads these custom params to preselect its first tab and the "PZ"
            // category.
            formShowParameter.setCustomParam("EAFC_INIT_VOUCHERTIDY_FIRST_TAB","eafc_tabpageap1");
            formShowParameter.setCustomParam("EAFC_INIT_VOUCHERTIDY_FIRST_CATEGORY","PZ");
            getView().showForm(formShowParameter);
        }else if("eafc_arrange_button".equals(key)){
            //待整理: 打开档案整理界面
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eafc_voucher_tidy_dy_form");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Integer aggregLevel = this.getAggregLevel("PZ");
            // A "PZ" level of 2 (by piece) opens no form, only a tip; any other level, including 0
            // for "not found", opens tidying on tabpageap1.
            if (aggregLevel ==2){
                getView().showTipNotification("档案按件暂不支持");
                return;
            }
            formShowParameter.setCustomParam("EAFC_INIT_VOUCHERTIDY_FIRST_TAB","eafc_tabpageap1");
            formShowParameter.setCustomParam("EAFC_INIT_VOUCHERTIDY_FIRST_CATEGORY","PZ");
            getView().showForm(formShowParameter);
        }else if("eafc_archive_button".equals(key)){
            //待归档: 打开档案整理界面并定位到待归档页签
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eafc_voucher_tidy_dy_form");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Integer aggregLevel = this.getAggregLevel("PZ");
            // Level 2 opens tabpageap4; levels 1 and 0 both open tabpageap2.
            if (aggregLevel ==2){//聚合等级为按件时定位到待归档(按件)
                formShowParameter.setCustomParam("EAFC_INIT_VOUCHERTIDY_FIRST_TAB","eafc_tabpageap4");
            }else{
                formShowParameter.setCustomParam("EAFC_INIT_VOUCHERTIDY_FIRST_TAB","eafc_tabpageap2");
            }
            formShowParameter.setCustomParam("EAFC_INIT_VOUCHERTIDY_FIRST_CATEGORY","PZ");
            getView().showForm(formShowParameter);
        }
    }

    private void initData() {
        sumCard();
    }

    /**
     * Each business type is counted separately and then summed into four totals. For example, a
     * level-1 type with 5 records in status VAR_2 and 2 matching volumes adds 5 to "to be
     * arranged" and 2 to "roll archived". The totals are written to the model fields at the end.
     */
    private void sumCard() {
        int sumCollectException = 0;
        int sumToBeArrange = 0;
        int sumRollArchived = 0;
        int sumPieceArchived = 0;
        // The permission lookups below all come from this object, which is built from the page
        // cache.
        RespPermEntityDto respPermEntityDto = EafcOrgUtil.getRespPermEntityDto(getView().getPageCache());
        List<String> sumCollectExceptionCollect = new ArrayList<>();
        List<String> sumToBeArrangeCollect = new ArrayList<>();
        List<String> sumRollArchivedCollect = new ArrayList<>();
        List<String> sumPieceArchivedCollect = new ArrayList<>();
        //获取有权限的账簿类型和业务组织
        BusinessTypeConfig typeConfig = new BusinessTypeConfig();
        List<BusinessTypeDto> businessDtoList = typeConfig.getBusinessDtoList();
        // This set of volume organisations does not depend on the business type, so it is fetched
        // once and reused on every pass for the volume count.
        List<Long> volumeOrgList = respPermEntityDto.getPermOrgIds("eafc_collect", "eafc_volume");
        for (BusinessTypeDto businessTypeDto : businessDtoList) {
            String entityId = businessTypeDto.getFormId();
            List<Long> orgList = respPermEntityDto.getPermOrgIds("eafc_collect", entityId);
            Set<Long> bookList = respPermEntityDto.getPermBookTypeIds(orgList);
            // This result also does not depend on the loop variable, so every pass gets the same
            // set.
            Set<Long> volumeBookList = respPermEntityDto.getPermBookTypeIds(volumeOrgList);
            QFilter orgFilter = new QFilter("eafc_arcorg",  "in",  orgList);
            QFilter volumeOrgFilter = new QFilter("eafc_arcorg",  "in",  volumeOrgList);
            // Besides the permitted book types, this filter also admits records whose book type is
            // 0.
            QFilter bookTypeFilter = new QFilter("eafc_book_type", "in", bookList).or("eafc_book_type", "=", 0L);
            String businessTypeNum = businessTypeDto.getNumber();
            // A type with an empty number is skipped before any query runs.
            if (StringUtils.isEmpty(businessTypeNum)) {
                continue;
            }
            Integer aggregLevel = this.getAggregLevel(businessTypeNum);
            // Level 0 means that getAggregLevel found no type, so the type adds to no counter, not
            // even the exception counter.
            if (aggregLevel == 0) {
                continue;
            }
            //采集异常
            QFilter exceptionFilter = new QFilter("eafc_data_stauts", "in", new String[]{EafcBaseBillConstant.DataStauts.VAR_11.getValue(),
                    EafcBaseBillConstant.DataStauts.VAR_1.getValue(),
                    EafcBaseBillConstant.DataStauts.VAR_12.getValue()});
            // The three filters are ANDed, so a record counts only if it has one of the three
            // exception statuses and belongs to a permitted organisation and book type.
            Integer exceptionObjsCount = ORM.create().count(this.getClass().getName(),entityId,new QFilter[]
                    {exceptionFilter, orgFilter,bookTypeFilter});
            sumCollectException += exceptionObjsCount;
            sumCollectExceptionCollect.add(businessTypeDto.getName()+"="+exceptionObjsCount);
            // The FP, HD and DY types contribute only to the exception counter.
            if ("FP".equals(businessTypeNum) || "HD".equals(businessTypeNum) || "DY".equals(businessTypeNum)) {
                continue;
            }
            //待归档（按件）
            QFilter pieceArchivedFilter = new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
            Integer archivedObjsCount = ORM.create().count(this.getClass().getName(),entityId,new QFilter[]
                    {pieceArchivedFilter, orgFilter,bookTypeFilter});
            // This count is used only for level-2 types; for level-1 types the same query result
            // is discarded.
            if (aggregLevel == 2) {
                sumPieceArchived += archivedObjsCount;
                sumPieceArchivedCollect.add(businessTypeDto.getName()+"="+archivedObjsCount);
            }
            //aggregLevel  1： 按卷  2：按件
            if (1 == aggregLevel) {
                //待整理
                QFilter toBeArrangeFilter = new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
                Integer toBeArrangeObjsCount = ORM.create().count(this.getClass().getName(),entityId,
                        new QFilter[]{toBeArrangeFilter, orgFilter,bookTypeFilter});
                sumToBeArrange += toBeArrangeObjsCount;
                sumToBeArrangeCollect.add(businessTypeDto.getName()+"="+toBeArrangeObjsCount);
                //待归档（按卷）
                QFilter bookTypeVolumeFilter = new QFilter("eafc_eafc_book_type", "in", volumeBookList);
                QFilter arrangedFilter = new QFilter("eafc_volume_stauts", "in", new String[]{EafcVolumeConstant.VolumeStauts.VAR_2.getValue(),
                        EafcVolumeConstant.VolumeStauts.VAR_3.getValue(),EafcVolumeConstant.VolumeStauts.VAR_7.getValue()})
                        .and("eafc_eafc_business","=",Long.parseLong(businessTypeDto.getId()));
                Integer arrangedCount = ORM.create().count(this.getClass().getName(),"eafc_volume",new QFilter[]
                       { arrangedFilter,volumeOrgFilter,bookTypeVolumeFilter});
                sumRollArchived += arrangedCount;
                sumRollArchivedCollect.add(businessTypeDto.getName()+"="+arrangedCount);
            }
        }
        // Each list reads like "[name=3, name=0]", so types counted as zero still appear.
        logger.info("采集异常:"+sumCollectExceptionCollect);
        logger.info("待归档（按件）:"+sumPieceArchivedCollect);
        logger.info("待整理:"+sumToBeArrangeCollect);
        logger.info("待归档（按卷）:"+sumRollArchivedCollect);
        //采集异常
        this.getModel().setValue("eafc_collect_exception", sumCollectException);
        //待整理
        this.getModel().setValue("eafc_to_be_arrange", sumToBeArrange);
        //待归档(按卷)
        this.getModel().setValue("eafc_roll_archived", sumRollArchived);
        //待归档(按件)
        this.getModel().setValue("eafc_piece_archived", sumPieceArchived);
    }

    /**
    * @description: 获取档案类型对应的聚合等级
    * @param: businessNum  档案类型编号
    * @return: java.lang.Integer  0:未找到  1:按卷  2:按件
    **/
    private Integer getAggregLevel(String businessNum) {
        // Callers treat 0 as "not found" and skip or fall back on it.
        if (StringUtils.isEmpty(businessNum)) {
            return 0;
        }
        //根据编号查询档案类型id
        List<Object> busIds = QueryServiceHelper.queryPrimaryKeys("eafc_business_type"
                , new QFilter("number", "=", businessNum).toArray(), null, 10);
        // No business type carries this number.
        if (busIds.isEmpty()) {
            return 0;
        }
        if (busIds.get(0) == null) {
            return 0;
        }
        // Only the first of up to 10 matching keys is used, and it is cast to Long.
        Long businessId = (Long) busIds.get(0);
        // The level comes from the management standard of this type in the default category
        // scheme; no scheme or standard is chosen by the caller.
        CategoryManagerHelper cateHelper = new CategoryManagerHelper(null, null);
        CategoryScheme categoryScheme = cateHelper.defaultScheme();
        ManagementStandard manaStand = categoryScheme.getManagementStandard(businessId);
        //聚合等级(1:案卷 2：件)
        Integer aggregLevel = manaStand.getAggregLevel();
        // Callers compare the result with 0, 1 and 2; any other value leaves sumCard's roll and
        // piece counters untouched for that type.
        return aggregLevel;
    }

    /**
     * @description: 获取当前用户有权限的所有业务组织id
     * @return: java.util.List<java.lang.Long>
     **/
    private List<Long> getPermittedOrgs(){
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(userId);
        List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
        return hasPermOrgs;
    }
}
