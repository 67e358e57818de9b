package kd.eafc.collect.formplugin.pre.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user re-runs the four-nature check of the failed vouchers from the pre-archive list. */
class VoucherPreListPluginTest {

    @Test
    void rechecksFailedVouchersInBackground() throws Exception {
        List<JSONObject> lines = Scripts.run("insp-recheck", new HashMap<String, Object>());

        assertEquals("重新四性检测操作成功,共2条凭证,操作将在后台执行！",
                lines.get(2).getJSONArray("notifications").getJSONObject(0).getString("text"));
        JSONArray vouchers = lines.get(3).getJSONArray("rows");
        // The complete voucher passes every rule and leaves the failed state.
        assertEquals("2", vouchers.getJSONObject(0).getString("eafc_data_stauts"));
        assertEquals("检测通过", vouchers.getJSONObject(0).getString("eafc_check_result"));
        assertEquals(0L, vouchers.getJSONObject(0).getLongValue("eafc_inspect_detail"));
        // The other one breaks authenticity (strict), completeness (serious + strict) and usability (mild).
        JSONObject failed = vouchers.getJSONObject(1);
        assertEquals("11", failed.getString("eafc_data_stauts"));
        assertEquals("0", failed.getString("eafc_inspect_status"));
        assertEquals("严格管控:2项未通过,重度提醒:1项,轻度提醒:1项,", failed.getString("eafc_check_result"));
        assertNotEquals(0L, failed.getLongValue("eafc_inspect_detail"));
        // A voucher not in the failed state is not rechecked.
        assertEquals("", vouchers.getJSONObject(2).getString("eafc_check_result"));
        // The base bills follow their vouchers.
        assertEquals("2", lines.get(4).getJSONArray("rows").getJSONObject(0).getString("eafc_data_stauts"));
        assertEquals("11", lines.get(4).getJSONArray("rows").getJSONObject(1).getString("eafc_data_stauts"));

        JSONArray results = lines.get(5).getJSONArray("rows");
        assertEquals(2, results.size());
        assertEquals("检测通过", results.getJSONObject(0).getString("eafc_result"));
        JSONObject detail = results.getJSONObject(1);
        assertEquals("1", detail.getString("eafc_result_warn_level"));
        assertEquals("离线采集_文件编号长度为14，应小于等于10;", detail.getString("eafc_inspect_detail.eafc_real_check"));
        assertTrue(detail.getString("eafc_inspect_detail.eafc_complete_check").contains("文件题名未著录"));
        assertEquals("离线采集_存在不符合的文件格式:JPG;", detail.getString("eafc_inspect_detail.eafc_usable_check"));
    }

    @Test
    void saysWhenNoVoucherHasFailed() throws Exception {
        // Nothing is selected and no voucher is in the failed state.
        List<JSONObject> lines = Scripts.run("insp-recheck-none", new HashMap<String, Object>());

        assertEquals("没有重新四性检测数据！", lines.get(2).getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals(0, lines.get(3).getJSONArray("rows").size());
    }
}
