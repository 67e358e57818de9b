package kd.eafc.collect.formplugin.box;

import static kd.eafc.collect.formplugin.box.VoucherBoxFormPluginTest.notice;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user puts volumes into an existing box from the organizing workspace, then edits the box's name. */
class VoucherBoxListPluginTest {

    @Test
    void putsVolumesIntoChosenBoxAndEditsIt() throws Exception {
        List<JSONObject> lines = Scripts.run("box-specified", Collections.<String, Object>emptyMap());

        assertEquals("不支持跨月装盒，请选择属期一致的数据", notice(lines.get(1), null));
        // only the boxes of the volumes' business, year and archive org are offered
        JSONArray offered = lines.get(2).getJSONObject("pages").getJSONObject("page5")
                .getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows");
        assertEquals(2, offered.size());
        assertEquals(301, offered.getJSONObject(0).getLongValue("id"));
        assertEquals(303, offered.getJSONObject(1).getLongValue("id"));
        assertEquals("只允许加入一个档案盒", notice(lines.get(3), null));
        assertEquals("装盒成功", notice(lines.get(4), "page3"));
        // the box name link opens the box for editing; leaving after the save closes the box list too
        assertEquals("EDIT", lines.get(6).getJSONArray("shown").getJSONObject(0).getString("status"));
        assertEquals(true, lines.get(10).getJSONObject("pages").getJSONObject("page6").getBooleanValue("closed"));

        JSONArray volumes = lines.get(11).getJSONArray("rows");
        assertEquals(301, volumes.getJSONObject(0).getLongValue("eafc_box"));
        assertEquals("QZ01-2024-0001", volumes.getJSONObject(1).getString("eafc_boxnumber"));
        assertEquals("2", volumes.getJSONObject(1).getString("fpy_box_serial"));
        assertEquals(0, volumes.getJSONObject(2).getLongValue("eafc_box"));
        // the volumes' files follow them into the box
        assertEquals(301, lines.get(12).getJSONArray("rows").getJSONObject(2).getLongValue("eafc_box"));
        JSONObject box = lines.get(13).getJSONArray("rows").getJSONObject(0);
        assertEquals("2024年3月凭证盒", box.getString("eafc_box_name"));
        assertEquals(2, box.getIntValue("eafc_book"));
        assertEquals(3, box.getIntValue("eafc_billcount"));
    }
}
