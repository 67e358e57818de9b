/*
 * Runs the "arc-quick-volume" scenario and checks its steps by zero-based index: the refusal of a
 * selection containing an empty volume, the confirm text for two volumes, the archive record
 * written, then the updated volume and file rows. The expected archive numbers show each file's
 * number as its volume's number with a four-digit file serial appended.
 */
package kd.eafc.collect.formplugin.sort.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user quick-archives volumes from the tidy page's volume list ("一键归档"). */
class VoucherVolumeVouListPluginTest {

    @Test
    void quickArchivesVolumes() throws Exception {
        List<JSONObject> lines = Scripts.run("arc-quick-volume", new HashMap<String, Object>());

        // an empty volume in the selection stops the whole batch
        assertEquals("选择案卷存在空卷,不可登记归档", lines.get(1).getJSONArray("notifications").getJSONObject(0).getString("text"));
        // The confirm counts the two volumes of the retried selection.
        assertEquals("已选择2份案卷，是否确认归档？", lines.get(2).getJSONArray("confirms").getJSONObject(0).getString("text"));

        JSONObject record = lines.get(4).getJSONArray("rows").getJSONObject(0);
        assertEquals("2", record.getString("eafc_status"));
        assertEquals("1", record.getString("eafc_dimension"));
        // The record counts three files across the two volumes, matching the count in its name
        // prefix.
        assertEquals(3, record.getIntValue("eafc_file_count"));
        assertEquals(true, record.getString("eafc_record_name").startsWith("档案中心会计凭证2卷3件"));

        JSONArray volumes = lines.get(5).getJSONArray("rows");
        assertEquals("8", volumes.getJSONObject(0).getString("eafc_volume_stauts"));
        assertEquals("QZ01-KJ·KJ01·PZ·2026·D10-0002", volumes.getJSONObject(1).getString("eafc_archivenum"));
        // Volume row 2 keeps status "2", unlike row 0.
        assertEquals("2", volumes.getJSONObject(2).getString("eafc_volume_stauts"));

        JSONArray files = lines.get(6).getJSONArray("rows");
        assertEquals("QZ01-KJ·KJ01·PZ·2026·D10-0001-0002", files.getJSONObject(1).getString("eafc_archivenum"));
        assertEquals("QZ01-KJ·KJ01·PZ·2026·D10-0002-0001", files.getJSONObject(2).getString("eafc_archivenum"));
        // Step 8 holds exactly two rows.
        assertEquals(2, lines.get(7).getJSONArray("rows").size());
    }
}
