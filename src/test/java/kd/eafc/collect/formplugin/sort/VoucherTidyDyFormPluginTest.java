package kd.eafc.collect.formplugin.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user opens the organizing workspace, moves from a by-volume business to a by-file one and adds a quarterly report volume. */
class VoucherTidyDyFormPluginTest {

    @Test
    void showsTabsOfSelectedBusiness() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-workspace", Collections.<String, Object>emptyMap());

        JSONObject controls = lines.get(0).getJSONObject("controls");
        JSONArray nodes = controls.getJSONObject("eafc_treeviewap").getJSONArray("nodes").getJSONObject(0).getJSONArray("children");
        assertEquals("凭证（卷）", nodes.getJSONObject(0).getString("text"));
        assertEquals("月报（件）", nodes.getJSONObject(1).getString("text"));
        assertEquals("待整理(3)", controls.getJSONObject("eafc_tabpageap1").getString("text"));
        assertEquals("已归档(1)", controls.getJSONObject("eafc_tabpageap3").getString("text"));
        JSONArray shown = lines.get(0).getJSONArray("shown");
        assertEquals("eafc_voucher_sort_file", shown.getJSONObject(0).getString("billFormId"));
        assertEquals("eafc_voucher_volume_vou", shown.getJSONObject(2).getString("billFormId"));
        // an unknown node changes nothing
        assertNull(lines.get(1).getJSONArray("shown"));

        JSONObject byFile = lines.get(2);
        assertFalse(byFile.getJSONObject("visible").getBooleanValue("eafc_tabpageap2"));
        assertEquals(true, byFile.getJSONObject("visible").getBooleanValue("eafc_tabpageap5"));
        // a by-file business's organized, unvolumed file waits to be archived, not to be organized
        assertEquals("待整理(0)", byFile.getJSONObject("controls").getJSONObject("eafc_tabpageap1").getString("text"));
        assertEquals("待归档(1)", byFile.getJSONObject("controls").getJSONObject("eafc_tabpageap4").getString("text"));
        assertEquals("eafc_month_sort", byFile.getJSONArray("shown").getJSONObject(2).getString("billFormId"));
        assertEquals("整理文件-月报", byFile.getJSONArray("shown").getJSONObject(0).getString("caption"));
        // a report type by volume: its volume list prints a volume's file list
        assertEquals("eafc_voucher_volume_rep", lines.get(4).getJSONArray("shown").getJSONObject(1).getString("billFormId"));
        assertEquals(true, lines.get(5).getJSONArray("operations").getJSONObject(0).getBooleanValue("success"));
        assertEquals(1, lines.get(5).getJSONArray("urls").size());
        // a new quarterly report volume for the third quarter starts its period on 1 July
        assertEquals("2024-07-01", lines.get(9).getJSONObject("values").getString("eafc_eafc_period"));
    }
}
