package kd.eafc.collect.formplugin.sort.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/**
 * A user opens a voucher's relation tree from the voucher sort list, adds a bill (with its invoice), an invoice
 * and a custom-business item from the candidate lists, saves the manual relations and then lists the matched items.
 */
class VoucherMatchFormPluginTest {

    static String notice(JSONObject line) {
        return line.getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    /** Titles of the voucher's children in the tree the custom control was last sent. */
    static String children(JSONObject control) {
        JSONArray nodes = control.getJSONObject("data").getJSONArray("treeData").getJSONObject(0).getJSONArray("children");
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject n = nodes.getJSONObject(i);
            titles.append(n.getString("title")).append('/').append(n.getString("tag"))
                    .append(n.containsKey("children") ? n.getJSONArray("children").size() : 0).append(' ');
        }
        return titles.toString().trim();
    }

    @Test
    void relatesAVoucherByHandWithABillAnInvoiceAndACustomItem() throws Exception {
        List<JSONObject> lines = Scripts.run("rel-manual", Collections.<String, Object>emptyMap());

        JSONObject match = lines.get(1).getJSONObject("pages").getJSONObject("page2");
        assertEquals("HD-1_回单/10", children(match.getJSONObject("controls").getJSONObject("eafc_customcontrolap")));
        // the bill list offers the bills not yet under the voucher; the one added leaves it
        assertEquals(1, lines.get(3).getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows").size());
        JSONObject tree = lines.get(8).getJSONObject("pages").getJSONObject("page2").getJSONObject("controls")
                .getJSONObject("eafc_customcontrolap");
        assertEquals("HD-1_回单/10 DJ-1_报销单/31 FP-2_普票/30 HT-1_采购合同/30", children(tree));
        assertEquals("树根节点不允许拖拽", notice(lines.get(9)));
        assertEquals("树根节点不允许删除", notice(lines.get(10)));
        assertEquals("保存成功", notice(lines.get(11)));

        JSONObject bill = lines.get(12).getJSONArray("rows").getJSONObject(0);
        assertEquals(401L, bill.getLongValue("eafc_billid"));
        assertEquals("VU1", bill.getString("eafc_voucher_no"));
        assertEquals("手工", bill.getString("eafc_source_system"));
        assertEquals(602L, lines.get(13).getJSONArray("rows").getJSONObject(0).getLongValue("eafc_invoiceid"));
        assertEquals("HT01", lines.get(14).getJSONArray("rows").getJSONObject(0).getString("fpy_child_busnum"));
        // the automatic relation is kept
        assertEquals("auto", lines.get(15).getJSONArray("rows").getJSONObject(0).getString("eafc_source_system"));
        JSONArray bills = lines.get(16).getJSONArray("rows");
        assertEquals(true, bills.getJSONObject(2).getBooleanValue("eafc_isrel_voucher"));
        assertEquals(false, bills.getJSONObject(3).getBooleanValue("eafc_isrel_voucher"));
        // ticking "matched" queries the open candidate list again: it shows the matched item
        JSONArray matched = lines.get(17).getJSONObject("pages").getJSONObject("page5").getJSONObject("controls")
                .getJSONObject("billlistap").getJSONArray("rows");
        assertEquals(1, matched.size());
        assertEquals("HT-1", matched.getJSONObject(0).getString("eafc_file_code"));
    }

    @Test
    void keepsTheLinksOfAnAutoRelatedBill() throws Exception {
        List<JSONObject> lines = Scripts.run("rel-save", Collections.<String, Object>emptyMap());
        assertEquals("保存成功", notice(lines.get(3)));
        // each save re-creates the manual bill-invoice link once, so saving twice leaves one row
        assertEquals(1, lines.get(4).getJSONArray("rows").size());
        // the automatically related bill cannot be unlinked by hand
        assertEquals("DJ-1_报销单节点文件不允许删除", notice(lines.get(8)));
    }
}
