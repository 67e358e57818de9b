package kd.eafc.collect.formplugin.relation;

import static kd.eafc.collect.formplugin.relation.RelationMatchFormPluginTest.notice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/**
 * A user selects vouchers in the pre-archive list and relates them to bank receipts by a scheme whose six rule
 * items each join on the trade id (index) and compare the page count with one operator; the targets picker offers
 * the types the source may relate to.
 */
class RelationChoiceFormPluginTest {

    /** Numbers of the rows the picker opened by a step lists. */
    static String picked(JSONObject line, String page) {
        return line.getJSONObject("pages").getJSONObject(page).getJSONObject("controls").getJSONObject("billlistap")
                .getJSONArray("rows").stream().map(r -> ((JSONObject) r).getString("number")).collect(Collectors.joining(","));
    }

    @Test
    void relatesTheSelectedVouchersByEveryRuleOperatorAndLogsWhatDidNotMatch() throws Exception {
        List<JSONObject> lines = Scripts.run("rel-auto", Collections.<String, Object>emptyMap());

        JSONObject shown = lines.get(2).getJSONArray("shown").getJSONObject(0);
        assertEquals("fpy_relation_choice", shown.getString("formId"));
        assertEquals("PZ", shown.getJSONObject("params").getString("businessNumber"));
        assertEquals("不存在来源单据为凭证、目标单据为单据的组件方案，请先配置", notice(lines.get(4)));
        assertTrue(lines.get(4).getJSONArray("operations").getJSONObject(0).getBooleanValue("cancelled"));

        JSONObject task = lines.get(8).getJSONArray("rows").getJSONObject(0);
        assertEquals("2", task.getString("fpy_status"));
        assertEquals("关联成功：2条；关联失败：16条", task.getString("fpy_result_desc"));

        // page counts: 201 5~5, 202 5~3, 203 2~4; 204 is outside the source range; 201-301 was related by hand
        Map<String, TreeSet<Long>> unmatched = new TreeMap<>();
        JSONArray logs = lines.get(9).getJSONArray("rows");
        for (int i = 0; i < logs.size(); i++) {
            JSONObject log = logs.getJSONObject(i);
            if ("未匹配到目标单据".equals(log.getString("fpy_description"))) {
                unmatched.computeIfAbsent(log.getString("fpy_rule_name"), k -> new TreeSet<>()).add(log.getLong("fpy_id"));
            } else if (log.getLongValue("fpy_id") == 204) {
                assertEquals("来源单据不满足来源单据范围", log.getString("fpy_description"));
            } else if ("等于".equals(log.getString("fpy_rule_name"))) {
                assertEquals("关联关系已存在", log.getString("fpy_description"));
                assertEquals(301L, log.getLongValue("fpy_id_tar"));
            }
        }
        assertEquals("{不等于=[201], 大于=[201, 203], 大于等于=[203], 小于=[201, 202], 小于等于=[202], 等于=[202, 203]}",
                unmatched.toString());

        JSONArray relations = lines.get(10).getJSONArray("rows");
        assertEquals(3, relations.size());
        assertEquals("手工", relations.getJSONObject(0).getString("eafc_source_system"));
        assertEquals(302L, relations.getJSONObject(1).getLongValue("eafc_bankreceiptid"));
        assertEquals("auto", relations.getJSONObject(2).getString("eafc_source_system"));
        assertEquals(4, lines.get(11).getJSONArray("rows").size());
        assertTrue(lines.get(12).getJSONArray("rows").getJSONObject(2).getBooleanValue("eafc_isrel_voucher"));

        // the targets picker lists what the source may relate to: vouchers to receipts, receipts to vouchers and bills
        assertEquals("HD", picked(lines.get(13), "page4"));
        assertEquals("PZ,DY", picked(lines.get(16), "page7"));
    }
}
