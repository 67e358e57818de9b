package kd.eafc.collect.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user starts a voucher collection task from the task list through the pre-collect dialog. */
class ArchivePreCollectFormPluginTest {

    static String notice(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    @Test
    void startsTaskAfterRangeChecks() throws Exception {
        List<JSONObject> lines = Scripts.run("coll-start", Collections.<String, Object>emptyMap());

        assertEquals("eafc_archive_pre_collect", lines.get(1).getJSONArray("shown").getJSONObject(0).getString("formId"));
        // A row added and deleted again leaves the entry empty.
        assertEquals(0, lines.get(4).getJSONObject("entries").getJSONArray("eafc_entryentity").size());
        // No voucher range yet, then two rows with the same start number.
        assertEquals("请填入凭证册范围", notice(lines, 9));
        assertEquals("凭证范围不能重复", notice(lines, 20));
        // The second row's numbers are picked from the voucher list: its word, month and data status 1/11 only.
        assertEquals("选中错误", notice(lines, 21));
        List<JSONObject> listed = lines.get(22).getJSONObject("pages").getJSONObject("page3").getJSONObject("controls")
                .getJSONObject("billlistap").getJSONArray("rows").toJavaList(JSONObject.class);
        assertEquals(Arrays.asList(801L, 802L), listed.stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        JSONObject row = lines.get(25).getJSONObject("entries").getJSONArray("eafc_entryentity").getJSONObject(1);
        assertEquals("8", row.getString("eafc_voucher_start"));
        assertEquals("9", row.getString("eafc_voucher_end"));
        JSONObject shown = lines.get(26).getJSONArray("shown").getJSONObject(0);
        assertEquals("eafc_archive_collect", shown.getString("formId"));

        List<JSONObject> rows = lines.get(27).getJSONArray("rows").toJavaList(JSONObject.class);
        assertEquals(1, rows.size());
        JSONObject task = rows.get(0);
        assertEquals(task.getLong("id"), shown.getJSONObject("params").getLong("collectInfoPk"));
        assertEquals("0", task.getString("eafc_task_status"));
        assertEquals("2", task.getString("eafc_collect_dimension"));
        assertEquals("2024年05月至2024年05月", task.getString("eafc_data_period_str"));
        assertEquals("PZ", task.getString("eafc_batch_no").substring(0, 2));
        // The collect workbench shows one voucher album per entered row.
        assertEquals(2, albums(lines.get(26)));
    }

    /** The dialog's business org finds the scheme of its archive org, not the one without org. */
    @Test
    void deletesRowAndClosesWithSchemeOfArchiveOrg() throws Exception {
        List<JSONObject> lines = Scripts.run("coll-scheme-org", Collections.<String, Object>emptyMap());

        assertNull(lines.get(9).get("error"));
        assertEquals(1, lines.get(9).getJSONObject("entries").getJSONArray("eafc_entryentity").size());
        assertNull(lines.get(11).get("error"));
        assertEquals(true, lines.get(11).getBooleanValue("closed"));
    }

    /** Volume mode: prefixed voucher ranges of one period are compared; a business without a standard still opens and closes. */
    @Test
    void refusesOverlappingPrefixedRangesAndClosesWithoutStandard() throws Exception {
        List<JSONObject> lines = Scripts.run("coll-range", Collections.<String, Object>emptyMap());

        // A1-A5 and A3-A8 overlap
        assertEquals("凭证范围不能重复", notice(lines, 18));
        assertNull(lines.get(17).get("shown"));
        // business 3 has no row in the scheme
        assertNull(lines.get(18).get("error"));
        assertNull(lines.get(20).get("error"));
        assertEquals(true, lines.get(20).getBooleanValue("closed"));
    }

    private static int albums(JSONObject line) {
        return line.getJSONObject("pages").values().stream().map(p -> (JSONObject) p)
                .filter(p -> "eafc_archive_collect".equals(p.getString("form")))
                .mapToInt(p -> p.getJSONObject("controls").getJSONObject("eafc_treeviewap").getJSONArray("nodes")
                        .getJSONObject(0).getJSONArray("children").size()).sum();
    }
}
