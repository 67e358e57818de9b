/*
 * Builds an invoice package from a resource file, points its ${url} placeholder at a local port
 * where the script serves the files, and runs the recv-inv script with the package as Base64. The
 * output lines are then read in turn: the notification's result, the invoice rows, their item
 * rows, another row set, the receive log, the detail logs and the digital invoice table. One
 * invoice names a file that is not served. The counts check that this invoice is stored without
 * its file and marked failed, while the other three succeed.
 */
package kd.eafc.collect.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** Invoices (type 99): the source system uploads an invoice package whose files it serves, then sends the archive notification. */
class InvoiceReceiveTest {

    @Test
    void invoicesAreReceivedIntoTheInvoiceTables() throws Exception {
        int port = Scripts.freePort();
        String xml;
        try (InputStream in = getClass().getResourceAsStream("/recv/invoice.xml")) {
            xml = IOUtils.toString(in, StandardCharsets.UTF_8).replace("${url}", "http://127.0.0.1:" + port);
        }
        Map<String, Object> values = new HashMap<>();
        values.put("port", port);
        values.put("invoice", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
        List<JSONObject> lines = Scripts.run("recv-inv", values);
        assertEquals("0000", lines.get(1).getJSONObject("result").getString("errorCode"));

        JSONArray invoices = lines.get(2).getJSONArray("rows");
        assertEquals(4, invoices.size());
        JSONObject special = invoices.getJSONObject(0);
        assertEquals(4, special.getIntValue("invoice_type"));
        assertEquals(1000.0, special.getDoubleValue("invoice_amount"));
        // The stored download path is a local path, not the http URL from the package.
        assertEquals("/t1/acc1/eafc/20240101/ORG01/invoice/4400231130_00012345.pdf", special.getString("download_url"));
        assertEquals("ORG01", special.getString("eafc_arcorg.number"));
        assertEquals("FP", special.getString("eafc_business.number"));
        assertEquals("ERP", special.getString("eafc_source_system"));
        // no type given: the code 0440...11 makes it an electronic ordinary invoice
        assertEquals(1, invoices.getJSONObject(1).getIntValue("invoice_type"));
        JSONArray items = lines.get(3).getJSONArray("rows");
        assertEquals(2, items.size());
        assertEquals("办公椅", items.getJSONObject(1).getString("eafc_inv_items.goods_name"));
        assertEquals(600.0, items.getJSONObject(0).getDoubleValue("eafc_inv_items.detail_amount"));
        // The fifth output line holds three rows.
        assertEquals(3, lines.get(4).getJSONArray("rows").size());

        // INV-3 names a file the source system does not have: the invoice is kept without its file and fails the check
        assertEquals("", invoices.getJSONObject(2).getString("download_url"));
        JSONObject log = lines.get(5).getJSONArray("rows").getJSONObject(0);
        assertEquals("100%", log.getString("eafc_progress"));
        // The log totals all four invoices and counts one failure.
        assertEquals(4, log.getIntValue("eafc_total"));
        assertEquals(1, log.getIntValue("eafc_fail"));
        assertEquals("发票[3件]", log.getString("eafc_desc"));
        JSONArray details = lines.get(6).getJSONArray("rows");
        assertEquals("2", details.getJSONObject(0).getString("eafc_status"));
        assertEquals("2", details.getJSONObject(1).getString("eafc_status"));
        // Only the third detail has status 3 and eafc_main_differ set to 1; the first two have
        // status 2.
        assertEquals("3", details.getJSONObject(2).getString("eafc_status"));
        assertEquals("1", details.getJSONObject(2).getString("eafc_main_differ"));

        // INV-4 is a digital ordinary invoice (type 26): stored in its type's table with its detail row
        assertEquals(26, invoices.getJSONObject(3).getIntValue("invoice_type"));
        assertEquals("2", details.getJSONObject(3).getString("eafc_status"));
        JSONArray digital = lines.get(7).getJSONArray("rows");
        // Only one row reaches the digital type's table, and it carries its own item row.
        assertEquals(1, digital.size());
        assertEquals("24442000000047110026", digital.getJSONObject(0).getString("invoice_no"));
        assertEquals("打印纸", digital.getJSONObject(0).getString("eafc_inv_items.goods_name"));
        assertEquals(300.0, digital.getJSONObject(0).getDoubleValue("eafc_inv_items.detail_amount"));
    }
}
