/*
 * Runs the arc-wizard script with an empty fonds number and level 1 and checks the failure path.
 * The inspection result counts 0 passed and 3 failed, and the first failed row carries the
 * exception text. The wizard's third step is marked error, with a confirm that blocks going on,
 * and the volume row ends with status 2.
 */
package kd.eafc.collect.formplugin.rs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** Archive-number generation, error path: with no fonds number for the archive organisation nothing is numbered and the wizard stops. */
class RecordFormPluginTest {

    @Test
    void stopsWhenFondsNumberMissing() throws Exception {
        // Reuses the values helper of RecordSaveProcessFormPluginTest, so both tests feed the same
        // script and differ only in the fonds number.
        List<JSONObject> lines = Scripts.run("arc-wizard", RecordSaveProcessFormPluginTest.values("", "1"));

        assertEquals("0个文件通过，3个未通过", lines.get(8).getJSONObject("values").getString("eafc_result"));
        JSONObject fail = lines.get(9).getJSONArray("rows").getJSONObject(0);
        assertEquals("2", fail.getString("eafc_result_status"));
        assertEquals("kd.bos.exception.KDBizException: 档案机构未设置全宗号", fail.getString("eafc_result_desc"));
        JSONObject stop = lines.get(10).getJSONObject("pages").getJSONObject("page7").getJSONArray("confirms").getJSONObject(0);
        assertEquals("有编目失败的，不能继续，可暂存该批次（点击返回列表）", stop.getString("text"));
        assertEquals("error", lines.get(10).getJSONObject("controls").getJSONObject("eafc_wizardap").getJSONObject("currentStep").getString("currentStatus"));
        assertEquals("finish,finish,error,process,process", RecordSaveProcessFormPluginTest.steps(lines.get(10)));
        assertEquals("2", lines.get(12).getJSONArray("rows").getJSONObject(0).getString("eafc_volume_stauts"));
    }
}
