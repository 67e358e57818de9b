/*
 * Runs the arc-quick-file script and checks the record, file rows and logs it leaves. The script
 * first tries quick archiving with nothing selected, then confirms a selection of three files and
 * runs the operation. The record row links everything: the logs carry its bill number. Its status
 * and inspection values show the background run has finished with one failed inspection.
 */
package kd.eafc.collect.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user quick-archives files from the voucher sorting list (and the background job behind it). */
class QuickArchiveOpPluginTest {

    @Test
    void quickArchivesSelectedFiles() throws Exception {
        List<JSONObject> lines = Scripts.run("arc-quick-file", new HashMap<String, Object>());

        assertEquals("请选择要登记归档的数据", lines.get(1).getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals("已选择3份文件，是否确认归档？", lines.get(2).getJSONArray("confirms").getJSONObject(0).getString("text"));
        assertEquals(true, lines.get(3).getJSONArray("operations").getJSONObject(0).getBoolean("success"));

        JSONObject record = lines.get(4).getJSONArray("rows").getJSONObject(0);
        assertEquals("档案中心_主账簿_2026-02-01-2026-04-02", record.getString("eafc_record_name"));
        // The record counts the three files offered in the confirmation, not the file that was
        // still archiving.
        assertEquals(3, record.getIntValue("eafc_count"));
        // finished by the background run; one file fails the completeness inspection
        assertEquals("2", record.getString("eafc_status"));
        assertEquals("2", record.getString("eafc_inspect"));

        JSONArray files = lines.get(5).getJSONArray("rows");
        // Archived files get consecutive archive numbers ending -0001 and -0002, in list order.
        assertEquals("5", files.getJSONObject(0).getString("eafc_data_stauts"));
        assertEquals("QZ01-KJ·KJ01·PZ·2026·Y-0001", files.getJSONObject(0).getString("eafc_archivenum"));
        assertEquals("QZ01-KJ·KJ01·PZ·2026·Y-0002", files.getJSONObject(1).getString("eafc_archivenum"));
        // the file still in archiving was never offered
        assertEquals("4", files.getJSONObject(2).getString("eafc_data_stauts"));
        // The fourth file ends in status 11 with an empty archive number, unlike the two numbered
        // files.
        assertEquals("11", files.getJSONObject(3).getString("eafc_data_stauts"));
        assertEquals("", files.getJSONObject(3).getString("eafc_archivenum"));

        JSONArray logs = lines.get(6).getJSONArray("rows");
        // There are three log rows, matching the record's count of 3.
        assertEquals(3, logs.size());
        assertEquals(record.getString("billno"), logs.getJSONObject(0).getString("billno"));
        assertEquals("3", logs.getJSONObject(2).getString("eafc_status"));
    }
}
