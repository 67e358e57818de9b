/*
 * Runs the "insp-volume-check" scenario through Scripts.run with an empty parameter map and checks
 * the recorded steps by zero-based index. Step index 1 holds the check notice and error text,
 * index 2 the volume rows, index 3 the inspection result rows and index 4 the controls refreshed
 * by a card click. The steps are tied together: the second result row must point at the second
 * volume's id, and its detail tag must repeat the broken-number and broken-page text from the
 * error message.
 */
package kd.eafc.collect.formplugin.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user checks the volumes on the volume workbench for broken numbers and pages. */
class VoucherDealFormPluginTest {

    @Test
    void checksVolumesForBrokenNumbersAndPages() throws Exception {
        // Each element is one step's JSON output, in order; an index past the end throws and fails
        // the test.
        List<JSONObject> lines = Scripts.run("insp-volume-check", new HashMap<String, Object>());

        JSONObject check = lines.get(1);
        assertEquals("检测完毕", check.getJSONArray("notifications").getJSONObject(0).getString("text"));
        // Volume 2 holds 记-3 and 记-5 (number 4 missing) and a voucher without pages.
        assertEquals("案卷2026年11月第2册断号:4;断页:PZ-5", check.getJSONObject("values").getString("eafc_errmsg"));

        // Row 0 passes its check; row 1 fails one strict-control item, so the two rows carry
        // different check statuses.
        JSONArray volumes = lines.get(2).getJSONArray("rows");
        assertEquals("2", volumes.getJSONObject(0).getString("eafc_volume_stauts"));
        assertEquals("检测通过", volumes.getJSONObject(0).getString("eafc_check_result"));
        assertEquals("1", volumes.getJSONObject(0).getString("eafc_eafc_check_status"));
        assertEquals("严格管控:1项未通过,", volumes.getJSONObject(1).getString("eafc_check_result"));
        assertEquals("2", volumes.getJSONObject(1).getString("eafc_eafc_check_status"));

        JSONArray results = lines.get(3).getJSONArray("rows");
        assertEquals(2, results.size());
        // Links the second result row to the second volume by id, so row order in both lists
        // matters here.
        assertEquals(volumes.getJSONObject(1).getLongValue("id"), results.getJSONObject(1).getLongValue("eafc_inspect_detail.eafc_base_billid"));
        // Uses contains rather than equals, so the tag may carry text around the volume's
        // broken-number and broken-page part.
        assertTrue(results.getJSONObject(1).getString("eafc_inspect_detail.eafc_complete_detail_tag").contains("断号:4;断页:PZ-5"));

        // The first card click after loading, on the second card, lists the second volume's files.
        JSONObject clicked = lines.get(4).getJSONObject("controls");
        // Checked first so that a missing list fails with a message instead of a
        // NullPointerException on the next line.
        assertTrue(clicked.containsKey("eafc_billlistap"), "the bill list is not refreshed");
        JSONArray files = clicked.getJSONObject("eafc_billlistap").getJSONArray("rows");
        // Only files 603 and 605 are listed, in that order.
        assertEquals(2, files.size());
        assertEquals(603L, files.getJSONObject(0).getLongValue("id"));
        assertEquals(605L, files.getJSONObject(1).getLongValue("id"));
    }
}
