package kd.eafc.collect.formplugin.archivenum;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user takes volumes out of a box in the box's contents view; the emptied box is deleted. */
class StoreVolumeListPluginTest {

    @Test
    void takesVolumesOutOfBox() throws Exception {
        List<JSONObject> lines = Scripts.run("box-apart", Collections.<String, Object>emptyMap());

        assertEquals("该盒子已上架，不允许拆卷", lines.get(2).getJSONArray("notifications").getJSONObject(0).getString("text"));
        // the box's volumes, last boxed first
        JSONArray rows = lines.get(4).getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows");
        assertEquals(3, rows.size());
        assertEquals(101, rows.getJSONObject(2).getLongValue("id"));
        // a click on a volume shows its files
        JSONObject files = lines.get(5).getJSONObject("pages").getJSONObject("page6");
        assertEquals(2, files.getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows").size());

        assertEquals("此操作会将卷移出盒子,确定要执行吗？", lines.get(6).getJSONArray("confirms").getJSONObject(0).getString("text"));
        assertEquals("成功", lines.get(7).getJSONArray("notifications").getJSONObject(0).getString("text"));
        JSONObject box = lines.get(7).getJSONObject("pages").getJSONObject("page4").getJSONObject("values");
        assertEquals(2, box.getIntValue("eafc_book"));
        assertEquals(1, box.getIntValue("eafc_billcount"));
        assertEquals(2, lines.get(7).getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows").size());
        assertEquals("此操作会将卷移出盒子,并自动解绑盒号，确定要执行吗？", lines.get(8).getJSONArray("confirms").getJSONObject(0).getString("text"));

        JSONArray volumes = lines.get(10).getJSONArray("rows");
        for (int i = 0; i < 3; i++) {
            assertEquals(0, volumes.getJSONObject(i).getLongValue("eafc_box"));
        }
        assertEquals(302, volumes.getJSONObject(3).getLongValue("eafc_box"));
        JSONObject file = lines.get(11).getJSONArray("rows").getJSONObject(0);
        assertEquals(0, file.getLongValue("eafc_box"));
        assertEquals("1", file.getString("eafc_box_status"));
        assertEquals("3", file.getString("eafc_file_status"));
        // the emptied box is gone, the shelved one stays
        JSONArray boxes = lines.get(12).getJSONArray("rows");
        assertEquals(1, boxes.size());
        assertEquals(302, boxes.getJSONObject(0).getLongValue("id"));
        // deleting a volume of this list goes through the volume's operation plug-in and its validator
        assertEquals("当前案卷存在归档中或已归档的卷内文件，不可直接删除", lines.get(13).getJSONObject("operation").getString("message"));
    }

    @Test
    void keepsBoxedInvoicesInCountWhenVolumeTakenOut() throws Exception {
        List<JSONObject> lines = Scripts.run("box-apart-invoice", Collections.<String, Object>emptyMap());

        // the box keeps the other volume's file and the invoice boxed on its own
        JSONObject box = lines.get(4).getJSONArray("rows").getJSONObject(0);
        assertEquals(1, box.getIntValue("eafc_book"));
        assertEquals(2, box.getIntValue("eafc_billcount"));
    }
}
