package kd.eafc.collect.formplugin.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** Volume list actions of the organizing workspace (voucher volumes). */
class AbstractVoucherVolumeListPluginTest {

    static String notice(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    /** A user splits a volume; its files are released and the other volume of the month is renumbered. */
    @Test
    void splitsVolume() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-split", Collections.<String, Object>emptyMap());

        assertEquals("选择的数据不存在!", notice(lines, 2));
        // cancelling the confirm keeps the volume
        assertNull(lines.get(3).getJSONArray("notifications"));
        assertEquals("拆卷成功", notice(lines, 6));
        JSONArray volumes = lines.get(6).getJSONArray("rows");
        assertEquals(1, volumes.size());
        assertEquals(1, volumes.getJSONObject(0).getIntValue("eafc_book"));
        assertEquals(1, volumes.getJSONObject(0).getIntValue("eafc_book_total"));
        JSONArray files = lines.get(7).getJSONArray("rows");
        assertEquals(0L, files.getJSONObject(0).getLongValue("eafc_volume_relationid"));
        assertEquals("2", files.getJSONObject(1).getString("eafc_data_stauts"));
        assertEquals(502L, files.getJSONObject(2).getLongValue("eafc_volume_relationid"));
        assertEquals("2", lines.get(8).getJSONArray("rows").getJSONObject(0).getString("fpy_operation_type"));
    }

    /** A user reverse-archives two volumes; the one in a destruction record stays archived. */
    @Test
    void reverseArchivesVolumes() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-reverse", Collections.<String, Object>emptyMap());

        assertEquals("已选择2个案卷，是否确定反归档", lines.get(1).getJSONArray("confirms").getJSONObject(0).getString("text"));
        assertEquals("销毁处置单中存在该案卷,不可反归档", lines.get(2).getJSONArray("operations").getJSONObject(0).getString("message"));
        JSONArray volumes = lines.get(3).getJSONArray("rows");
        assertEquals("2", volumes.getJSONObject(0).getString("eafc_volume_stauts"));
        assertEquals("", volumes.getJSONObject(0).getString("eafc_archivenum"));
        assertEquals("8", volumes.getJSONObject(1).getString("eafc_volume_stauts"));
        JSONArray files = lines.get(4).getJSONArray("rows");
        assertEquals("3", files.getJSONObject(0).getString("eafc_data_stauts"));
        assertEquals("5", files.getJSONObject(2).getString("eafc_data_stauts"));
    }

    /**
     * Reverse-archiving by file: a user reverse-archives a voucher, an invoice and a custom-business file on their archived-by-file
     * tabs; each file and its base-bill part leave "5", the other of each pair stays archived.
     */
    @Test
    void reverseArchivesFiles() throws Exception {
        List<JSONObject> lines = Scripts.run("file-reverse", Collections.<String, Object>emptyMap());

        assertEquals("反归档成功", notice(lines, 2));
        JSONArray files = lines.get(2).getJSONArray("rows");
        assertEquals("2", files.getJSONObject(0).getString("eafc_data_stauts"));
        assertEquals("", files.getJSONObject(0).getString("eafc_archivenum"));
        assertEquals("5", files.getJSONObject(1).getString("eafc_data_stauts"));
        assertEquals("A01-PZ-2024-0002", files.getJSONObject(1).getString("eafc_archivenum"));
        assertEquals("反归档成功", notice(lines, 5));
        assertEquals("反归档成功", notice(lines, 7));
        // steps 8 and 9: the invoices, then the custom-business files; step 10: their four base-bill parts
        JSONArray parts = lines.get(9).getJSONArray("rows");
        String[] kept = {"A01·FP·2025·D30-0002", "A01·GCDA·2025·D30-0002"};
        for (int i = 0; i < 4; i++) {
            JSONObject file = lines.get(7 + i / 2).getJSONArray("rows").getJSONObject(i % 2);
            assertEquals(i % 2 == 0 ? "2" : "5", file.getString("eafc_data_stauts"));
            assertEquals(i % 2 == 0 ? "" : kept[i / 2], file.getString("eafc_archivenum"));
            assertEquals(file.getString("eafc_data_stauts"), parts.getJSONObject(i).getString("eafc_data_stauts"));
            assertEquals(file.getString("eafc_archivenum"), parts.getJSONObject(i).getString("eafc_archivenum"));
        }
    }

    /** A user takes a volume out of the storeroom; it and its files become electronic. */
    @Test
    void removesVolumeFromStorage() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-storage", Collections.<String, Object>emptyMap());

        assertEquals("请勾选需要移除库房的数据", notice(lines, 3));
        assertEquals("移除成功", notice(lines, 4));
        assertEquals("1", lines.get(4).getJSONArray("rows").getJSONObject(0).getString("eafc_eafc_eafc_entity_status"));
        JSONArray files = lines.get(5).getJSONArray("rows");
        assertEquals("1", files.getJSONObject(1).getString("eafc_entity_status"));
        // a voucher outside the volume keeps its paper status
        assertEquals("2", files.getJSONObject(2).getString("eafc_entity_status"));
    }
}
