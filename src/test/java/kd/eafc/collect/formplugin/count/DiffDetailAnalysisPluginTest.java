package kd.eafc.collect.formplugin.count;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** K4: a user fetches the should-archive data of a period, sees the should/executed/received counts and exports the differences. */
class DiffDetailAnalysisPluginTest {

    static String notice(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    @Test
    void fetchesAPeriodShowsTheGapAndExportsIt() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("port", Scripts.freePort());
        values.put("period", YearMonth.now().minusMonths(1).toString());
        List<JSONObject> lines = Scripts.run("integ-diff", values);

        assertEquals("请先选择属期。", notice(lines, 4));
        assertEquals("0", lines.get(4).getJSONObject("values").getString("should_count"));
        assertEquals("更新成功。", notice(lines, 7));
        assertEquals("1", lines.get(6).getJSONObject("values").getString("should_count"));
        assertEquals("执行总数（数据缺失）", lines.get(6).getJSONObject("controls").getJSONObject("execute_count_text").getString("text"));
        // The page's own list, empty on open, shows the fetched row of the chosen period only, counted by its provider.
        assertEquals(0, lines.get(4).getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows").size());
        JSONObject list = lines.get(6).getJSONObject("controls").getJSONObject("billlistap");
        assertEquals(1, list.getIntValue("count"));
        assertEquals("F-0", list.getJSONArray("rows").getJSONObject(0).getString("eafc_file_id"));
        JSONArray exported = lines.get(7).getJSONObject("pages").getJSONObject("page3").getJSONObject("controls")
                .getJSONObject("billlistap").getJSONArray("rows");
        assertEquals(1, exported.size());
        assertEquals("F-0", exported.getJSONObject(0).getString("eafc_file_id"));
        assertEquals("记-0", exported.getJSONObject(0).getString("eafc_file_sign"));
    }
}
