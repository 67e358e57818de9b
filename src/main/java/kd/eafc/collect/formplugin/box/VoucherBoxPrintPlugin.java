/*
 * Fills the print data for archive volumes. When the main volume rows load, it rewrites their date
 * fields as Chinese-style date text. It also builds a start-to-end file number range for each row
 * and counts the vouchers and their attachment files. Attachments come from the vouchers linked to
 * the volume and from the bills, bank records and invoices related to those vouchers. The custom
 * data source gets one row holding the current main row's id. The start and end numbers pass
 * between methods through two instance fields: ResultHolder writes them, and the row reads them
 * right after billNumRangeFormat returns, so that call order must hold.
 */
package kd.eafc.collect.formplugin.box;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.helper.BusRelationHelper;

public class VoucherBoxPrintPlugin extends AbstractPrintPlugin {


    /**
     * Rebuilt on each main-source load with the id of every volume row, as text.
     */
    private List<String> volumeIdList;

    /**
     * Only rows from the source with this name are post-processed in afterLoadData; CUSTOM_DS is
     * the only source that loadCustomData fills.
     */
    private static final String MAIN_DS = "eafc_volume";
    private static final String CUSTOM_DS = "customData";

    // 存放起止档案号的变量
    private String strFileNum;

    /**
     * Paired with strFileNum, and both are overwritten for each row. Their values are meaningful
     * only between the billNumRangeFormat call and the put that reads them.
     */
    private String endFileNum;

    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
    }

    /**
     * For the custom source, adds exactly one row whose eafc_volume_id is the current main row's
     * id as text; any other source gets no rows from here.
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        if (CUSTOM_DS.equals(evt.getDataSource().getDsName())) {
            DataRowSet mainRowSet = getMainDataVisitor().getDataRowSet();
            // Needs a non-null id on the main row; otherwise toString throws and the load fails.
            String id = mainRowSet.getField("id").getValue().toString();
            DataRowSet dataRowSet = new DataRowSet();
            dataRowSet.put("eafc_volume_id", new TextField(id));
            customDataRows.add(dataRowSet);
        }
    }

    /**
     * Makes two passes over the main rows. The first rewrites dates and the file number range; the
     * second sets the voucher type, the voucher count and the attachment count.
     */
    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {

        PrtDataSource dataSource = evt.getDataSource();
        String dsName = dataSource.getDsName();
        if (MAIN_DS.equals(dsName)) {
            List<DataRowSet> dataRowSets = evt.getDataRowSets();
            for (DataRowSet dataRowSet : dataRowSets
            ) {
                dataRowSet.getField("eafc_billdaterange");
                Field start = dataRowSet.getField("eafc_billdatestart");
                Field end = dataRowSet.getField("eafc_billdateend");
                Field period = dataRowSet.getField("eafc_eafc_period");
                Field volumeTime = dataRowSet.getField("eafc_volume_time");
                Field billNumRange = dataRowSet.getField("eafc_billnumrange");
                try {
                    // Each field is replaced only when present and non-blank. A value not in the
                    // yyyy-MM-dd HH:mm:ss form throws ParseException, which is rethrown unchecked
                    // and stops the whole load, not just this row.
                    if (volumeTime != null && volumeTime.getValue() != null && !volumeTime.getValue().toString().isEmpty()) {
                        String volTime = formatDate(volumeTime.getValue().toString());
                        dataRowSet.put("eafc_volume_time", new TextField(volTime));
                    }
                    if (start != null && start.getValue() != null && !start.getValue().toString().isEmpty()) {

                        String statTime = formatDate(start.getValue().toString());
                        dataRowSet.put("eafc_billdatestart", new TextField(statTime));
                    }
                    if (end != null && end.getValue() != null && !end.getValue().toString().isEmpty()) {
                        String endTime = formatDate(end.getValue().toString());
                        dataRowSet.put("eafc_billdateend", new TextField(endTime));
                    }
                    if (period != null && period.getValue() != null && !period.getValue().toString().isEmpty()) {
                        // The period keeps only year and month, using the formateDateMouth
                        // pattern.
                        String perTime = formateDateMouth(period.getValue().toString());
                        dataRowSet.put("eafc_eafc_period", new TextField(perTime));
                    }
                    if (billNumRange != null && billNumRange.getValue() != null && !billNumRange.getValue().toString().isEmpty()) {
                        List<Long> voucherIds = new ArrayList();
                        Field volumeIds = dataRowSet.getField("id");
                        List<String> volIdList = new ArrayList<>();
                        volIdList.add(volumeIds.getValue().toString());
                        // Finds the vouchers whose eafc_volume_relationid equals this volume's id.
                        // The cast needs the id field to hold a Long, or a ClassCastException is
                        // thrown.
                        DynamicObject[] vouords = BusinessDataServiceHelper.load("eafc_voucher",
                                "id",
                                new QFilter("eafc_volume_relationid", QCP.equals, (Long) volumeIds.getValue()).toArray());
                        for (DynamicObject voucord : vouords
                        ) {
                            voucherIds.add(voucord.getLong("id"));
                        }
                        // This call works by side effect: it sets strFileNum and endFileNum, which
                        // the next line reads. With no vouchers it sets neither, so both stay empty.
                        ResultHolder("", "");
                        billNumRangeFormat(billNumRange.getValue().toString(), voucherIds);
                        // billNumRange is non-blank here, so billNumRangeFormat does not return
                        // early. With one voucher the end number stays empty.
                        dataRowSet.put("eafc_billnumrange", new TextField("本册至第 " + strFileNum + " 号至第 " + endFileNum + " 号"));
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
            // Second pass: the vouchers are loaded again, this time with their type, for each row.
            volumeIdList = new ArrayList<>();
            for (DataRowSet dataRowSet : dataRowSets
            ) {
                Field volumeIds = dataRowSet.getField("id");
                volumeIdList.add(volumeIds.getValue().toString());
                DynamicObject[] vouords = BusinessDataServiceHelper.load("eafc_voucher", "id,eafc_voucher_type",
                        new QFilter("eafc_volume_relationid", QCP.equals, (Long) volumeIds.getValue()).toArray());
                List<Long> voucherIds = new ArrayList();
                for (DynamicObject voucord : vouords
                ) {
                    voucherIds.add(voucord.getLong("id"));
                }
                // Only the first voucher's type is shown. A volume with no vouchers shows an
                // empty type.
                dataRowSet.put("eafc_voucher_type", new TextField(vouords.length > 0 ? vouords[0].getString("eafc_voucher_type") : ""));
                // Groups the records related to these vouchers into bill, invoice and bank id
                // sets.
                ArchiveRelationFileDto relationFileDto = getRelationFilesByVoucherIds(voucherIds);
                Set<Object> billIds = relationFileDto.getBillIds();
                // Only Long ids are kept; ids of any other type are dropped before loading.
                List<Long> billIdsList = billIds.stream()
                        .filter(obj -> obj instanceof Long)
                        .map(obj -> (Long) obj)
                        .collect(Collectors.toList());
                // This counts file entry rows on the loaded eafc_base_bill records, not the
                // records themselves. Two bills with three files each give 6.
                DynamicObjectCollection billItemFiles = this.getItemFiles(billIdsList);
                int billNum = billItemFiles.size();
                Set<Object> bankIds = relationFileDto.getBankIds();
                List<Object> bankIdList = bankIds.stream().collect(Collectors.toList());
                List<Long> bankIdsList = bankIdList.stream()
                        .filter(obj -> obj instanceof Long)
                        .map(obj -> (Long) obj)
                        .collect(Collectors.toList());
                DynamicObjectCollection bankItemFiles = this.getItemFiles(bankIdsList);
                int bankNum = bankItemFiles.size();

                Set<Object> invoiceIds = relationFileDto.getInvoiceIds();
                List<Long> invoiceIdsList = invoiceIds.stream()
                        .filter(obj -> obj instanceof Long)
                        .map(obj -> (Long) obj)
                        .collect(Collectors.toList());

                // Invoices are counted per invoice record with a non-empty download_url, not per
                // file entry.
                DynamicObjectCollection invoiceItemFiles = this.getInvoiceFiles(invoiceIdsList);
                int invoiceNum = invoiceItemFiles.size();
                DynamicObjectCollection voucherItemFiles = getItemFiles(voucherIds);
                int voucherItemFilesNum = voucherItemFiles.size();
                // One is subtracted per voucher from the combined file count. Example: 2 vouchers
                // with 3 entry files, 1 bill file, 0 bank files and 2 invoices give 3+1+0+2−2 = 4.
                // The result goes below zero when vouchers carry fewer files than their count and
                // nothing else adds any.
                Integer attachmentsNum = voucherItemFilesNum + billNum + bankNum + invoiceNum - voucherIds.size();
                dataRowSet.put("eafc_attachmentcount", new IntegerField(attachmentsNum));
                Integer voucherSum = voucherIds.size();
                dataRowSet.put("eafc_certificates", new IntegerField(voucherSum));
            }
        }
    }

    /**
     * Asks BusRelationHelper for the collection data of these vouchers with the "PZ" code and both
     * flags false. It then sorts the returned items by DTO subtype into three id sets. Items of
     * any other subtype are ignored, and a repeated id is kept once by its set.
     */
    private ArchiveRelationFileDto getRelationFilesByVoucherIds(List<Long> voucherIds) {
        ArchiveRelationFileDto relationFileDto = new ArchiveRelationFileDto();
        ArcCollectionDataDto dataDto = BusRelationHelper.getArcCollectionData(voucherIds, "PZ", false, false);
        List<ArcBaseDto> flagDtoList = dataDto.getFlagVoucherDtoList(false);
        flagDtoList.stream().forEach(item -> {
            if (item instanceof ArcBillDto) {
                relationFileDto.getBillIds().add(item.getId());
            } else if (item instanceof ArcInvoiceDto) {
                relationFileDto.getInvoiceIds().add(item.getId());
            } else if (item instanceof ArcBankDto) {
                relationFileDto.getBankIds().add(item.getId());
            }
        });

        return relationFileDto;
    }


    /**
     * Loads eafc_voucher records by id and joins all their eafc_entryfile rows into one flat
     * collection; records without entries add nothing.
     */
    private DynamicObjectCollection getVocherFiles(List<Long> idList) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("eafc_voucher"));
        DynamicObjectCollection files = new DynamicObjectCollection();
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects
            ) {
                DynamicObjectCollection files1 = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                if (!CollectionUtils.isEmpty(files1)) {
                    files.addAll(files1);
                }
            }
        }
        return files;
    }

    /**
     * Loads the ids as eafc_base_bill records and joins their eafc_entryfile rows into one
     * collection. Its size is the file count the callers use, and an empty id list gives an empty
     * collection.
     */
    private DynamicObjectCollection getItemFiles(List<Long> idList) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));

        DynamicObjectCollection files = new DynamicObjectCollection();
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects
            ) {
                DynamicObjectCollection files1 = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                if (!CollectionUtils.isEmpty(files1)) {
                    files.addAll(files1);
                }
            }
        }
        return files;
    }

    /**
     * Returns the invoice records themselves, one for each invoice whose download_url is
     * non-empty.
     */
    private DynamicObjectCollection getInvoiceFiles(List<Long> idList) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("eafc_invoice"));

        DynamicObjectCollection files = new DynamicObjectCollection();
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects
            ) {
                String downloadUrl = dynamicObject.getString("download_url");
                if(!StringUtils.isEmpty(downloadUrl)){
                    files.add(dynamicObject);
                }
            }
        }
        return files;
    }


    /**
     * Fresh formatter instances are made per call. The input must start with a full date-time;
     * text after the parsed part is ignored by parse, and a date without its time part throws
     * ParseException.
     */
    private String formatDate(String dateStr) throws ParseException {
            // 定义输入日期格式
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // 定义输出日期格式
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy年MM月dd日");
            // 解析输入的日期字符串
            Date date = inputFormat.parse(dateStr);
            // 格式化输出的日期字符串
            String extractedDate = outputFormat.format(date);
        return extractedDate;
    }

    private String formateDateMouth(String dateStr) throws ParseException {
        // 定义输入日期格式
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 定义输出日期格式
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy年MM月");
        // 解析输入的日期字符串
        Date date = inputFormat.parse(dateStr);
        // 格式化输出的日期字符串
        String extractedDate = outputFormat.format(date);
        return extractedDate;
    }
    /**
     * Chooses between two ways of finding the start and end numbers. If any voucher number stands
     * as a whole number inside fileNum, fileNum is split around it; otherwise the vouchers' stored
     * file codes are used. With no vouchers neither handler runs, and the fields keep what the
     * caller last set.
     */
    private void billNumRangeFormat(String fileNum, List<Long> voucherIds) {
        if (StringUtils.isEmpty(fileNum)) return;
        // 获取相关数据
        int size = voucherIds.size();
        // One query per voucher. The list order matches voucherIds, which the handlers rely on
        // when they pick the first and last entries.
        List<String> voucherNumList = getVoucherNumbers(voucherIds);
        boolean flag = false;
        for (String voucherNum : voucherNumList) {
            // A voucher number matches only where it is not part of a longer run of digits. The
            // flag is set as soon as any voucher number appears that way in fileNum.
            if (indexOfNumber(fileNum, voucherNum) >= 0) {
                flag = true;
                break;
            }
        }
        // 处理逻辑
        if (size > 1) {
            // With several vouchers, flag decides between splitting fileNum and reading file
            // codes.
            handleMultipleVouchers(fileNum, voucherNumList, flag, voucherIds);
        } else if (size == 1) {
            handleSingleVoucher(fileNum, voucherNumList, flag, voucherIds);
        }
    }

    /**
     * Each id must load at least one record, or indexing element 0 throws.
     */
    private List<String> getVoucherNumbers(List<Long> voucherIds) {
        List<String> voucherNumList = new ArrayList<>();
        for (Long voucherId : voucherIds) {
            DynamicObject[] dynamicVoucherNum = BusinessDataServiceHelper.load("eafc_voucher",
                    "eafc_vouchernum",
                    new QFilter("id", QCP.equals, voucherId).toArray());
            voucherNumList.add(dynamicVoucherNum[0].getString("eafc_vouchernum"));
        }
        return voucherNumList;
    }

    /**
     * Quoting makes any regex characters in voucherNum literal, and the lookarounds block digits
     * on either side. Example: "12" in "A-112-B" gives -1, while "12" in "A-12-B" gives 2. Only
     * the first match's start is returned.
     */
    private int indexOfNumber(String fileNum, String voucherNum) {
        Matcher matcher = Pattern.compile("(?<!\\d)" + Pattern.quote(voucherNum) + "(?!\\d)").matcher(fileNum);
        return matcher.find() ? matcher.start() : -1;
    }

    /**
     * With flag set, the voucher number that occurs earliest in fileNum anchors the split. The
     * parts up to and including it form the start number. The parts after the one that follows it
     * form the end number.
     */
    private void handleMultipleVouchers(String fileNum, List<String> voucherNumList, boolean flag, List<Long> voucherIds) {
        if (flag) {
            int minIndex = Integer.MAX_VALUE;
            String voucherNum = "";
            for (String v : voucherNumList) {
                int index = indexOfNumber(fileNum, v);
                if (index >= 0 && index < minIndex) {
                    minIndex = index;
                    voucherNum = v;
                }
            }
            // The character right after the earliest-occurring voucher number is taken as the
            // separator. If no character follows that number, the file codes are used instead.
            // Example: fileNum "A-001-A-009" with numbers "001" and "009" gives separator '-' and
            // parts [A, 001, A, 009].
            if (minIndex + voucherNum.length() >= fileNum.length()) {
                handleMultipleVouchers(fileNum, voucherNumList, false, voucherIds);
                return;
            }
            char spliter = fileNum.charAt(minIndex + voucherNum.length());
            // String.split drops trailing empty strings, so a separator at the very end adds no
            // extra part.
            String[] parts = fileNum.split(Pattern.quote(String.valueOf(spliter)));
            int minVoucherIndex = 0;
            StringBuffer startBuffer = new StringBuffer("");
            StringBuffer endBuffer = new StringBuffer("");
            for (int i = 0; i < parts.length; i++) {
                // If no part equals the anchor number exactly, minVoucherIndex stays 0: the start
                // is just the first part, and the end starts from the third part.
                if (parts[i].equals(voucherNum)) {
                    minVoucherIndex = i;
                    break;
                }
            }
            // Parts are joined with no separator. With the parts [A, 001, A, 009] and
            // minVoucherIndex 1, the start is "A001" and the end begins at index 3, giving "009";
            // index 2 is skipped.
            for (int i = 0; i <= minVoucherIndex; i++) {
                startBuffer.append(parts[i]);
            }

            for (int j = minVoucherIndex + 2; j < parts.length; j++) {
                endBuffer.append(parts[j]);
            }
            ResultHolder(startBuffer.toString(), endBuffer.toString());
        } else {
            // The first and last voucher ids, in load order, supply the stored file codes for the
            // start and end.
            DynamicObject[] strCode = BusinessDataServiceHelper.load("eafc_voucher",
                    "eafc_file_code",
                    new QFilter("id", QCP.equals, voucherIds.get(0)).toArray());
            DynamicObject[] endCode = BusinessDataServiceHelper.load("eafc_voucher",
                    "eafc_file_code",
                    new QFilter("id", QCP.equals, voucherIds.get(voucherIds.size() - 1)).toArray());
            ResultHolder(strCode[0].getString("eafc_file_code"), endCode[0].getString("eafc_file_code"));
        }
    }

    /**
     * If the voucher number appears in fileNum, the whole fileNum is the start; otherwise the
     * voucher's stored file code is used. The end is left empty in both cases.
     */
    private void handleSingleVoucher(String fileNum, List<String> voucherNumList, boolean flag, List<Long> voucherIds) {
        if (flag) {
            ResultHolder(fileNum, "");
        } else {
            DynamicObject[] fileCode = BusinessDataServiceHelper.load("eafc_voucher",
                    "eafc_file_code",
                    new QFilter("id", QCP.equals, voucherIds.get(0)).toArray());
            ResultHolder(fileCode[0].getString("eafc_file_code"), "");
        }
    }


    // 保存起止档案号
    private void ResultHolder(String str, String end) {
        // The only writer of both fields besides their default values.
        strFileNum = str;
        endFileNum = end;
    }
}
