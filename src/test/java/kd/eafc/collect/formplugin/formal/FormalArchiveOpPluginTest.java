/*
 * Runs the "arc-formal" script and reads each step's snapshot by zero-based index. The steps
 * confirm the application, list the drafts on a tab page, run two operations on the applications,
 * and then read the stored applications, volumes and related rows, finally opening the voucher
 * tree.
 */
package kd.eafc.collect.formplugin.formal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** Quick-archiving with the formal-archive parameter on raises an application; the application is deleted or approved, which archives its volumes. */
class FormalArchiveOpPluginTest {

    @Test
    void approvedApplicationArchivesItsVolumes() throws Exception {
        List<JSONObject> lines = Scripts.run("arc-formal", new HashMap<String, Object>());

        // The confirmation at step 3 names the formal archive application before anything is
        // raised.
        assertEquals(true, lines.get(2).getJSONArray("confirms").getJSONObject(0).getString("text").contains("正式归档申请"));
        // the tab page lists both drafts
        JSONArray drafts = lines.get(5).getJSONObject("pages").getJSONObject("page6").getJSONObject("controls")
                .getJSONObject("billlistap").getJSONArray("rows");
        assertEquals(2, drafts.size());
        // The second draft bundles two volumes.
        assertEquals(2, drafts.getJSONObject(1).getIntValue("fpy_eafc_volume_count"));

        assertEquals(true, lines.get(6).getJSONObject("operation").getBoolean("success"));
        // Steps 7 and 8 are the two operations on the applications, and both must succeed before
        // the stored state is read.
        assertEquals(true, lines.get(7).getJSONObject("operation").getBoolean("success"));
        JSONArray apps = lines.get(8).getJSONArray("rows");
        assertEquals(2, apps.size());
        // The first stored application carries status "C" after its operation.
        assertEquals("C", apps.getJSONObject(0).getString("billstatus"));

        JSONArray volumes = lines.get(9).getJSONArray("rows");
        assertEquals("QZ01-KJ·KJ01·PZ·2026·D10-0001", volumes.getJSONObject(0).getString("eafc_archivenum"));
        // Volume statuses are compared as strings, so "8" and "2" must match the stored text
        // exactly.
        assertEquals("8", volumes.getJSONObject(1).getString("eafc_volume_stauts"));
        // the deleted application's volume is waiting for archiving again
        assertEquals("2", volumes.getJSONObject(3).getString("eafc_volume_stauts"));
        assertEquals("2", lines.get(10).getJSONArray("rows").getJSONObject(0).getString("eafc_status"));

        JSONObject shown = lines.get(12).getJSONArray("shown").getJSONObject(0);
        assertEquals("eafc_voucher_tree_dyform", shown.getString("formId"));
        // The tree form opens with CUS_ID 2002 read as an integer parameter.
        assertEquals(2002, shown.getJSONObject("params").getIntValue("CUS_ID"));
    }
}
