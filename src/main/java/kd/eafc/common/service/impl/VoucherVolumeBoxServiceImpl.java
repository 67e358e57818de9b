/*
 * Puts case volumes, base bills or invoices into an archive box, takes volumes back out, and
 * checks volumes for gaps in voucher numbers and for files without pages. Loading and unbinding
 * write the box id and box number onto the volume and file rows. They then call
 * BoxUtil.updateBoxNum, which recounts the box's stored volume and file counts from the database
 * after those rows change. getBaseBillMap builds the per-volume file lists that checkBrokenNumber
 * reads, and the check builds them itself when none are passed in.
 */
package kd.eafc.common.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcVoucherSoftBoxConstant;
import kd.eafc.common.service.IVoucherVolumeBoxService;
import kd.eafc.common.util.BoxUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * 档案盒服务实现
 */
public class VoucherVolumeBoxServiceImpl implements IVoucherVolumeBoxService {

    private static final String VOLUME = "eafc_volume";

    private static final String BASE_BILL = "eafc_base_bill";

    /**
     * Returns without doing anything when the box or the volume list is null or empty. A box id
     * whose box cannot be loaded is still written onto the volumes, with an empty box number.
     */
    @Override
    public void loadVolumeIntoBox(Object boxPk, Object[] volumeIds) {
        if (boxPk == null || volumeIds == null || volumeIds.length == 0) {
            return;
        }
        DynamicObject box = BusinessDataServiceHelper.loadSingle(boxPk, BoxUtil.BOX_ENTITY);
        String boxNum = box == null ? "" : box.getString("eafc_box_num");
        DynamicObject[] volumes = BusinessDataServiceHelper.load(VOLUME, EafcUtil.getAllFieldSql(VOLUME),
                new QFilter[]{new QFilter("id", "in", Arrays.asList(volumeIds))});
        // Serials continue from the number of volumes already linked to the box: with 3 there, two
        // new volumes get 4 and 5 in the order load returns them.
        int serial = QueryServiceHelper.query(VOLUME, "id", new QFilter[]{new QFilter("eafc_box", "=", boxPk)}).size();
        for (DynamicObject volume : volumes) {
            volume.set("eafc_box", boxPk);
            volume.set("eafc_boxnumber", boxNum);
            volume.set("fpy_box_user", RequestContext.get().getUserName());
            volume.set("fpy_box_date", new Date());
            volume.set("fpy_box_serial", ++serial);
        }
        // Volumes are updated before their files are touched. Files are found through
        // eafc_volume_relationid, and rows whose eafc_data_stauts is "9" are left out.
        SaveServiceHelper.update(volumes);
        DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL, EafcUtil.getAllFieldSql(BASE_BILL),
                new QFilter[]{new QFilter("eafc_volume_relationid", "in", Arrays.asList(volumeIds)), new QFilter("eafc_data_stauts", "!=", "9")});
        for (DynamicObject file : files) {
            boxFile(file, boxPk, boxNum);
        }
        // Base bills go to VolumeUtil.syncBaseBillData rather than being saved here. The box is
        // recounted only after the volume update and the file sync.
        VolumeUtil.syncBaseBillData(files);
        BoxUtil.updateBoxNum(Collections.singletonList(toLong(boxPk)));
    }

    /**
     * isInvoice selects the entity: invoice rows are saved with SaveServiceHelper.save, while base
     * bills go through VolumeUtil.syncBaseBillData. Null or empty input returns at once.
     */
    @Override
    public void loadFileIntoBox(Object boxPk, Object[] ids, boolean isInvoice, boolean isScan) {
        if (boxPk == null || ids == null || ids.length == 0) {
            return;
        }
        DynamicObject box = BusinessDataServiceHelper.loadSingle(boxPk, BoxUtil.BOX_ENTITY);
        String boxNum = box == null ? "" : box.getString("eafc_box_num");
        String entity = isInvoice ? "eafc_invoice" : BASE_BILL;
        DynamicObject[] files = BusinessDataServiceHelper.load(entity, EafcUtil.getAllFieldSql(entity),
                new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))});
        for (DynamicObject file : files) {
            boxFile(file, boxPk, boxNum);
        }
        if (isInvoice) {
            SaveServiceHelper.save(files);
        } else {
            VolumeUtil.syncBaseBillData(files);
        }
        BoxUtil.updateBoxNum(Collections.singletonList(toLong(boxPk)));
    }

    /**
     * Marks one file row as boxed in memory only; the callers persist it afterwards.
     */
    private void boxFile(DynamicObject file, Object boxPk, String boxNum) {
        file.set("eafc_box", boxPk);
        file.set("eafc_box_no", boxNum);
        file.set("eafc_box_status", BoxUtil.FILE_BOXED);
    }

    /**
     * Returns a map with "success" and "message". Every check runs before any row is changed, so a
     * failed check leaves all volumes, files and boxes as they were.
     */
    @Override
    public Map<String, Object> unbindVolumeBox(Object[] volumeIds) {
        Map<String, Object> result = new HashMap<>(2);
        if (volumeIds == null || volumeIds.length == 0) {
            result.put("success", false);
            result.put("message", "请选择要解绑的案卷");
            return result;
        }
        DynamicObject[] volumes = BusinessDataServiceHelper.load(VOLUME, EafcUtil.getAllFieldSql(VOLUME),
                new QFilter[]{new QFilter("id", "in", Arrays.asList(volumeIds))});
        // Holds the distinct non-zero box ids of the chosen volumes, kept for the recount at the
        // end. A volume whose box id is 0 counts as not boxed.
        Set<Long> boxIds = new LinkedHashSet<>();
        for (DynamicObject volume : volumes) {
            long boxId = volume.getLong("eafc_box");
            if (boxId != 0L) {
                boxIds.add(boxId);
            }
        }
        if (boxIds.isEmpty()) {
            result.put("success", false);
            result.put("message", "所选案卷未装盒");
            return result;
        }
        for (DynamicObject box : BusinessDataServiceHelper.load(BoxUtil.BOX_ENTITY, "id,eafc_box_num,eafc_box_status",
                new QFilter[]{new QFilter("id", "in", boxIds)})) {
            // The first box whose eafc_box_status equals BoxStatus.VAR_1 stops the whole unbind,
            // and its box number is put in the message.
            if (EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue().equals(box.getString("eafc_box_status"))) {
                result.put("success", false);
                result.put("message", "档案盒" + box.getString("eafc_box_num") + "已上架,请先下架后再解绑");
                return result;
            }
        }
        for (DynamicObject volume : volumes) {
            long boxId = volume.getLong("eafc_box");
            if (boxId == 0L) {
                continue;
            }
            volume.set("eafc_box", 0L);
            volume.set("eafc_boxnumber", "");
            volume.set("eafc_boxcount", 0L);
            volume.set("fpy_box_user", null);
            volume.set("fpy_box_date", null);
            volume.set("fpy_box_serial", 0);
            // Unlike loading, this file query has no eafc_data_stauts filter, so every file row of
            // the volume is cleared. emptyBox gets a null list because the box ids were already
            // gathered.
            DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL, EafcUtil.getAllFieldSql(BASE_BILL),
                    new QFilter[]{new QFilter("eafc_volume_relationid", "=", volume.getPkValue())});
            for (DynamicObject file : files) {
                BoxUtil.emptyBox(file, null);
            }
            VolumeUtil.syncBaseBillData(files);
        }
        // Volumes are updated once after the loop, then each affected box is recounted.
        SaveServiceHelper.update(volumes);
        BoxUtil.updateBoxNum(boxIds);
        result.put("success", true);
        result.put("message", "");
        return result;
    }

    /**
     * Every volume id gets an entry, even an empty one, so a volume with no files still maps to a
     * collection. Files with eafc_data_stauts "9" are left out, and each list is sorted by
     * eafc_volume_serial_no ascending.
     */
    @Override
    public Map<Long, DynamicObjectCollection> getBaseBillMap(DynamicObject[] volumes) {
        Map<Long, DynamicObjectCollection> map = new HashMap<>();
        if (volumes == null || volumes.length == 0) {
            return map;
        }
        List<Long> volumeIds = new ArrayList<>();
        for (DynamicObject volume : volumes) {
            long id = volume.getLong("id");
            volumeIds.add(id);
            map.put(id, new DynamicObjectCollection());
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(BASE_BILL,
                "id,eafc_volume_relationid,eafc_file_code,eafc_file_sign,eafc_pagecount,eafc_volume_serial_no,eafc_period,eafc_data_stauts,eafc_entity_status",
                new QFilter[]{new QFilter("eafc_volume_relationid", "in", volumeIds), new QFilter("eafc_data_stauts", "!=", "9")});
        for (DynamicObject row : rows) {
            DynamicObjectCollection col = map.get(row.getLong("eafc_volume_relationid"));
            if (col != null) {
                col.add(row);
            }
        }
        for (DynamicObjectCollection col : map.values()) {
            col.sort((a, b) -> Integer.compare(a.getInt("eafc_volume_serial_no"), b.getInt("eafc_volume_serial_no")));
        }
        return map;
    }

    /**
     * When baseBillMap is null, it is built with getBaseBillMap. errStr joins each flagged
     * volume's findings with ";", while errMsg puts one volume per line, prefixed by its name.
     * Both are empty strings when nothing is found.
     */
    @Override
    public JSONObject checkBrokenNumber(DynamicObject[] volumes, Map<Long, DynamicObjectCollection> baseBillMap) {
        JSONObject result = new JSONObject();
        Map<Long, DynamicObjectCollection> billMap = baseBillMap == null ? getBaseBillMap(volumes) : baseBillMap;
        StringBuilder errMsg = new StringBuilder();
        StringBuilder errStr = new StringBuilder();
        for (DynamicObject volume : volumes) {
            DynamicObjectCollection bills = billMap.get(volume.getLong("id"));
            if (bills == null || bills.isEmpty()) {
                continue;
            }
            List<Long> numbers = new ArrayList<>();
            List<String> noPage = new ArrayList<>();
            for (DynamicObject bill : bills) {
                // Numbers from VolumeUtil.getPzNum that are 0 or below are kept out of the gap
                // check. A page count of 0 or below lists the file's code instead.
                long number = VolumeUtil.getPzNum(bill);
                if (number > 0) {
                    numbers.add(number);
                }
                if (bill.getInt("eafc_pagecount") <= 0) {
                    noPage.add(StringUtil.defaultString(bill.getString("eafc_file_code")));
                }
            }
            Collections.sort(numbers);
            List<String> gaps = new ArrayList<>();
            // Scans the sorted numbers pairwise: 3,4,7,9 gives "5-6" (difference 3) and "8"
            // (difference 2). Equal neighbours differ by 0 and are not gaps.
            for (int i = 1; i < numbers.size(); i++) {
                long prev = numbers.get(i - 1);
                long cur = numbers.get(i);
                if (cur - prev > 1) {
                    gaps.add(cur - prev == 2 ? String.valueOf(prev + 1) : (prev + 1) + "-" + (cur - 1));
                }
            }
            if (gaps.isEmpty() && noPage.isEmpty()) {
                continue;
            }
            // The display name falls back from eafc_volume_name to eafc_eafc_volume through
            // StringUtil.defaultIfBlank.
            String name = StringUtil.defaultIfBlank(volume.getString("eafc_volume_name"), volume.getString("eafc_eafc_volume"));
            StringBuilder one = new StringBuilder();
            if (!gaps.isEmpty()) {
                one.append("断号:").append(String.join(",", gaps));
            }
            if (!noPage.isEmpty()) {
                if (one.length() > 0) {
                    one.append(";");
                }
                one.append("断页:").append(String.join(",", noPage));
            }
            // Volumes with neither gaps nor pageless files were skipped above, so separators only
            // join real findings.
            errStr.append(errStr.length() > 0 ? ";" : "").append(one);
            errMsg.append(errMsg.length() > 0 ? "\n" : "").append("案卷").append(StringUtil.defaultString(name)).append(one);
        }
        result.put("errMsg", errMsg.toString());
        result.put("errStr", errStr.toString());
        return result;
    }

    /**
     * Numbers are narrowed with longValue; anything else goes through its string form, so a
     * non-numeric key throws NumberFormatException.
     */
    private static Long toLong(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(String.valueOf(pk));
    }
}
