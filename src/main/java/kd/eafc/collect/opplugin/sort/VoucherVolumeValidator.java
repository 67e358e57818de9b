/*
 * Checks voucher volume records before the save, reverse-archive and delete operations, picking
 * the check from the operation key. Every check walks the entities the validator framework passes
 * in and reports failures by attaching an error message to the failing entity rather than
 * throwing. Save requires the category and other required fields plus one period field, then
 * checks book numbers for duplicates both within the batch and against stored volumes. Reverse
 * archive is refused for volumes tied to appraisal, destruction, storage or borrow records, and
 * delete is refused while the volume's files are in the archiving or archived state.
 */
package kd.eafc.collect.opplugin.sort;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.CategorySchemeRow;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.QueryUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 凭证卷校验器
 */
public class VoucherVolumeValidator extends AbstractValidator {

    /**
     * Runs the one check that matches the operation key; any other key adds no errors, so the
     * operation goes ahead.
     */
    @Override
    public void validate() {
        final String opKey = getOperateKey();
        switch (opKey ) {
            case "save":
                //保存
                checkSave();
                break;
            case "reverse_archive":
                //反归档
                checkReverseArchive();
                break;
            case "delete":
                //删除
                checkDelete();
                break;
            default:
                break;
        }
    }

    /**
     * Tests each volume against conditions in a fixed order and stops at the first one that
     * matches, so a volume gets at most one error. The file and borrow-application queries run
     * only when none of the first three conditions match.
     */
    private void checkReverseArchive() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> volumeIds =  Arrays.stream(dataEntities).map(item -> (Long)item.getDataEntity().getPkValue()).collect(Collectors.toList());
        List<String> volumeIdsStr =  volumeIds.stream().map(Object::toString).collect(Collectors.toList());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billObj = dataEntity.getDataEntity();
            // The appraisal and destruction lookups compare the relation field with the id's
            // string form, while the storage-status lookup compares the numeric id.
            final Long billId = (Long) billObj.getPkValue();
            //存在待审批的鉴定单
            boolean appraisInfoExists = QueryServiceHelper.exists("eafc_appraise_info",
                    new QFilter[]{new QFilter("eafc_entryentity.eafc_relation_fid", "=", billId.toString()), new QFilter("eafc_status", "=", "2")});
            // Only appraisal records with status "2", which the message calls pending approval,
            // block the operation.
            if (appraisInfoExists) {
                this.addErrorMessage(dataEntity, "待审批的鉴定单中存在该案卷,不可反归档");
            }else if (QueryServiceHelper.exists("eafc_destruction_info",
                    new QFilter[]{new QFilter("eafc_entryentity.eafc_relation_fid", "=", billId.toString())})){
                // No status filter is used here, so a destruction record in any state blocks
                // reverse archiving.
                this.addErrorMessage(dataEntity, "销毁处置单中存在该案卷,不可反归档");
            }else  if (QueryServiceHelper.exists("eafc_volume",
                    new QFilter[]{new QFilter("id", "=", billId),
                            new QFilter("fpy_storage_status", "=", "2")})){
                // Storage status "2" is the state the message calls already out of storage.
                this.addErrorMessage(dataEntity, "该案卷已出库,不可反归档");
            } else {
                List<Object> volumeFileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                        new QFilter[]{new QFilter("eafc_volume_relationid", "in", billId)},
                        null, -1);
                    // A volume with no files skips the borrow-application check and passes.
                    if(!volumeFileIds.isEmpty()){
                        List<String> volumeFileIdsStr = volumeFileIds.stream().map(Object::toString).collect(Collectors.toList());
                        //存在借阅申请单，
                        DynamicObjectCollection queryBorrowApply =   QueryServiceHelper.query("eafc_aruse_borrow_apply", "billno,billstatus",
                                new QFilter[]{new QFilter("eafc_entryentity.eafc_relation_fid1", "in", volumeFileIdsStr),
                                        new QFilter("eafc_borrow_way", "=", EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue()),
                                        new QFilter("billstatus", "in", new String[]{"2", "3", "7"})
                                });
                        // The second query covers the other borrow way (VAR_3), whose files sit in
                        // a different entry. Both queries match only statuses 2, 3 and 7.
                        DynamicObjectCollection queryBorrowFlApply =   QueryServiceHelper.query("eafc_aruse_borrow_apply", "billno,billstatus",
                                new QFilter[]{new QFilter("eafc_entry_cb.eafc_relation_fid_cb", "in", volumeFileIdsStr),
                                        new QFilter("eafc_borrow_way", "=", EafcAruseBorrowApplyConstant.BorrowWay.VAR_3.getValue()),
                                        new QFilter("billstatus", "in", new String[]{"2", "3", "7"})
                                        });
                        // The results are merged so that the status scan below covers both borrow
                        // ways at once.
                        queryBorrowApply.addAll(queryBorrowFlApply);
                        // Collects the display names of the matching statuses in the fixed order
                        // VAR_2, VAR_3, VAR_7, each at most once and each followed by "&".
                        StringBuffer applyStatusSb = new StringBuffer();
                        if(queryBorrowApply.stream().anyMatch(item->EafcAruseBorrowApplyConstant.Billstatus.VAR_2.getValue().equals(item.getString("billstatus")))){
                            applyStatusSb.append(EafcAruseBorrowApplyConstant.Billstatus.VAR_2.getName()).append("&");
                        }
                        if(queryBorrowApply.stream().anyMatch(item->EafcAruseBorrowApplyConstant.Billstatus.VAR_3.getValue().equals(item.getString("billstatus")))){
                            applyStatusSb.append(EafcAruseBorrowApplyConstant.Billstatus.VAR_3.getName()).append("&");
                        }
                        if(queryBorrowApply.stream().anyMatch(item->EafcAruseBorrowApplyConstant.Billstatus.VAR_7.getValue().equals(item.getString("billstatus")))){
                            applyStatusSb.append(EafcAruseBorrowApplyConstant.Billstatus.VAR_7.getName()).append("&");
                        }

                        // Drops the trailing "&". For example, applications in statuses 2 and 7
                        // build "name2&name7&", and the message shows "name2&name7".
                        if(applyStatusSb.length()>0){
                            this.addErrorMessage(dataEntity, String.format("案卷的文件存在于 %s 的借阅申请单中,不可反归档",applyStatusSb.substring( 0,applyStatusSb.length()-1 ))) ;
                        }
                    }
            }
        }
    }
    /**
     * Each entity is checked on its own, and each failed rule adds its error. The book-number
     * duplicate check then runs once over the whole batch.
     */
    private void checkSave(){
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity:dataEntities){
            DynamicObject volumeDyObj = dataEntity.getDataEntity();

            Object businessObj = volumeDyObj.get("eafc_eafc_business");
            // A missing category stops the other per-entity checks for this record.
            if(businessObj == null){
                this.addErrorMessage(dataEntity,"类别不能为空!");
            }else {

                // The lookup can return null. The null-safe reads below and the combined null test
                // keep that case from throwing and turn it into the required-fields error.
                DynamicObject businessType = QueryUtil.getDynamicObjectOrId("eafc_business_type",businessObj);

                String cateNum = businessType == null ? null : businessType.getString("eafc_category.number");
                String busNum = businessType == null ? null : businessType.getString("number");
                Object pkValue = volumeDyObj.getPkValue();

                DynamicObject arcOrg = QueryUtil.getDynamicObjectOrId("eafc_arc_org",volumeDyObj.get("eafc_arcorg"));
                DynamicObject bookType = QueryUtil.getDynamicObjectOrId("eafc_book_type",volumeDyObj.get("eafc_eafc_book_type"));
                Date yearDate = volumeDyObj.getDate("eafc_year");
                // Organization, book type, category and year must all be present before the period
                // fields are checked.
                if(arcOrg == null || bookType == null || businessType== null || yearDate == null){
                    this.addErrorMessage(dataEntity,"必要字段未选择");
                }else {
                    Object orgId = arcOrg.getPkValue();
                    Object bookTypeId = bookType.getPkValue();
                    Object businessId = businessType.getPkValue();

                    String month = volumeDyObj.getString("eafc_month");

                    QFilter qFilter = new QFilter("eafc_arcorg.id", "=", orgId)
                            .and("id", "!=", pkValue)
                            .and("eafc_eafc_book_type.id", "=", bookTypeId)
                            .and("eafc_eafc_business.id", "=", businessId)
                            .and("eafc_volume_stauts", "!=", "9")
                    ;

                    QFilter qFilterDate = null;

                    Calendar c = Calendar.getInstance();
                    // Only the year part of eafc_year is used to build the bounds.
                    c.setTime(yearDate);

                    Calendar c1 = Calendar.getInstance();
                    // Bounds run from 1 January 00:00:00.000 to 31 December 23:59:59 of the
                    // calendar year of eafc_year.
                    c1.set(c.get(Calendar.YEAR),0,1,0,0,0);
                    c1.set(Calendar.MILLISECOND,0);
                    Calendar c2 = Calendar.getInstance();
                    c2.set(c.get(Calendar.YEAR),11,31,23,59,59);

                    qFilterDate = new QFilter("eafc_year",">=",c1.getTime()).and("eafc_year","<=",c2.getTime());

                    // The required period field depends on the category and business numbers.
                    // Under category BB, business YB needs the month, JB the quarter and BNB the
                    // half-year, and any other business needs none. Any other category needs the
                    // month. For example, category BB with business JB and a blank quarter gives
                    // "季度不能为空".
                    if("BB".equals(cateNum)){
                        if("YB".equals(busNum)){
                            if(StringUtils.isBlank(month)){
                                this.addErrorMessage(dataEntity,"属期不能为空");
                            }else  {
                                qFilterDate.and("eafc_month","=",month);
                            }
                        }else if("JB".equals(busNum)){
                            String quarter = volumeDyObj.getString("eafc_quarter");
                            if(StringUtils.isBlank(quarter)){
                                this.addErrorMessage(dataEntity,"季度不能为空");
                            }else  {
                                qFilterDate.and("eafc_quarter","=",quarter);
                            }
                        }else if("BNB".equals(busNum)){

                            String halfyear = volumeDyObj.getString("eafc_halfyear");
                            if(StringUtils.isBlank(halfyear)){
                                this.addErrorMessage(dataEntity,"半年度不能为空");
                            }else  {
                                qFilterDate.and("eafc_halfyear","=",halfyear);
                            }
                        }
                    }else {
                        if(StringUtils.isBlank(month)){
                            this.addErrorMessage(dataEntity,"月份不能为空");
                        }else  {
                            qFilterDate.and("eafc_month","=",month);
                        }
                    }
                }
            }

        }

        // Runs over every entity, including those that already got errors in the loop above.
        checkBookNumRepeat(dataEntities);

    }



    /**
     * 校验册号重复
     * @param dataEntities
     */
    private void checkBookNumRepeat(ExtendedDataEntity[] dataEntities) {
        // Maps each data object back to its extended entities, so that duplicate errors attach to
        // the right rows.
        Map<DynamicObject,List<ExtendedDataEntity>> dataEntityMap =Arrays.stream(dataEntities).collect(Collectors.groupingBy((item -> item.getDataEntity())));
        //归档组织-账簿类型-业务类型相同的需要判断册号是否重复
        List<DynamicObject> dataDyObjs = Arrays.stream(dataEntities).map(item -> item.getDataEntity()).filter(dyObj -> dyObj.getInt("eafc_book") !=0).collect(Collectors.toList());
        // The group key joins the organization, book type and business ids, for example
        // "101-7-33". Only volumes in the same group are compared.
        Map<String, List<DynamicObject>> groupBookMap = dataDyObjs.stream().collect(Collectors.groupingBy(item -> item.getLong("eafc_arcorg.id") + "-" + item.getLong("eafc_eafc_book_type.id") + "-" + item.getLong("eafc_eafc_business.id")));

        Collection<List<DynamicObject>> groupBookValues = groupBookMap.values();
        for (List<DynamicObject> groupBooks : groupBookValues) {
            // All members of a group share these ids, so the first member's references stand for
            // the whole group.
            DynamicObject groupBookFirst = groupBooks.get(0);
            DynamicObject org = QueryUtil.getDynamicObjectOrId("eafc_arc_org",groupBookFirst.get("eafc_arcorg"));
            DynamicObject bookType = QueryUtil.getDynamicObjectOrId("eafc_book_type",groupBookFirst.get("eafc_eafc_book_type"));
            DynamicObject business = QueryUtil.getDynamicObjectOrId("eafc_business_type",groupBookFirst.get("eafc_eafc_business"));
            // A group whose references can't be resolved is skipped without any error.
            if (org == null || bookType == null || business == null) {
                continue;
            }
            DynamicObject category = business.getDynamicObject("eafc_category");
            // Takes the default category scheme for the organization and book type, and the scheme
            // row for the business. cycleKey names the field that holds the period value, which is
            // passed on as the month.
            CategoryManagerHelper managerHelper =new CategoryManagerHelper(org.getLong("id"),bookType.getLong("id"));
            CategoryScheme categoryScheme = managerHelper.defaultScheme();
            CategorySchemeRow schemeRow = categoryScheme.getCategorySchemeRowByBusId(business.getLong("id"));
            String cycleKey = CategoryManagerHelper.getCycleKey(category,business);
            // Splits the group by the text of each entry's period filter, so entries in the same
            // cycle land in one subgroup.
            Map<String, List<DynamicObject>> periodMap = groupBooks.stream().collect(Collectors.groupingBy(item -> {
                Date year = item.getDate("eafc_year");
                String month = item.getString(cycleKey);
                QFilter cycleStrFilter = schemeRow.getCycleStrFilter(year, month);
                return cycleStrFilter.toString();
            }));

            Collection<List<DynamicObject>> periodCols = periodMap.values();
            for (List<DynamicObject> periodEntrys : periodCols) {
                DynamicObject periodEntryFirst = periodEntrys.get(0);
                Date year = (Date)periodEntryFirst.get("eafc_year");
                String yearStr = DateUtils.format(year,"yyyy");
                String month = (String) periodEntryFirst.get(cycleKey);
                QFilter cycleStrFilter = schemeRow.getCycleStrFilter(year, month);
                QFilter qFilter = new QFilter("eafc_arcorg", "=", org.getPkValue())
                        .and("eafc_eafc_book_type", "=", bookType.getPkValue())
                        .and("eafc_eafc_business","=",business.getPkValue())
                        .and("eafc_volume_stauts","!=",EafcVolumeConstant.VolumeStauts.VAR_9.getValue())
                        .and(cycleStrFilter);
                // Counts each book number within the period subgroup, for example books [3, 3, 5]
                // give {3=2, 5=1}.
                Map<Integer, Long> bookRepeatMap = periodEntrys.stream().map(item -> item.getInt("eafc_book")).collect(Collectors.groupingBy(p -> p, Collectors.counting()));
                // Loads stored volumes of the same organization, book type, business and period,
                // leaving out those with status VAR_9.
                DynamicObjectCollection dbVolumes = QueryServiceHelper.query("eafc_volume","id,eafc_book",qFilter.toArray());
                for (DynamicObject periodEntry : periodEntrys) {
                    int bookNum = periodEntry.getInt("eafc_book");
                    // The entry's own stored row is excluded by id, so saving an existing volume
                    // again does not match itself.
                    boolean isRepeatInDb = dbVolumes.stream().anyMatch(item -> (item.getLong("id") != periodEntry.getLong("id") && item.getInt("eafc_book") == bookNum));
                    Long repeatCount = bookRepeatMap.get(bookNum);
                    // A duplicate within the batch takes precedence, and every entry carrying that
                    // number is flagged. The database duplicate is reported only when the number
                    // is unique in the batch.
                    if(repeatCount > 1) {
                        dataEntityMap.get(periodEntry).forEach(item -> this.addErrorMessage(item, String.format("在%s年%s月的案卷存储队列中相同周期内存在册号%s",yearStr,month,bookNum)));
                    }else if (isRepeatInDb){
                        dataEntityMap.get(periodEntry).forEach(item -> this.addErrorMessage(item,  String.format("在%s年%s月的整理案卷中相同周期内存在册号%s",yearStr,month,bookNum)));
                    }
                }
            }
        }
    }


    /**
     * Refuses deletion for each volume that has any file in status VAR_4 or VAR_5, the states the
     * message describes as archiving or archived. Files in other states don't block it.
     */
    private void checkDelete() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity:dataEntities) {
            DynamicObject volumeDyObj = dataEntity.getDataEntity();
            QFilter filter = new QFilter("eafc_volume_relationid", "in", volumeDyObj.getPkValue());
            filter.and("eafc_data_stauts", "in", new String[]{EafcBaseBillConstant.DataStauts.VAR_4.getValue(), EafcBaseBillConstant.DataStauts.VAR_5.getValue()});
            if(QueryServiceHelper.exists("eafc_base_bill", new QFilter[]{filter})){
                this.addErrorMessage(dataEntity, "当前案卷存在归档中或已归档的卷内文件，不可直接删除");
            }
        }
    }

}
