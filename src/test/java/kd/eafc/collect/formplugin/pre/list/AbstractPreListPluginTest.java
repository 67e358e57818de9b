package kd.eafc.collect.formplugin.pre.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** E3: a user looks at the inspection results from the voucher pre-archive list. */
class AbstractPreListPluginTest {

    @Test
    void showsInspectionResults() throws Exception {
        List<JSONObject> lines = Scripts.run("insp-results", new HashMap<String, Object>());

        // The failed voucher's result link opens the detail tips of its detail row.
        JSONObject tips = lines.get(2).getJSONArray("shown").getJSONObject(0);
        assertEquals("eafc_inspect_detail_tips", tips.getString("formId"));
        assertEquals(901L, tips.getJSONObject("params").getLongValue("detailId"));
        assertEquals(402L, tips.getJSONObject("params").getLongValue("rowId"));
        // A passed voucher has no detail.
        assertEquals("检测通过单据无详情展示", lines.get(3).getJSONArray("notifications").getJSONObject(0).getString("text"));
        // A selection with a voucher still being checked is refused.
        assertEquals("请先等待检测完成之后再执行此操作", lines.get(4).getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertNull(lines.get(4).get("shown"));
        // Otherwise the result list opens with the stored results.
        JSONObject shown = lines.get(5).getJSONArray("shown").getJSONObject(0);
        assertEquals("eafc_four_inspect_result", shown.getString("billFormId"));
        JSONObject row = lines.get(5).getJSONObject("pages").getJSONObject(shown.getString("pageId"))
                .getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows").getJSONObject(0);
        assertEquals("严格管控:1个未通过", row.getString("eafc_result"));
    }
}
