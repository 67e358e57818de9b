package kd.eafc.collect.formplugin.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** F9: a user opens the files of a volume and splits them out one by one; the emptied volume goes away. */
class VoucherTreeDyFormPluginTest {

    static String notice(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONArray("notifications").getJSONObject(0).getString("text");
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
