package kd.eafc.collect.formplugin.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/**
 * A user opens the files of a volume, pages, filters, opens a file and folds the filter, and splits files out one
 * by one (the emptied volume goes away); a caller opens a volume's history from its registration batch.
 */
class VoucherTreeDyFormPluginTest {

    static String notice(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    /** One column of the tree rows a step shows, comma-joined. */
    static String rows(List<JSONObject> lines, int step, String field) {
        JSONArray rows = lines.get(step - 1).getJSONObject("entries").getJSONArray("eafc_treeentryentity");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).getString(field));
        }
        return sb.toString();
    }

    static JSONObject values(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONObject("values");
    }

    @Test
    void pagesFiltersAndLinksFilesOfVolume() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-tree", Collections.<String, Object>emptyMap());

        assertEquals("共2页", values(lines, 3).getString("eafc_total_page"));
        assertEquals("记-1,记-2", rows(lines, 4, "eafc_file_code"));
        assertEquals("记-3", rows(lines, 5, "eafc_file_code"));
        assertEquals("记-1,记-2", rows(lines, 6, "eafc_file_code"));
        assertEquals("记-3", rows(lines, 7, "eafc_file_code"));
        assertEquals("记-1,记-2", rows(lines, 8, "eafc_file_code"));
        assertEquals("共1条", values(lines, 10).getString("eafc_total_count"));
        assertEquals("记-2", rows(lines, 10, "eafc_file_code"));
        assertEquals("共3条", values(lines, 12).getString("eafc_total_count"));
        JSONObject details = lines.get(12).getJSONArray("shown").getJSONObject(0);
        assertEquals("eafc_voucher_details", details.getString("formId"));
        assertEquals("[\"602\"]", details.getJSONObject("params").getString("voucherId"));
        // the filter folds open and shut
        assertEquals("收起过滤", lines.get(13).getJSONObject("controls").getJSONObject("eafc_folding_lab").getString("text"));
        assertEquals(true, lines.get(13).getJSONObject("visible").getBoolean("eafc_flexpanelap4"));
        assertEquals("展开过滤", lines.get(14).getJSONObject("controls").getJSONObject("eafc_folding_lab").getString("text"));
        assertEquals(false, lines.get(14).getJSONObject("visible").getBoolean("eafc_flexpanelap4"));
    }

    @Test
    void showsVolumeHistoryOfBatch() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-history", Collections.<String, Object>emptyMap());

        // PZ: the batch's file logs with their logged codes; the filter leaves one
        assertEquals("记-01,记-02", rows(lines, 1, "eafc_file_code"));
        assertEquals("记-02", rows(lines, 3, "eafc_file_code"));
        assertEquals("找不到当前案卷的历史记录!", notice(lines, 4));
        // DY: the bill and its invoice linked after the registration have no log and show their current codes
        assertEquals("记-011,报-01,记-012,报-2,发-1", rows(lines, 5, "eafc_file_code"));
        assertEquals("611,621", rows(lines, 7, "eafc_base_pk"));
    }

    @Test
    void splitsFilesOutOfVolume() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-files", Collections.<String, Object>emptyMap());

        JSONObject tree = lines.get(1).getJSONObject("pages").getJSONObject("page5");
        assertEquals("共2条", tree.getJSONObject("values").getString("eafc_total_count"));
        assertEquals("记-3", tree.getJSONObject("entries").getJSONArray("eafc_treeentryentity").getJSONObject(0).getString("eafc_file_code"));
        assertEquals("请选择执行数据。", notice(lines, 3));
        assertEquals("已从案卷中删除", notice(lines, 6));
        JSONObject volume = lines.get(6).getJSONArray("rows").getJSONObject(0);
        assertEquals(1, volume.getIntValue("eafc_filecount"));
        assertEquals("记-1", volume.getString("eafc_billnumrange"));
        // the last file leaves: the volume is deleted with it
        assertEquals("卷内文件全部删除后，该案卷会自动删除且同时解绑盒号，确定要继续拆件？",
                lines.get(8).getJSONArray("confirms").getJSONObject(0).getString("text"));
        JSONArray volumes = lines.get(10).getJSONArray("rows");
        assertEquals(1, volumes.size());
        assertEquals(502L, volumes.getJSONObject(0).getLongValue("id"));
        JSONArray files = lines.get(11).getJSONArray("rows");
        assertEquals("2", files.getJSONObject(0).getString("eafc_data_stauts"));
        assertEquals(0L, files.getJSONObject(1).getLongValue("eafc_volume_relationid"));
    }
}
