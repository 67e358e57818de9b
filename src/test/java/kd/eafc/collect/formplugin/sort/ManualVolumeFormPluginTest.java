package kd.eafc.collect.formplugin.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user builds volumes by voucher-number range, one volume per row the form proposes. */
class ManualVolumeFormPluginTest {

    @Test
    void buildsOneVolumePerRange() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-manual", Collections.<String, Object>emptyMap());

        // the form proposes one row per period and voucher word
        JSONObject form = lines.get(1).getJSONObject("pages").getJSONObject("page5");
        assertEquals(7L, form.getJSONObject("values").getLongValue("eafc_arcorg"));
        // the number picker is a licensed report
        assertEquals("应用[eafc_collect]未获得许可，请联系管理员购买。", lines.get(2).getJSONObject("pages").getJSONObject("page6")
                .getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals("凭证号不存在", lines.get(3).getJSONArray("notifications").getJSONObject(0).getString("text"));
        JSONArray rows = lines.get(4).getJSONObject("entries").getJSONArray("eafc_entryentity");
        assertEquals("3", rows.getJSONObject(0).getString("eafc_account_month"));
        assertEquals("收-1", rows.getJSONObject(1).getString("eafc_voucher_start"));

        JSONArray notes = lines.get(5).getJSONArray("notifications");
        assertEquals("卷号:0001 组卷成功", notes.getJSONObject(0).getString("text"));
        assertEquals("组卷完成", notes.getJSONObject(2).getString("text"));
        JSONArray volumes = lines.get(6).getJSONArray("rows");
        assertEquals(2, volumes.size());
        assertEquals("档案组织一2024年3月凭证", volumes.getJSONObject(0).getString("eafc_volume_name"));
        assertEquals(2, volumes.getJSONObject(1).getIntValue("eafc_book"));
        JSONArray files = lines.get(7).getJSONArray("rows");
        assertEquals(volumes.getJSONObject(0).getLong("id"), files.getJSONObject(1).getLong("eafc_volume_relationid"));
        // 记-3 lies outside the range 记-1..记-2
        assertEquals(0L, files.getJSONObject(2).getLongValue("eafc_volume_relationid"));
        assertEquals(volumes.getJSONObject(1).getLong("id"), files.getJSONObject(3).getLong("eafc_volume_relationid"));
    }

    @Test
    void copiesTheFocusedRow() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-manual-copy", Collections.<String, Object>emptyMap());

        // three proposed rows, the focus on the first: a copy of it is inserted above it
        JSONArray rows = lines.get(2).getJSONObject("entries").getJSONArray("eafc_entryentity");
        assertEquals(4, rows.size());
        assertEquals("记-1", rows.getJSONObject(0).getString("eafc_voucher_start"));
        rows.getJSONObject(0).remove("seq");
        rows.getJSONObject(1).remove("seq");
        assertEquals(rows.getJSONObject(1), rows.getJSONObject(0));
        assertEquals("收-1", rows.getJSONObject(2).getString("eafc_voucher_start"));
        // a form without rows has no focused row
        assertEquals("请选择数据后复制", lines.get(4).getJSONArray("notifications").getJSONObject(0).getString("text"));
    }
}
