package kd.eafc.collect.formplugin.sort.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** Volume list actions of the organizing workspace. */
class VoucherVolumeVouListPluginTest {

    static String notice(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    /** F10: a user splits a volume; its files are released and the other volume of the month is renumbered. */
    @Test
    void splitsVolume() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-split", Collections.<String, Object>emptyMap());

        assertEquals("选择的数据不存在!", notice(lines, 2));
        // cancelling the confirm keeps the volume
        assertNull(lines.get(3).getJSONArray("notifications"));
        assertEquals("拆卷成功", notice(lines, 6));
        JSONArray volumes = lines.get(6).getJSONArray("rows");
        assertEquals(1, volumes.size());
        assertEquals(1, volumes.getJSONObject(0).getIntValue("eafc_book"));
        assertEquals(1, volumes.getJSONObject(0).getIntValue("eafc_book_total"));
        JSONArray files = lines.get(7).getJSONArray("rows");
        assertEquals(0L, files.getJSONObject(0).getLongValue("eafc_volume_relationid"));
        assertEquals("2", files.getJSONObject(1).getString("eafc_data_stauts"));
        assertEquals(502L, files.getJSONObject(2).getLongValue("eafc_volume_relationid"));
        assertEquals("2", lines.get(8).getJSONArray("rows").getJSONObject(0).getString("fpy_operation_type"));
    }
}
