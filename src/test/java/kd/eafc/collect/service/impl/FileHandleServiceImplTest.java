/*
 * Re-runs the post-processing of a received batch through three scripts and checks what it leaves
 * behind. The first test starts a local OpenApiServer holding one app account on a free port and
 * passes that port to the script. It then reads the received requests from the server's pushed
 * list, along with the log, volume, voucher and should-collect difference rows. The other two
 * tests check how the volume is chosen: by the batch's archive org and year, and by a grouping
 * dimension.
 */
package kd.eafc.collect.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.OpenApiServer;
import stubs.Scripts;

/** The post-processing of a received batch, re-run from the receive log (status 8). */
class FileHandleServiceImplTest {

    @Test
    void volumesSyncsAndPushesTheBatchStatus() throws Exception {
        int port = Scripts.freePort();
        // try-with-resources closes the server only after the assertions, so the push made during
        // the script run can still be read from erp.pushed.
        try (OpenApiServer erp = new OpenApiServer(port, JSON.parseArray("[{\"appId\":\"arc-app\",\"appSecret\":\"s3cret\",\"accountId\":\"acc1\"}]"))) {
            Map<String, Object> values = new HashMap<>();
            values.put("port", port);
            List<JSONObject> lines = Scripts.run("insp-after", values);

            assertEquals("重新执行中", lines.get(2).getJSONArray("notifications").getJSONObject(0).getString("text"));
            JSONObject log = lines.get(3).getJSONArray("rows").getJSONObject(0);
            assertEquals("100%", log.getString("eafc_progress"));
            // Status 9 with 100% progress marks the re-run log as finished.
            assertEquals("9", log.getString("eafc_status"));
            // Both vouchers of the batch are put into one new volume.
            JSONArray volumes = lines.get(4).getJSONArray("rows");
            assertEquals(1, volumes.size());
            assertEquals(2, volumes.getJSONObject(0).getIntValue("eafc_filecount"));
            // The number range joins the first and last voucher numbers with a hyphen: PZ-1001 and
            // PZ-1002 give PZ-1001-PZ-1002.
            assertEquals("PZ-1001-PZ-1002", volumes.getJSONObject(0).getString("eafc_billnumrange"));
            // Every voucher row of the batch must point at the single new volume and be in status
            // 3.
            for (Object v : lines.get(5).getJSONArray("rows")) {
                assertEquals("3", ((JSONObject) v).getString("eafc_data_stauts"));
                assertEquals(volumes.getJSONObject(0).getLongValue("id"), ((JSONObject) v).getLongValue("eafc_volume_relationid"));
            }
            // The should-collect differences: 1002 existed and is updated, 1001 and the failed 1003 are added.
            JSONArray diff = lines.get(6).getJSONArray("rows");
            assertEquals(3, diff.size());
            assertEquals("1", diff.getJSONObject(0).getString("eafc_receive_status"));
            assertEquals("1", diff.getJSONObject(1).getString("eafc_should_status"));
            assertEquals("1", diff.getJSONObject(1).getString("eafc_execute_status"));
            assertEquals("0", diff.getJSONObject(2).getString("eafc_receive_status"));
            // Row 2 has receive status 0 and the same failure text that the push sends as
            // errorMsg.
            assertEquals("缺少凭证号", diff.getJSONObject(2).getString("eafc_describe"));
            // The source system hears the status of every detail log of the batch.
            assertEquals(1, erp.pushed.size());
            JSONArray pushed = erp.pushed.get(0).getJSONArray("request");
            assertEquals(3, pushed.size());
            // The first voucher reports 4001 and the failed voucher 2003, so each status is pushed
            // per entry rather than once per batch.
            assertEquals("4001", pushed.getJSONObject(0).getString("reverseStatus"));
            assertEquals("gl_voucher_1003", pushed.getJSONObject(2).getString("billId"));
            assertEquals("2003", pushed.getJSONObject(2).getString("reverseStatus"));
            assertEquals("缺少凭证号", pushed.getJSONObject(2).getString("errorMsg"));
        }
    }

    @Test
    void volumesUnderTheBatchArchiveOrgAndYearWhenTheOldAutoVolumeIsOn() throws Exception {
        List<JSONObject> lines = Scripts.run("insp-after-wl", new HashMap<String, Object>());

        JSONObject volume = lines.get(3).getJSONArray("rows").getJSONObject(0);
        // The volume takes the batch's archive org, with eafc_year at 2026-01-01 and
        // eafc_eafc_period at 2026-12-01.
        assertEquals(4100L, volume.getLongValue("eafc_arcorg"));
        assertTrue(volume.getString("eafc_year").startsWith("2026-01-01"));
        assertTrue(volume.getString("eafc_eafc_period").startsWith("2026-12-01"));
        // The first voucher row must point at the volume just read.
        assertEquals(volume.getLongValue("id"), lines.get(4).getJSONArray("rows").getJSONObject(0).getLongValue("eafc_volume_relationid"));
    }

    @Test
    void keepsAnOpenVolumeOfAnotherDimensionValueApart() throws Exception {
        List<JSONObject> lines = Scripts.run("insp-after-dim", new HashMap<String, Object>());

        // The scheme groups by entity status: the batch does not join the open volume of another status.
        JSONArray vouchers = lines.get(3).getJSONArray("rows");
        // The first two vouchers share a volume other than the open 4501, while the third stays in
        // 4501.
        long volumeId = vouchers.getJSONObject(0).getLongValue("eafc_volume_relationid");
        assertNotEquals(4501L, volumeId);
        assertEquals(volumeId, vouchers.getJSONObject(1).getLongValue("eafc_volume_relationid"));
        assertEquals(4501L, vouchers.getJSONObject(2).getLongValue("eafc_volume_relationid"));
    }
}
