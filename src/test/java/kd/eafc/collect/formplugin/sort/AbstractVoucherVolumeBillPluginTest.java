/*
 * Runs the vol-deal script and checks the volume's deal page, its file grid and its card title. It
 * then checks the notices and stored rows after a file moves to another volume, an empty selection
 * is refused, one file is marked and another is removed. Each volume row shows a file count and a
 * number range recomputed after each change.
 */
package kd.eafc.collect.formplugin.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** From a volume's header a user opens its files, puts one into another volume, marks one as paper and takes another out. */
class AbstractVoucherVolumeBillPluginTest {

    /**
     * Step numbers are one-based: step 5 reads lines.get(4), the fifth line. That line must carry
     * at least one notification, or the call throws.
     */
    static String notice(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    @Test
    void maintainsFilesOfVolume() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-deal", Collections.<String, Object>emptyMap());

        JSONObject deal = lines.get(2).getJSONObject("pages").getJSONObject("page6");
        assertEquals(3, deal.getJSONObject("controls").getJSONObject("eafc_billlistap").getJSONArray("rows").size());
        assertEquals("旧卷 (1/2)", deal.getJSONObject("entries").getJSONArray("eafc_card_ent").getJSONObject(0).getString("eafc_card_title"));
        // one file of the three goes into the other volume
        assertEquals("已保存", notice(lines, 5));
        JSONArray moved = lines.get(5).getJSONArray("rows");
        assertEquals(2, moved.getJSONObject(0).getIntValue("eafc_filecount"));
        // The range is written as first number, a hyphen, then last number, so 记-1 to 记-3 reads
        // 记-1-记-3 even though the numbers themselves contain hyphens.
        assertEquals("记-1-记-3", moved.getJSONObject(0).getString("eafc_billnumrange"));
        assertEquals(2, moved.getJSONObject(1).getIntValue("eafc_filecount"));
        assertEquals("记-2-记-4", moved.getJSONObject(1).getString("eafc_billnumrange"));
        assertEquals("请先选择执行数据。", notice(lines, 7));
        assertEquals("标识成功", notice(lines, 8));
        assertEquals("已从案卷中删除", notice(lines, 9));
        JSONArray volumes = lines.get(9).getJSONArray("rows");
        assertEquals(1, volumes.getJSONObject(0).getIntValue("eafc_filecount"));
        assertEquals("记-3", volumes.getJSONObject(0).getString("eafc_billnumrange"));
        JSONArray files = lines.get(10).getJSONArray("rows");
        assertEquals("2", files.getJSONObject(0).getString("eafc_entity_status"));
        // The removed file's relation id reads 0, while the fourth row still points at volume 502
        // with serial number 2.
        assertEquals(0L, files.getJSONObject(1).getLongValue("eafc_volume_relationid"));
        assertEquals("2", files.getJSONObject(1).getString("eafc_data_stauts"));
        assertEquals(502L, files.getJSONObject(3).getLongValue("eafc_volume_relationid"));
        assertEquals(2, files.getJSONObject(3).getIntValue("eafc_volume_serial_no"));
    }
}
