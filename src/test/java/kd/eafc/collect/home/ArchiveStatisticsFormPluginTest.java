package kd.eafc.collect.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** The home chart counts archived and collected bills per business type for the chosen days, org and book. */
class ArchiveStatisticsFormPluginTest {

    /** First four bars (凭证, 单据, 银行回单, 发票) of a series. */
    static String bars(JSONObject line, int series) {
        JSONObject chart = line.getJSONObject("controls").getJSONObject("eafc_barchartap").getJSONObject("chart");
        JSONArray data = chart.getJSONArray("series").getJSONObject(series).getJSONArray("data");
        return JSON.toJSONString(data.subList(0, 4));
    }

    static JSONObject shown(JSONObject line) {
        JSONObject pages = line.getJSONObject("pages");
        return pages.getJSONObject(pages.keySet().iterator().next());
    }

    @Test
    void chartsArchivedAndCollectedByType() throws Exception {
        LocalDate today = LocalDate.now();
        Map<String, Object> dates = new HashMap<>();
        dates.put("today", today);
        dates.put("yesterday", today.minusDays(1));
        dates.put("weeks", today.minusDays(14));
        dates.put("old", today.minusDays(60));
        List<JSONObject> lines = Scripts.run("dash-stat", dates);

        // last 30 days: archived bars and archived + pre-archive bars; invoices count from eafc_invoice
        assertEquals("[2,0,0,1]", bars(lines.get(0), 0));
        assertEquals("[3,1,0,2]", bars(lines.get(0), 1));
        // today
        assertEquals("[1,0,0,1]", bars(lines.get(1), 0));
        assertEquals("[2,0,0,1]", bars(lines.get(1), 1));
        // yesterday
        assertEquals("[1,0,0,0]", bars(lines.get(2), 0));
        assertEquals("[1,0,0,1]", bars(lines.get(2), 1));
        // book types need an archive org first
        assertEquals("请选择归档组织", lines.get(4).getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals("[\"id in (32,31)\"]", shown(lines.get(5)).getJSONObject("controls")
                .getJSONObject("billlistap").getString("filters"));
        // org 32 only
        assertEquals("[1,0,0,0]", bars(lines.get(6), 1));
        assertEquals("[\"id in (21)\"]", shown(lines.get(7)).getJSONObject("controls")
                .getJSONObject("billlistap").getString("filters"));
    }
}
