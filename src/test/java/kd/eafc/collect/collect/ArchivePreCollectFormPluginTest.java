package kd.eafc.collect.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A1: a user starts a voucher collection task from the task list through the pre-collect dialog. */
class ArchivePreCollectFormPluginTest {

    static String notice(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    @Test
    void startsTaskAfterRangeChecks() throws Exception {
        List<JSONObject> lines = Scripts.run("coll-start", Collections.<String, Object>emptyMap());

        assertEquals("eafc_archive_pre_collect", lines.get(1).getJSONArray("shown").getJSONObject(0).getString("formId"));
        // No voucher range yet, then two rows with the same start number.
        assertEquals("请填入凭证册范围", notice(lines, 6));
        assertEquals("凭证范围不能重复", notice(lines, 17));
        JSONObject shown = lines.get(18).getJSONArray("shown").getJSONObject(0);
        assertEquals("eafc_archive_collect", shown.getString("formId"));

        List<JSONObject> rows = lines.get(19).getJSONArray("rows").toJavaList(JSONObject.class);
        assertEquals(1, rows.size());
        JSONObject task = rows.get(0);
        assertEquals(task.getLong("id"), shown.getJSONObject("params").getLong("collectInfoPk"));
        assertEquals("0", task.getString("eafc_task_status"));
        assertEquals("2", task.getString("eafc_collect_dimension"));
        assertEquals("2024年05月至2024年05月", task.getString("eafc_data_period_str"));
        assertEquals("PZ", task.getString("eafc_batch_no").substring(0, 2));
        // The collect workbench shows one voucher album per entered row.
        assertEquals(2, albums(lines.get(18)));
    }

    private static int albums(JSONObject line) {
        return line.getJSONObject("pages").values().stream().map(p -> (JSONObject) p)
                .filter(p -> "eafc_archive_collect".equals(p.getString("form")))
                .mapToInt(p -> p.getJSONObject("controls").getJSONObject("eafc_treeviewap").getJSONArray("nodes")
                        .getJSONObject(0).getJSONArray("children").size()).sum();
    }
}
