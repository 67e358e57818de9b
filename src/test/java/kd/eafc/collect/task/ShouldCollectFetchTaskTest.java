package kd.eafc.collect.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import stubs.Scripts;

/** Last month's should-archive vouchers of each book type's archive orgs are fetched (from the platform API page by page, or from the legacy ERP) into the difference table. */
class ShouldCollectFetchTaskTest {

    @Test
    void marksKnownFilesAsDueAndInsertsNewOnes() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("port", Scripts.freePort());
        values.put("period", YearMonth.now().minusMonths(1).toString());
        JSONArray rows = Scripts.run("integ-diff", values).get(1).getJSONArray("rows");

        assertEquals(3, rows.size());
        // F-1 was received already: it is now also due, its receive status is kept.
        assertEquals("1", rows.getJSONObject(0).getString("eafc_should_status"));
        assertEquals("1", rows.getJSONObject(0).getString("eafc_receive_status"));
        // F-3 came on the second page (page size 2).
        assertEquals("V003", rows.getJSONObject(2).getString("eafc_file_code"));
        assertEquals("1", rows.getJSONObject(2).getString("eafc_should_status"));
        assertEquals("0", rows.getJSONObject(2).getString("eafc_receive_status"));
    }

    @Test
    void fetchesTheVouchersDueFromTheLegacyErpWhenItIsTheSource() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("port", Scripts.freePort());
        values.put("yyyyMM", YearMonth.now().minusMonths(1).toString().replace("-", ""));
        JSONArray rows = Scripts.run("integ-diff-erp", values).get(1).getJSONArray("rows");

        // E-9 is a bill, not a voucher.
        assertEquals(3, rows.size());
        assertEquals("E-2", rows.getJSONObject(2).getString("eafc_file_id"));
        assertEquals(YearMonth.now().minusMonths(1).toString(), rows.getJSONObject(2).getString("eafc_period"));
        assertEquals("记-2", rows.getJSONObject(2).getString("eafc_file_sign"));
    }

    @Test
    void storesTheFirstVouchersDueIntoAnEmptyDifferenceTable() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("port", Scripts.freePort());
        values.put("yyyyMM", YearMonth.now().minusMonths(1).toString().replace("-", ""));
        JSONArray rows = Scripts.run("integ-diff-first", values).get(1).getJSONArray("rows");

        assertEquals(2, rows.size());
        assertEquals("N-1", rows.getJSONObject(0).getString("eafc_file_id"));
        assertEquals("NV02", rows.getJSONObject(1).getString("eafc_file_code"));
        assertEquals("1", rows.getJSONObject(1).getString("eafc_should_status"));
    }
}
