/*
 * Runs the scripted box-print session and checks the archived file list it prints for one volume.
 * There is one printed bill, and its eafc_base_bill data source holds two files. The first file's
 * business, codes, security level, storage period, attachment count and description are checked,
 * then the second file's storage period and empty security column.
 */
package kd.eafc.collect.formplugin.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.eafc.collect.formplugin.box.VoucherBoxPrintPluginTest;
import stubs.Scripts;

/** A user prints a volume's archived file list. */
class ArchivedListPrintPluginTest {

    @Test
    void printsTheFilesOfTheVolume() throws Exception {
        List<JSONObject> lines = Scripts.run("box-print", Collections.<String, Object>emptyMap());

        // The line at index 4 is handed to the box print test's helper, and the result is read as
        // an array of bills with a dataSources object each.
        JSONArray bills = VoucherBoxPrintPluginTest.printedBills(lines.get(4));
        assertEquals(1, bills.size());
        JSONArray files = bills.getJSONObject(0).getJSONObject("dataSources").getJSONArray("eafc_base_bill");
        assertEquals(2, files.size());
        JSONObject first = files.getJSONObject(0);
        assertEquals("会计凭证", first.getString("eafc_business"));
        assertEquals("PZ-001", first.getString("eafc_file_code"));
        assertEquals("记-1", first.getString("eafc_file_sign"));
        assertEquals("内部", first.getString("eafc_encrypt_type"));
        assertEquals("30年", first.getString("eafc_storage_period"));
        // The attachment count is read as an int, so a missing value would read as 0 rather than
        // fail.
        assertEquals(3, first.getIntValue("eafc_attachment_count"));
        assertEquals("差旅报销", first.getString("eafc_desc"));
        JSONObject second = files.getJSONObject(1);
        assertEquals("永久", second.getString("eafc_storage_period"));
        // no encryption code: the column stays empty
        assertNull(second.getString("eafc_encrypt_type"));
    }
}
