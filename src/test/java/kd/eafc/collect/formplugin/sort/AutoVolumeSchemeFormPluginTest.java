package kd.eafc.collect.formplugin.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user sets up an auto-volume scheme: business type, a dimension with its values, a sort rule; the values dialog cancels. */
class AutoVolumeSchemeFormPluginTest {

    static String message(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONObject("operation").getString("message");
    }

    @Test
    void configuresScheme() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-scheme", Collections.<String, Object>emptyMap());

        // no dimension row before the business type is chosen
        assertEquals("请选择eafc_business_type", lines.get(1).getJSONArray("notifications").getJSONObject(0).getString("text"));
        JSONObject chosen = lines.get(3);
        assertEquals("档案组织一凭证自动组卷规则", chosen.getJSONObject("values").getString("name"));
        assertEquals(4, chosen.getJSONObject("controls").getJSONObject("eafc_so_field").getJSONArray("comboItems").size());
        assertEquals("请录入卷(册)内排序规则", message(lines, 6));
        // a field of the base bill is an archive field
        assertEquals("2", lines.get(7).getJSONObject("entries").getJSONArray("eafc_entryentity").getJSONObject(0).getString("eafc_arch_type"));
        JSONObject row = lines.get(13).getJSONObject("pages").getJSONObject("page1").getJSONObject("entries")
                .getJSONArray("eafc_entryentity").getJSONObject(0);
        assertEquals("手工,在线", row.getString("eafc_arch_detail"));
        assertEquals(2, row.getJSONArray("eafc_subentryentity").size());
        // an enabled scheme that is not shared is kept beside the global one, and so is a disabled one
        assertNull(message(lines, 18));
        assertEquals(true, lines.get(19).getJSONObject("operation").getBooleanValue("success"));
        JSONArray schemes = lines.get(20).getJSONArray("rows");
        assertEquals("eafc_vouchernum", schemes.getJSONObject(1).getString("eafc_sort_entryentity.eafc_so_field"));
        assertEquals("eafc_source_system", schemes.getJSONObject(1).getString("eafc_entryentity.eafc_arch_field"));
        // the values dialog's cancel closes it without data
        assertTrue(lines.get(22).getBooleanValue("closed"));
        assertNull(lines.get(22).get("returnData"));
        // a second enabled global scheme is refused
        assertEquals("不能存在一条以上的全局共享数据", message(lines, 26));
    }
}
