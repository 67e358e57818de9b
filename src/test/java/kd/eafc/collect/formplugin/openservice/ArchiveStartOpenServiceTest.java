/*
 * Checks the receive path for a full batch: Base64 copies of four classpath XML files and two
 * small PDF payloads are passed to the recv-start script as its values. The script uploads these,
 * sends the archive notification, and then queries the stored records, and each assertion reads
 * one step's line. rows() counts steps from 1 while lines.get counts from 0, so step 15 is
 * lines.get(14). The last line checked, lines.get(23), is the answer to a batch with nothing
 * uploaded.
 */
package kd.eafc.collect.formplugin.openservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** After uploading a batch (vouchers, bills, bank receipts, month reports and their files) the source system sends the archive notification. */
class ArchiveStartOpenServiceTest {

    static String resource64(String name) throws Exception {
        // The leading slash resolves the name from the classpath root under recv; the whole file
        // is encoded, so the script gets its exact bytes.
        try (InputStream in = ArchiveStartOpenServiceTest.class.getResourceAsStream("/recv/" + name)) {
            return Base64.getEncoder().encodeToString(IOUtils.toByteArray(in));
        }
    }

    static Map<String, Object> batch() throws Exception {
        Map<String, Object> values = new HashMap<>();
        // Each map key is a value name the script refers to, and each value is Base64 text.
        values.put("voucher", resource64("voucher.xml"));
        values.put("bill", resource64("bill.xml"));
        values.put("bank", resource64("bank.xml"));
        values.put("month", resource64("month.xml"));
        // The two attachments are short UTF-8 texts that begin with a PDF header; they are not
        // full PDF documents.
        values.put("pdf1", Base64.getEncoder().encodeToString("%PDF-1.4 one".getBytes("UTF-8")));
        values.put("pdf2", Base64.getEncoder().encodeToString("%PDF-1.4 two".getBytes("UTF-8")));
        return values;
    }

    static JSONArray rows(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONArray("rows");
    }

    @Test
    void receivesAndParsesTheBatch() throws Exception {
        List<JSONObject> lines = Scripts.run("recv-start", batch());

        // a notification without its data source is refused; the full one is accepted
        assertEquals("10110", lines.get(12).getJSONObject("result").getString("errorCode"));
        // The full notification is accepted with 0000, whereas the one without a data source got
        // 10110 in the step before.
        assertEquals("0000", lines.get(13).getJSONObject("result").getString("errorCode"));

        JSONArray vouchers = rows(lines, 15);
        assertEquals(2, vouchers.size());
        assertEquals("0002", vouchers.getJSONObject(1).getString("eafc_vouchernum"));
        assertEquals("张三", vouchers.getJSONObject(0).getString("eafc_accounter"));
        assertEquals(1, vouchers.getJSONObject(0).getIntValue("eafc_filecount"));
        JSONArray entries = rows(lines, 16);
        // Two vouchers yield three entry rows, so one voucher carries two lines.
        assertEquals(3, entries.size());
        assertEquals("300.5", entries.getJSONObject(1).getString("eafc_entryentity.eafc_credit"));
        assertEquals("/t1/acc1/eafc/20240101/ORG01/voucher/V001.pdf", entries.getJSONObject(0).getString("eafc_entryfile.eafc_fileurl"));

        JSONArray bills = rows(lines, 17);
        assertEquals(2, bills.size());
        assertEquals(1200.0, bills.getJSONObject(1).getDoubleValue("eafc_amount"));
        assertEquals("报销单-2001.pdf", bills.getJSONObject(0).getString("eafc_entryfile.eafc_filename"));
        JSONArray receipts = rows(lines, 18);
        assertEquals("T0002", receipts.getJSONObject(1).getString("eafc_tradeid"));
        assertEquals(88.8, receipts.getJSONObject(1).getDoubleValue("eafc_amount"));
        JSONArray reports = rows(lines, 19);
        assertEquals("利润表", reports.getJSONObject(1).getString("name"));
        assertEquals("1", reports.getJSONObject(0).getString("eafc_month"));
        // the bill that names voucher V-1001 is linked to it
        assertEquals(1, rows(lines, 20).size());

        JSONObject log = rows(lines, 21).getJSONObject(0);
        assertEquals("100%", log.getString("eafc_progress"));
        // The total of 8 is 2 vouchers + 2 bills + 2 month reports + 2 bank receipts, matching the
        // counts in the description below.
        assertEquals(8, log.getIntValue("eafc_total"));
        assertEquals(0, log.getIntValue("eafc_fail"));
        assertEquals("凭证[2件],单据[2件],月报[2件],银行回单[2件]", log.getString("eafc_desc"));
        JSONArray details = rows(lines, 22);
        assertEquals(8, details.size());
        // Every one of the 8 detail rows must have status 2; a single other status fails the test.
        for (int i = 0; i < details.size(); i++) {
            assertEquals("2", details.getJSONObject(i).getString("eafc_status"));
        }
        JSONArray files = rows(lines, 23);
        // The first file row reports a current count of 2, and the second row's status is 2.
        assertEquals(2, files.getJSONObject(0).getIntValue("eafc_current_data"));
        assertEquals("2", files.getJSONObject(1).getString("eafc_status"));

        // a batch with nothing uploaded: the servlet answers with the receive error
        JSONObject empty = lines.get(23).getJSONObject("result");
        // The servlet reports its error under errcode and description, not the errorCode key the
        // other answers use.
        assertEquals("10107", empty.getString("errcode"));
        assertTrue(empty.getString("description").contains("没有要归档的数据"));
    }
}
