package kd.eafc.collect.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** The bill sort report lists bills without, with and archived by the tab it is shown on. */
class BillSortReportListDataPluginTest {

    static String fileCodes(List<JSONObject> lines, int step) {
        JSONArray rows = lines.get(step - 1).getJSONObject("controls").getJSONObject("reportlistap").getJSONArray("rows");
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            codes.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).getString("eafc_file_code"));
        }
        return codes.toString();
    }

    @Test
    void listsBillsByVoucherRelation() throws Exception {
        List<JSONObject> lines = Scripts.run("pre-bill-report", Collections.<String, Object>emptyMap());
        // D-002 is linked only to a deleted voucher, so it counts as unlinked
        assertEquals("D-002,D-003", fileCodes(lines, 1));
        // two link rows to the same voucher give one row
        assertEquals("D-001", fileCodes(lines, 2));
        JSONObject archived = lines.get(2).getJSONObject("controls").getJSONObject("reportlistap").getJSONArray("rows").getJSONObject(0);
        assertEquals("D-004", archived.getString("eafc_file_code"));
        assertEquals("1", archived.getString("eafc_archive_type"));
        assertEquals(400, archived.getIntValue("eafc_amount"));
    }
}
