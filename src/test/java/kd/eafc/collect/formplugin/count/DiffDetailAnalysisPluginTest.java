package kd.eafc.collect.formplugin.count;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user fetches the should-archive data of a period, sees the should/executed/received counts, exports the differences and picks orgs and book types. */
class DiffDetailAnalysisPluginTest {

    static String notice(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    /** Numbers of the rows the picker opened by a step lists. */
    static String picked(JSONObject line, String page) {
        return line.getJSONObject("pages").getJSONObject(page).getJSONObject("controls").getJSONObject("billlistap")
                .getJSONArray("rows").stream().map(r -> ((JSONObject) r).getString("number")).collect(Collectors.joining(","));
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
        // pickers: book types need an org first; the user's permitted orgs; the book types allocated to the chosen org
        assertEquals("请选择归档组织", notice(lines, 9));
        assertEquals("ORG-S1,ORG-S2", picked(lines.get(9), "page4"));
        assertEquals("BT-S", picked(lines.get(10), "page5"));
    }

    @Test
    void opensWithoutParamsAndCountsEveryPeriod() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("port", Scripts.freePort());
        values.put("period", YearMonth.now().minusMonths(1).toString());
        List<JSONObject> lines = Scripts.run("integ-diff", values);

        // opened from the menu: the default business type, both fetched periods (three rows and one row) add up
        JSONObject counts = lines.get(11).getJSONObject("values");
        assertEquals("4", counts.getString("should_count"));
        assertEquals("1", counts.getString("execute_count"));
        assertEquals("1", counts.getString("receive_count"));
    }
}
