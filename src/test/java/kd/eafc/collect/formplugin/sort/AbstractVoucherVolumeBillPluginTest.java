package kd.eafc.collect.formplugin.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** F9: from a volume's header a user opens its files, marks one as paper and takes another out. */
class AbstractVoucherVolumeBillPluginTest {

    static String notice(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    @Test
    void maintainsFilesOfVolume() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-deal", Collections.<String, Object>emptyMap());

        JSONObject deal = lines.get(2).getJSONObject("pages").getJSONObject("page6");
        assertEquals(2, deal.getJSONObject("controls").getJSONObject("eafc_billlistap").getJSONArray("rows").size());
        assertEquals("旧卷 (1/2)", deal.getJSONObject("entries").getJSONArray("eafc_card_ent").getJSONObject(0).getString("eafc_card_title"));
        assertEquals("请先选择执行数据。", notice(lines, 4));
        assertEquals("标识成功", notice(lines, 5));
        assertEquals("已从案卷中删除", notice(lines, 6));
        JSONArray volumes = lines.get(6).getJSONArray("rows");
        assertEquals(1, volumes.getJSONObject(0).getIntValue("eafc_filecount"));
        assertEquals("记-3", volumes.getJSONObject(0).getString("eafc_billnumrange"));
        JSONArray files = lines.get(7).getJSONArray("rows");
        assertEquals("2", files.getJSONObject(0).getString("eafc_entity_status"));
        assertEquals(0L, files.getJSONObject(1).getLongValue("eafc_volume_relationid"));
        assertEquals("2", files.getJSONObject(1).getString("eafc_data_stauts"));
    }
}
