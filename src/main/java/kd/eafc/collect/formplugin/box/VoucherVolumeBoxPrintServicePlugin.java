/*
 * Fills in the print data of voucher volumes for the box cover layout. customPrintDataEntities
 * reloads the printed volumes to copy their box, and looks up the enabled archive base numbers of
 * their archive orgs. It also reads each volume's vouchers to get a voucher type and, through the
 * archive-number and record-save tables, a record date. These values go into display fields of
 * each print entity, and the number range, period, date span and QR text are then rewritten in
 * place. formatQrCode must run after formatNumberRange, since it reads the range that call has
 * already rewritten.
 */
package kd.eafc.collect.formplugin.box;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.syset.EafcGeneralArchiveBaseConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

public class VoucherVolumeBoxPrintServicePlugin extends AbstractPrintServicePlugin {

    /**
     * Each constant names an existing print field reused as a slot for one computed value, so the
     * field name does not describe its content: the voucher type goes into billstatus and the
     * period text into eafc_errmsg.
     */
    private static final String SHOW_FILED_NAME_ARCHIVE_NO     = "billno";
    private static final String SHOW_FILED_NAME_VOUCHER_TYPE    = "billstatus";
    private static final String SHOW_FILED_NAME_NUMBER_RANGE   = "eafc_billnumrange";
    private static final String SHOW_FILED_NAME_RECORD_DATE    = "createtime";
    private static final String SHOW_FILED_NAME_DATE           = "eafc_errmsg";
    private static final String SHOW_FILED_NAME_TIME_RANGE     = "eafc_maskmsg";
    private static final String SHOW_FILED_NAME_QR_CODE        = "eafc_save_location";

    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        List<DynamicObject> dataEntities = e.getDataEntities();
        // Only prints whose data source is eafc_volume are changed; any other source, or an empty
        // list, leaves the entities untouched.
        if (CollectionUtils.isEmpty(dataEntities)
                || !"eafc_volume".equals(e.getDataSourceName())) {
            return;
        }
        // The distinct archive-org keys of the printed volumes limit the archive base query in
        // getArchiveMap.
        Set<Object> orgPkValueSet = dataEntities.stream()
                .map(item -> item.getDynamicObject("eafc_arcorg").getPkValue())
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(orgPkValueSet)) {
            return;
        }
        // 此处补充 eafc_box 字段值
        DynamicObject[] volumes = BusinessDataServiceHelper.load(e.getPkIds().toArray(),
                EntityMetadataCache.getDataEntityType("eafc_volume"));
        Map<Object, DynamicObject> volumeMap = Arrays.stream(volumes).collect(Collectors.toMap(item -> item.getPkValue(), item -> item));
        // Each entity takes eafc_box from the loaded volume with its own pk; one that was not loaded
        // keeps its value.
        for (int i = 0; i < dataEntities.size(); i++) {
            DynamicObject volume = volumeMap.get(dataEntities.get(i).getPkValue());
            if (volume != null) {
                dataEntities.get(i).set("eafc_box", volume.get("eafc_box"));
            }
        }
        Map<Object, List<String>>  archiveMap = getArchiveMap(orgPkValueSet);
        Map<String, Map> voucherMap = getVoucherMap(e.getPkIds());

        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject volumeObj = volumeMap.get(dataEntity.getPkValue());
            // The archive number comes from the reloaded volume's org; when that org has several
            // enabled archive bases, the first number in query order is shown.
            if(archiveMap != null && volumeObj != null && volumeObj.getDynamicObject("eafc_arcorg") != null){
              Object eafcOrgValue = volumeObj.getDynamicObject("eafc_arcorg").getPkValue();
                if (archiveMap.get(eafcOrgValue) != null && !archiveMap.get(eafcOrgValue).isEmpty()){
                    dataEntity.set(SHOW_FILED_NAME_ARCHIVE_NO,archiveMap.get(eafcOrgValue).get(0));
                }
            }
            // Both lookups are keyed by volume pk, so a volume with no vouchers, or with no
            // matching record-save row, gets null in these fields.
            dataEntity.set(SHOW_FILED_NAME_VOUCHER_TYPE, voucherMap.get("voucherType").get(dataEntity.getPkValue()));
            dataEntity.set(SHOW_FILED_NAME_RECORD_DATE, voucherMap.get("recordDate").get(dataEntity.getPkValue()));

            formatNumberRange(dataEntity);
            formatShowDate(dataEntity);
            formatTimeRange(dataEntity);
            // The QR text is built from the number range that formatNumberRange has just
            // rewritten, plus the print entity's own org.
            formatQrCode(dataEntity,  voucherMap.get("voucherType").get(dataEntity.getPkValue()), dataEntity.getDynamicObject("eafc_arcorg"));
        }
    }

    private Map<Object, List<String>> getArchiveMap(Set<Object> orgPkValueSet) {
        // Loads only the number and org of enabled archive bases whose eafc_org is one of the
        // given orgs.
        QFilter filter = new QFilter("enable","=", EafcGeneralArchiveBaseConstant.Enable.VAR_1.getValue());
        filter.and(new QFilter("eafc_org","in",orgPkValueSet));
        DynamicObject[] archiveArray = BusinessDataServiceHelper.load("eafc_general_archive_base",
                "number,eafc_org", new QFilter[]{filter});
        // Numbers are grouped by org key; an org with no enabled archive base has no entry, so a
        // lookup for it returns null.
        Map<Object,List<String>> archiveMap = Arrays.stream(archiveArray).collect(Collectors.groupingBy(item -> item.getDynamicObject("eafc_org").getPkValue(),
                Collectors.mapping(item -> item.getString("number"),Collectors.toList())));
        return archiveMap;
    }


    private Map<String, Map> getVoucherMap(List<Object> pkIdList) {
        QFilter filter1 = new QFilter("eafc_volume_relationid","in", pkIdList);
        DynamicObject[] voucherArray = BusinessDataServiceHelper.load("eafc_voucher",
                "eafc_volume_relationid, eafc_voucher_type, eafc_archivenum, modifytime", new QFilter[]{filter1});

        Map<Object, List<DynamicObject>> volumeRelationMap =
                Arrays.stream(voucherArray).collect(Collectors.groupingBy(item -> item.get("eafc_volume_relationid")));
        // paramMap holds two maps, "voucherType" and "recordDate", both keyed by volume pk;
        // customPrintDataEntities reads them by these names.
        Map<String, Map> paramMap = new HashMap<>(16);
        Map<Object, String> voucherTypeMap = new HashMap<>(16);
        Map<String, Object> archiveNumVolumeIdMap = new HashMap<>(16);

        volumeRelationMap.forEach((volumeId, voucherList) -> {
            // Sorting ascending by modifytime puts the earliest modified voucher first, and its
            // type and archive number stand for the whole volume.
            voucherList.sort(Comparator.comparing(oldDate -> oldDate.getDate("modifytime")));
            DynamicObject dynamicObject = voucherList.get(0);
            voucherTypeMap.put(volumeId, dynamicObject.getString("eafc_voucher_type"));
            String archiveNum = dynamicObject.getString("eafc_archivenum");
            // Reverse map from archive number to volume; if the chosen vouchers of two volumes
            // share an archive number, the volume handled last keeps it.
            archiveNumVolumeIdMap.put(archiveNum, volumeId);
        });

        //根据档案号获取接收日期
        Map<Object, Object> recordDateMap = getRecordDateMap(archiveNumVolumeIdMap);
        paramMap.put("voucherType", voucherTypeMap);
        paramMap.put("recordDate", recordDateMap);
        return paramMap;
    }

    private Map<Object, Object> getRecordDateMap(Map<String, Object> archiveNumVolumeIdMap) {
        Map<Object, Object> recordDateMap = new HashMap<>(16);
        ORM orm = ORM.create();
        // Takes the eafc_archivenum_fail rows for the wanted archive numbers whose result status
        // is "1"; each row carries its batch number.
        QFilter filter2 = new QFilter("eafc_archivenum", "in", archiveNumVolumeIdMap.keySet());
        filter2.and("eafc_result_status","=", "1");
        DataSet dataSet = orm.queryDataSet(this.getClass().getName(), "eafc_archivenum_fail",
                "eafc_archivenum as archiveNum, eafc_batchno", new QFilter[]{filter2});
        // Loads every eafc_record_save row with status "2"; the join below keeps only rows whose
        // billno equals a batch number from the first query.
        QFilter filter3 = new QFilter("eafc_status","=", "2");
        DataSet relation = orm.queryDataSet(this.getClass().getName(), "eafc_record_save",
                "billno, eafc_record_date as recordDate", new QFilter[]{filter3});
        dataSet = dataSet.join(relation).on("eafc_batchno", "billno")
                .select(new String[]{"archiveNum", "recordDate"}).finish();
        // Each joined row is mapped from archive number back to volume pk; when one archive number
        // matches several batches, the last row read sets the date.
        for (Row row: dataSet) {
            Object archiveNum = row.get("archiveNum");
            Object recordDate = row.get("recordDate");
            if(archiveNumVolumeIdMap.containsKey(archiveNum)){
                recordDateMap.put(archiveNumVolumeIdMap.get(archiveNum), recordDate);
            }
        }
        return recordDateMap;
    }

    /**
     * 凭证号码范围”，小于等于一条按照第一个字段，大于一条按照如下逻辑
     * 例如：自“5190001”号至“5190007”号
     */
    private void formatNumberRange(DynamicObject dynamicObject){
        String numberRange = dynamicObject.getString(SHOW_FILED_NAME_NUMBER_RANGE);
        if(StringUtil.isEmpty(numberRange)){
            return;
        }
        // Splitting on "-" turns "5190001-5190007" into "自 5190001号至5190007 号", keeps a value with
        // no hyphen as it is, and stores null for three or more parts.
        String[] split = numberRange.split("-");
        String resultStr = null;
        if(split.length == 1){
            resultStr = split[0];
        }else if (split.length == 2){
            resultStr = "自 " + split[0] + "号至" + split[1] + " 号";
        }
        dynamicObject.set(SHOW_FILED_NAME_NUMBER_RANGE, resultStr);
    }

    /**
     * 经管页
     * “2022 年   9 月   本卷装订 4 厚册”
     */
    private void formatShowDate(DynamicObject dynamicObject){
        Date period = dynamicObject.getDate("eafc_eafc_period");
        String formatStr = DateUtils.format(period,"yyyy 年 MM 月");
        String bookTotalShow = dynamicObject.getString("eafc_book_total_show");
        String bookShow = dynamicObject.getString("eafc_book_show");
        // Concatenates the year-month period, the book-total text, the fixed "本卷装" label and the
        // book text into one line.
        String result = formatStr + bookTotalShow + "   本卷装" + bookShow;
        dynamicObject.set(SHOW_FILED_NAME_DATE, result);
    }

    /**
     * 经管页
     * 2022 年 9 月 1 日起至 2022 年 9 月 30 日止
     */
    private void formatTimeRange(DynamicObject dynamicObject){
        Date startDate = dynamicObject.getDate("eafc_billdatestart");
        String startDateStr = DateUtils.format(startDate,"yyyy 年 MM 月 dd 日");
        Date endDate = dynamicObject.getDate("eafc_billdateend");
        String endDateStr = DateUtils.format(endDate,"yyyy 年 MM 月 dd 日");
        String result = startDateStr + "起至" + endDateStr + "止";
        dynamicObject.set(SHOW_FILED_NAME_TIME_RANGE, result);
    }

    private void formatQrCode(DynamicObject dynamicObject, Object voucherType, DynamicObject org){
        // The org reference's own number is used, and the eafc_arc_org record is loaded only when
        // that number is empty.
        String number = org.getString("number");
        if(StringUtil.isEmpty(number)){
            number = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "eafc_arc_org").getString("number");
        }
        Date startDate = dynamicObject.getDate("eafc_billdatestart");
        String startDateStr = DateUtils.format(startDate,"yyyy-MM-dd");
        Date endDate = dynamicObject.getDate("eafc_billdateend");
        String endDateStr = DateUtils.format(endDate,"yyyy-MM-dd");

        // Joins the org number, the start~end span in yyyy-MM-dd form, the voucher type and the
        // formatted number range with "、", e.g. "A01、<start>~<end>、<type>、自 1号至7 号".
        String result = number + "、" + startDateStr + "~" + endDateStr + "、" +  voucherType + "、" + dynamicObject.get(SHOW_FILED_NAME_NUMBER_RANGE);
        dynamicObject.set(SHOW_FILED_NAME_QR_CODE, result);
    }


}
