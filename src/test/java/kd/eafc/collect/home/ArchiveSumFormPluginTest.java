/*
 * Runs the dash-sum script twice, once with pzLevel 1 and once with pzLevel 2. It checks the four
 * summary counts on the first output line, then which tab each shortcut opens on the tidy pages.
 * Under pzLevel 1 both tidy shortcuts open, on tabs 1 and 2. Under pzLevel 2 the arrange shortcut
 * is refused with a notification, and the last shortcut lands on tab 4.
 */
package kd.eafc.collect.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** The home summary cards count the permitted orgs' and books' records and open the tidy pages. */
class ArchiveSumFormPluginTest {

    /**
     * Scans every opened page on the line for one whose form id matches. It returns null when none
     * does, so activeTab would then throw a NullPointerException instead of failing an assertion.
     */
    static JSONObject page(JSONObject line, String form) {
        for (Object p : line.getJSONObject("pages").values()) {
            if (form.equals(((JSONObject) p).getString("form"))) {
                return (JSONObject) p;
            }
        }
        return null;
    }

    /**
     * Reads the active tab of the eafc_tabap control on the page found for that form.
     */
    static String activeTab(JSONObject line, String form) {
        return page(line, form).getJSONObject("controls").getJSONObject("eafc_tabap").getString("activeTab");
    }

    @Test
    void countsCardsAndOpensShortcutsByVolume() throws Exception {
        // The script receives pzLevel as its only value; the same data is run again under pzLevel
        // 2 in the next test.
        List<JSONObject> lines = Scripts.run("dash-sum", Collections.<String, Object>singletonMap("pzLevel", "1"));

        // exceptions of every type; vouchers to arrange; volumes to archive; ledgers (by piece) to archive
        JSONObject values = lines.get(0).getJSONObject("values");
        assertEquals(4, values.getIntValue("eafc_collect_exception"));
        assertEquals(1, values.getIntValue("eafc_to_be_arrange"));
        assertEquals(2, values.getIntValue("eafc_roll_archived"));
        assertEquals(1, values.getIntValue("eafc_piece_archived"));

        assertEquals("eafc_tabpageap1", activeTab(lines.get(1), "eafc_pre_archive_recept"));
        assertEquals("eafc_tabpageap1", activeTab(lines.get(2), "eafc_voucher_tidy_dy_form"));
        assertEquals("eafc_tabpageap2", activeTab(lines.get(3), "eafc_voucher_tidy_dy_form"));
    }

    @Test
    void vouchersByPieceAreNotArranged() throws Exception {
        List<JSONObject> lines = Scripts.run("dash-sum", Collections.<String, Object>singletonMap("pzLevel", "2"));

        // The same data gives 2 here against 1 under pzLevel 1, so this count depends on the
        // level.
        assertEquals(2, lines.get(0).getJSONObject("values").getIntValue("eafc_piece_archived"));
        assertEquals("档案按件暂不支持", lines.get(2).getJSONArray("notifications").getJSONObject(0).getString("text"));
        // No form is opened for the refused shortcut, so the line has no shown key at all.
        assertNull(lines.get(2).get("shown"));
        assertEquals("eafc_tabpageap4", activeTab(lines.get(3), "eafc_voucher_tidy_dy_form"));
    }
}
