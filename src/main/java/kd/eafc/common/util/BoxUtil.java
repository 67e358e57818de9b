/*
 * Recomputes a box's stored volume count and file count by querying eafc_volume, eafc_base_bill
 * and eafc_invoice for rows that point at the box, and clears the box fields on a file. Counts are
 * recomputed in full rather than adjusted by increments, so repeating a call gives the same
 * result.
 */
package kd.eafc.common.util;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 档案盒工具：盒内案卷数（eafc_book）与件数（eafc_billcount）维护
 */
public class BoxUtil {

    public static final String BOX_ENTITY = "eafc_voucher_soft_box";

    /**
     * 文件装盒状态：未装盒
     */
    public static final String FILE_UNBOXED = "1";

    /**
     * 文件装盒状态：已装盒
     */
    public static final String FILE_BOXED = "2";

    private BoxUtil() {
    }

    /**
     * 案卷删除/出盒前：按不含该案卷重算盒内数量
     */
    public static void updateBoxBeforeVolumeDel(Long boxId, Long volumeId) {
        if (boxId == null || boxId == 0L) {
            return;
        }
        DynamicObject box = BusinessDataServiceHelper.loadSingle(boxId, BOX_ENTITY);
        if (box == null) {
            return;
        }
        // The given volume and the base bills linked to it are excluded, so the counts already
        // reflect its removal, while every invoice in the box is still counted. Base bills with
        // eafc_data_stauts "9" are never counted.
        int volumes = QueryServiceHelper.query("eafc_volume", "id", new QFilter[]{new QFilter("eafc_box", "=", boxId),
                new QFilter("id", "!=", volumeId)}).size();
        int files = QueryServiceHelper.query("eafc_base_bill", "id", new QFilter[]{new QFilter("eafc_box", "=", boxId),
                new QFilter("eafc_volume_relationid", "!=", volumeId), new QFilter("eafc_data_stauts", "!=", "9")}).size()
                + QueryServiceHelper.query("eafc_invoice", "id", new QFilter[]{new QFilter("eafc_box", "=", boxId)}).size();
        box.set("eafc_book", volumes);
        box.set("eafc_billcount", files);
        SaveServiceHelper.update(box);
    }

    /**
     * 文件删除前出盒：记录其盒 id，清空文件的盒信息
     */
    public static void emptyBox(DynamicObject bill, List<Long> relBoxIds) {
        // Distinct non-zero box ids are added to relBoxIds so that the caller can later recount
        // those boxes with updateBoxNum; a null list skips this. The bill is only changed in
        // memory.
        long boxId = bill.getLong("eafc_box");
        if (boxId != 0L && relBoxIds != null && !relBoxIds.contains(boxId)) {
            relBoxIds.add(boxId);
        }
        bill.set("eafc_box", 0L);
        bill.set("eafc_box_no", "");
        bill.set("eafc_box_status", FILE_UNBOXED);
    }

    /**
     * 重算档案盒内案卷数与件数
     */
    public static void updateBoxNum(Collection<Long> boxIds) {
        if (boxIds == null || boxIds.isEmpty()) {
            return;
        }
        DynamicObject[] boxes = BusinessDataServiceHelper.load(BOX_ENTITY, "id,eafc_book,eafc_billcount",
                new QFilter[]{new QFilter("id", "in", boxIds)});
        // Each box costs three count queries, and its file count is base bills not in status "9"
        // plus invoices. Ids that no longer load are skipped, and nothing is saved when none load.
        for (DynamicObject box : boxes) {
            Object boxId = box.getPkValue();
            box.set("eafc_book", QueryServiceHelper.query("eafc_volume", "id", new QFilter[]{new QFilter("eafc_box", "=", boxId)}).size());
            int files = QueryServiceHelper.query("eafc_base_bill", "id", new QFilter[]{new QFilter("eafc_box", "=", boxId),
                    new QFilter("eafc_data_stauts", "!=", "9")}).size()
                    + QueryServiceHelper.query("eafc_invoice", "id", new QFilter[]{new QFilter("eafc_box", "=", boxId)}).size();
            box.set("eafc_billcount", files);
        }
        if (boxes.length > 0) {
            SaveServiceHelper.update(boxes);
        }
    }
}
