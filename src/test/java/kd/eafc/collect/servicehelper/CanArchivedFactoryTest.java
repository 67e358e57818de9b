package kd.eafc.collect.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** With eafc_archive_check on, the volume quick archive first asks the legacy source ERP which periods may be archived. */
class CanArchivedFactoryTest {

    @Test
    void sourceSystemDecidesWhichVolumesMayBeArchived() throws Exception {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("port", Scripts.freePort());
        List<JSONObject> lines = Scripts.run("arc-check", values);

        // the ERP refuses 2026-04 (volume 0002): the whole selection stops with its reason
        JSONObject refused = lines.get(1).getJSONArray("confirms").getJSONObject(0);
        assertEquals("很抱歉！ 以下数据无法正式归档，请先从来源系统重新执行归档操作或重新选择归档数据！", refused.getString("text"));
        assertTrue(refused.getString("detail").contains("，来源系统2026年04期未结账；"));
        // the refused period's line names the volume that holds it
        assertEquals("0002_三月凭证2，来源系统2026年04期未结账；\n", refused.getString("detail"));
        // 2026-03 alone is allowed and archived
        assertEquals("已选择1份案卷，是否确认归档？", lines.get(2).getJSONArray("confirms").getJSONObject(0).getString("text"));
        JSONArray volumes = lines.get(4).getJSONArray("rows");
        assertEquals("8", volumes.getJSONObject(0).getString("eafc_volume_stauts"));
        assertEquals("2", volumes.getJSONObject(1).getString("eafc_volume_stauts"));
    }
}
