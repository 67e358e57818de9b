package kd.eafc.collect.formplugin.sort.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.eafc.collect.formplugin.sort.voucher.VoucherEditFormPluginTest;
import stubs.Scripts;

/**
 * A user adds a bill file by hand from the bill pre-archive list; bill number, name and date are required.
 * Then an invoice form opens on a selected invoice, and a ledger file gets files attached.
 */
class AccountsEditFormPluginTest {

    @Test
    void addsABillFileByHand() throws Exception {
        List<JSONObject> lines = Scripts.run("pre-bill-file", Collections.<String, Object>emptyMap());
        assertEquals("eafc_bill_sort_file", lines.get(2).getJSONArray("shown").getJSONObject(0).getString("formId"));
        JSONArray first = lines.get(6).getJSONArray("notifications");
        assertEquals("当前组织和账簿类型下存在相同的文件编码", first.getJSONObject(0).getString("text"));
        assertEquals("单据编号不能为空!", first.getJSONObject(1).getString("text"));
        assertEquals(true, lines.get(12).getJSONObject("operation").getBooleanValue("success"));
        JSONObject saved = lines.get(13).getJSONArray("rows").getJSONObject(1);
        assertEquals("D-009", saved.getString("eafc_file_code"));
        assertEquals("B-009", saved.getString("eafc_billno"));
        assertEquals("手工", saved.getString("eafc_source_system"));

        // the invoice form opens with its must-input marks and the selected air ticket (digital, type 28) filled in
        JSONObject invoiceForm = lines.get(15).getJSONObject("pages").getJSONObject("page12");
        assertEquals(true, invoiceForm.getJSONObject("controls").getJSONObject("eafc_account_name").getBooleanValue("mustInput"));
        JSONObject values = invoiceForm.getJSONObject("values");
        assertEquals(28, values.getIntValue("invoice_type"));
        assertEquals("25117000000047810001", values.getString("eafc_invoiceno"));
        assertEquals("2026-11-03", values.getString("eafc_traveldate"));
        assertEquals("上海", values.getString("eafc_destarea"));
        assertEquals("1280.00", values.getString("eafc_totalamount"));
        // a ledger file with two local files attached; removing one drops its row
        VoucherEditFormPluginTest.assertFiles(lines.get(23).getJSONArray("rows"));
        assertEquals("[{\"eafc_entryfile.eafc_filename\":\"bill.xml\"}]", lines.get(25).getString("rows"));
    }
}
