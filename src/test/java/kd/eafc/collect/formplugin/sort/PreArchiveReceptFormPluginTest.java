/*
 * Runs the pre-recept script and checks three lines. The opening line carries the tree text, the
 * tab counts and the voucher pre-archive list on page3. The second line shows the bill pre-archive
 * form, with its list on page7. The third line shows a pre-processing count of zero.
 */
package kd.eafc.collect.formplugin.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** The pre-archive reception workspace shows the category tree and one pre-archive list per tab. */
class PreArchiveReceptFormPluginTest {

    @Test
    void showsTreeTabsAndTheirLists() throws Exception {
        List<JSONObject> lines = Scripts.run("pre-recept", Collections.<String, Object>emptyMap());
        JSONObject open = lines.get(0);
        // a voucher in status 1 flags the voucher node and its parent as abnormal
        String tree = open.getJSONObject("controls").getJSONObject("eafc_treeviewap").toJSONString();
        assertEquals(true, tree.contains("凭证（异常）") && tree.contains("会计档案（异常）") && tree.contains("\"text\":\"单据\""));
        assertEquals("预处理(1)", text(open, "eafc_tabpageap1"));
        assertEquals("预归档(2)", text(open, "eafc_tabpageap2"));
        // The voucher list is the second shown form, at index 1; the bill list in the next line is
        // at index 2.
        assertEquals("eafc_voucher_pre", open.getJSONArray("shown").getJSONObject(1).getString("billFormId"));
        assertEquals(2, open.getJSONObject("pages").getJSONObject("page3").getJSONObject("controls")
                .getJSONObject("billlistap").getJSONArray("rows").size());

        JSONObject bills = lines.get(1);
        assertEquals("已归档(1)", text(bills, "eafc_tabpageap3"));
        assertEquals("eafc_bill_pre", bills.getJSONArray("shown").getJSONObject(2).getString("billFormId"));
        assertEquals("D-001", bills.getJSONObject("pages").getJSONObject("page7").getJSONObject("controls")
                .getJSONObject("billlistap").getJSONArray("rows").getJSONObject(0).getString("eafc_file_code"));
        assertEquals("预处理(0)", text(lines.get(2), "eafc_tabpageap1"));
    }

    /**
     * Reads the text property of a tab control; each caption carries its count in brackets, as in
     * 预处理(1).
     */
    private static String text(JSONObject line, String tab) {
        return line.getJSONObject("controls").getJSONObject(tab).getString("text");
    }
}
