package kd.eafc.collect.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** The schedule runs the background quick-archive job for a volume batch and a file batch. */
class ArchiveRecordTaskTest {

    @Test
    void archivesVolumeBatchAndStopsFailedFileBatch() throws Exception {
        List<JSONObject> lines = Scripts.run("arc-task", new HashMap<String, Object>());

        // a batch number with no registration changes nothing
        assertNull(lines.get(0).get("error"));
        assertEquals("3", lines.get(1).getJSONArray("rows").getJSONObject(0).getString("eafc_volume_stauts"));

        JSONArray records = lines.get(4).getJSONArray("rows");
        assertEquals("2", records.getJSONObject(0).getString("eafc_status"));
        assertEquals("1", records.getJSONObject(0).getString("eafc_inspect"));
        // a file without archive organisation cannot be numbered: the batch fails and is stopped
        assertEquals("3", records.getJSONObject(1).getString("eafc_status"));
        assertEquals("档案中心_主账簿_2026-05-01-2026-05-02", records.getJSONObject(1).getString("eafc_record_name"));

        JSONObject volume = lines.get(5).getJSONArray("rows").getJSONObject(0);
        assertEquals("8", volume.getString("eafc_volume_stauts"));
        assertEquals("QZ01-KJ·KJ01·PZ·2026·D10-0001", volume.getString("eafc_archivenum"));

        JSONArray files = lines.get(6).getJSONArray("rows");
        assertEquals("QZ01-KJ·KJ01·PZ·2026·D10-0001-0002", files.getJSONObject(1).getString("eafc_archivenum"));
        assertEquals("2", files.getJSONObject(2).getString("eafc_data_stauts"));
        assertEquals("2", files.getJSONObject(3).getString("eafc_data_stauts"));
        assertEquals("3", lines.get(7).getJSONArray("rows").getJSONObject(3).getString("eafc_status"));

        // a volume batch whose file cannot be numbered fails and writes no archived detail list
        assertEquals("3", lines.get(9).getJSONArray("rows").getJSONObject(2).getString("eafc_status"));
        JSONArray logs = lines.get(10).getJSONArray("rows");
        for (int i = 0; i < logs.size(); i++) {
            assertNotEquals(4007L, logs.getJSONObject(i).getLongValue("eafc_pkid"));
        }
    }
}
