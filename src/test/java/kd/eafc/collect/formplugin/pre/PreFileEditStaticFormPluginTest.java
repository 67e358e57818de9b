package kd.eafc.collect.formplugin.pre;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** The pre-archive statistics page counts the files of each business type of a category through its list. */
class PreFileEditStaticFormPluginTest {

    @Test
    void countsFilesPerBusinessType() throws Exception {
        List<JSONObject> lines = Scripts.run("pre-statistic", Collections.<String, Object>emptyMap());
        // a business type without a pre-archive list gets no row
        assertEquals("总账", entry(lines, 3).getJSONObject(0).getString("eafc_statistics_type"));
        assertEquals(1, entry(lines, 3).size());
        assertEquals("eafc_voucher_pre", lines.get(4).getJSONArray("shown").getJSONObject(0).getString("billFormId"));

        JSONObject voucher = entry(lines, 6).getJSONObject(0);
        // the archived voucher is not counted; one voucher has an attachment, one a linked bill with a file
        assertEquals(2, voucher.getIntValue("all_count"));
        assertEquals(1, voucher.getIntValue("attach_count"));
        assertEquals(1, voucher.getIntValue("file_count"));
        assertEquals(0, entry(lines, 6).getJSONObject(1).getIntValue("all_count"));

        assertEquals("eafc_bill_pre", lines.get(6).getJSONArray("shown").getJSONObject(0).getString("billFormId"));
        assertEquals(1, entry(lines, 8).getJSONObject(1).getIntValue("all_count"));
        // the refresh item rebuilds the rows for another count
        assertEquals(0, entry(lines, 9).getJSONObject(1).getIntValue("all_count"));
    }

    @Test
    void countsOnlyLinkedFilesAsRelations() throws Exception {
        List<JSONObject> lines = Scripts.run("pre-statistic", Collections.<String, Object>emptyMap());
        // of the two counted vouchers only one is linked (to a bill); that bill is the only linked bill
        assertEquals(1, entry(lines, 6).getJSONObject(0).getIntValue("relation_count"));
        assertEquals(1, entry(lines, 8).getJSONObject(1).getIntValue("relation_count"));
    }

    @Test
    void countsOfAListOutsideTheCategoryGoToNoRow() throws Exception {
        List<JSONObject> lines = Scripts.run("pre-statistic", Collections.<String, Object>emptyMap());
        // the bill list is still shown after switching to a category without bills: its counts go to no row
        assertEquals("账簿明细", entry(lines, 10).getJSONObject(1).getString("eafc_statistics_type"));
        assertEquals(null, lines.get(10).getJSONObject("entries"));
    }

    private static JSONArray entry(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONObject("entries").getJSONArray("eafc_statistics_entry");
    }
}
