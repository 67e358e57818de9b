/*
 * Runs the "dash-board" script once and checks the snapshots it returns, one per step, read by
 * zero-based index. Chart series are compared as whole twelve-slot JSON arrays, slot 0 being
 * January, so a count in March shows up at index 2. A month click fills the value fields and the
 * per-org entry, and only after that does the org link open the difference form. Picking another
 * year redraws the chart and empties that entry again.
 */
package kd.eafc.collect.formplugin.count;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** The data-collection dashboard charts should/received per month and lists the clicked month by org. */
class DataCollectDashBoardPluginTest {

    /**
     * Returns the data of one series of the bar chart as raw JSON text, so a whole year is
     * compared in one string; index picks the series in the order the chart lists them.
     */
    static String series(JSONObject line, int index) {
        JSONObject chart = line.getJSONObject("controls").getJSONObject("data_collect_barchart").getJSONObject("chart");
        return chart.getJSONArray("series").getJSONObject(index).getString("data");
    }

    @Test
    void chartsMonthsAndOpensOrgDifferences() throws Exception {
        List<JSONObject> lines = Scripts.run("dash-board", Collections.<String, Object>emptyMap());

        // business type 1 has no rows; type 3 counts permitted orgs' rows of 2025 per month
        assertEquals("[0,0,0,0,0,0,0,0,0,0,0,0]", series(lines.get(1), 0));
        // The March slot of series 0 holds 4, the same should count the month click reports at
        // step 5.
        assertEquals("[0,0,4,0,0,0,1,0,0,0,0,0]", series(lines.get(2), 0));
        assertEquals("[0,0,2,0,0,0,0,0,0,0,0,0]", series(lines.get(2), 1));
        assertEquals("[0,0,50,0,0,0,0,0,0,0,0,0]", series(lines.get(2), 2));
        // no month chosen yet: the org link does nothing
        assertNull(lines.get(3).get("shown"));

        // Step 5, the month click: its value fields hold that month's totals and its entry lists
        // one row per org.
        JSONObject month = lines.get(4);
        assertEquals(4, month.getJSONObject("values").getIntValue("should_count"));
        assertEquals(3, month.getJSONObject("values").getIntValue("execute_count"));
        assertEquals(2, month.getJSONObject("values").getIntValue("receive_count"));
        JSONArray orgs = month.getJSONObject("entries").getJSONArray("eafc_second_org_entity");
        assertEquals(2, orgs.size());
        assertEquals(31, orgs.getJSONObject(0).getIntValue("eafc_arcorg"));
        // The receive ratio is text with two decimals and a percent sign, e.g. 1 received out of 3
        // due gives "33.33%".
        assertEquals("33.33%", orgs.getJSONObject(0).getString("eafc_receive_ratio"));

        JSONObject shown = lines.get(5).getJSONArray("shown").getJSONObject(0);
        assertEquals("fpy_eafc_diff_detail_aly", shown.getString("formId"));
        // Params are compared as exact JSON text, so key order and types matter: ids are numbers
        // and the period is a "yyyy-MM" string.
        assertEquals("{\"arcOrgId\":31,\"dataPeriod\":\"2025-03\",\"businessType\":3}", shown.getString("params"));

        // another year redraws and clears the month
        assertEquals("[0,0,1,0,0,0,0,0,0,0,0,0]", series(lines.get(6), 0));
        // The empty entry shows the year change also cleared the orgs of the month clicked before.
        assertEquals(0, lines.get(6).getJSONObject("entries").getJSONArray("eafc_second_org_entity").size());
    }
}
