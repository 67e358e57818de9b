/*
 * Runs the "pre-custom-file" script and reads its step snapshots. The two helpers take one-based
 * step numbers and subtract one, while direct lines.get calls are zero-based, so notice(lines, 14)
 * and lines.get(13) are the same step. The steps add a file by hand, save it, mark paper from the
 * sort list, open the editor and toggle the attachment column.
 */
package kd.eafc.collect.formplugin.custombus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A custom business type: add a file by hand, then mark paper and edit from its sort list. */
class CustomBusinessSortEditPluginTest {

    @Test
    void addsACustomFileAndHandlesItInTheSortList() throws Exception {
        List<JSONObject> lines = Scripts.run("pre-custom-file", Collections.<String, Object>emptyMap());
        assertEquals("fpy_custom_catebus_sort", lines.get(1).getJSONArray("shown").getJSONObject(0).getString("formId"));
        // Validation reports every missing required field in one notice, joined by commas.
        assertEquals("归档组织不能为空,账簿类型不能为空,期间不能为空", notice(lines, 3));
        assertEquals(true, lines.get(8).getJSONObject("operation").getBooleanValue("success"));
        JSONArray files = lines.get(9).getJSONArray("rows");
        assertEquals("合同二", files.getJSONObject(2).getString("eafc_file_sign"));
        assertEquals("手工", files.getJSONObject(2).getString("eafc_source_system"));
        // the saved file has its base bill under the same id
        assertEquals(files.getJSONObject(2).getLongValue("id"), lines.get(10).getJSONArray("rows").getJSONObject(0).getLongValue("id"));

        assertEquals("2023年", lines.get(11).getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows")
                .getJSONObject(0).getString("eafc_year"));
        assertEquals("标识成功", notice(lines, 13));
        assertEquals("请选择一条记录！", notice(lines, 14));
        // Step 14 without a selection only warns; step 15 then opens the editor on record 551.
        assertEquals(551L, lines.get(14).getJSONArray("shown").getJSONObject(0).getLongValue("pkId"));
        JSONArray statuses = lines.get(15).getJSONArray("rows");
        // The first two rows carry status "2" after the paper mark, while the third keeps an empty
        // status.
        assertEquals("2", statuses.getJSONObject(0).getString("eafc_entity_status"));
        assertEquals("2", statuses.getJSONObject(1).getString("eafc_entity_status"));
        assertEquals("", statuses.getJSONObject(2).getString("eafc_entity_status"));

        // the switch hides the attachment column, and a second click shows it again
        assertEquals("合同一.pdf", fileName(lines, 12));
        // Step 17 toggles the column off, so the attachment name is missing from the row (null);
        // step 18 brings it back.
        assertEquals(null, fileName(lines, 17));
        assertEquals("合同一.pdf", fileName(lines, 18));
    }

    /**
     * Reads the attachment file name of the first row in the page's own list at the given
     * one-based step.
     */
    private static String fileName(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows")
                .getJSONObject(0).getString("eafc_entryfile.eafc_filename");
    }

    /**
     * Returns null when the step raised no notification, so callers can assert that nothing was
     * shown.
     */
    private static String notice(List<JSONObject> lines, int step) {
        JSONArray notifications = lines.get(step - 1).getJSONArray("notifications");
        return notifications == null ? null : notifications.getJSONObject(0).getString("text");
    }
}
