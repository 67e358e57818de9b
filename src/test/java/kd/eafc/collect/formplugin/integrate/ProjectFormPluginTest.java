package kd.eafc.collect.formplugin.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/**
 * An XK project without orgs or contents is not saved; a saved one runs against the XK system and its batch is received;
 * its org and book type pickers offer the enabled ones.
 */
class ProjectFormPluginTest {

    /** Numbers of the rows the picker opened by a step lists. */
    static String picked(JSONObject line, String page) {
        return line.getJSONObject("pages").getJSONObject(page).getJSONObject("controls").getJSONObject("billlistap")
                .getJSONArray("rows").stream().map(r -> ((JSONObject) r).getString("number")).collect(Collectors.joining(","));
    }

    @Test
    void refusesAnEmptyProjectAndRunsASavedOne() throws Exception {
        List<JSONObject> lines = Scripts.run("integ-xk", Collections.<String, Object>singletonMap("port", Scripts.freePort()));

        assertEquals("[{\"type\":\"error\",\"text\":\"请选择归档期间\"},{\"type\":\"error\",\"text\":\"请选择归档组织\"},{\"type\":\"error\",\"text\":\"请选择归档内容\"}]",
                lines.get(2).getString("notifications"));
        assertEquals("操作成功,请在收集整理-档案采集-在线接收日志页面查看进度", FileServerFormPluginTest.notice(lines, 5));
        JSONArray vouchers = lines.get(5).getJSONArray("rows");
        assertEquals(2, vouchers.size());
        assertEquals("0102", vouchers.getJSONObject(1).getString("eafc_vouchernum"));
        assertEquals("XK1.pdf", vouchers.getJSONObject(0).getString("eafc_entryfile.eafc_filename"));
        // The XK names (abstract, debit, credit) are read as the receive names (desc, dr, cr).
        JSONObject lines1 = lines.get(6).getJSONArray("rows").getJSONObject(1);
        assertEquals("收款", lines1.getString("eafc_entryentity.eafc_abstract"));
        assertEquals(66.0, lines1.getDoubleValue("eafc_entryentity.eafc_credit"));
        // the org and book type pickers list only enabled rows; a row that does not set enable is enabled
        assertEquals("ORG01", picked(lines.get(7), "page3"));
        assertEquals("0", picked(lines.get(8), "page4"));
    }
}
