package kd.eafc.collect.formplugin.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user configures REST (with headers), file and SOAP data sources of a source system and tests each call. */
class DataSourceFormPluginTest {

    static String result(JSONObject line) {
        return line.getJSONObject("values").getString("eafc_result");
    }

    @Test
    void testsRestFileAndSoapCallsAndRefusesADuplicateType() throws Exception {
        List<JSONObject> lines = Scripts.run("integ-ds", Collections.<String, Object>singletonMap("port", Scripts.freePort()));

        assertEquals("请先保存单据。", FileServerFormPluginTest.notice(lines, 2));
        // The type's output parameters fill the output entry.
        JSONArray out = lines.get(5).getJSONObject("entries").getJSONArray("eafc_entryentity_out");
        assertEquals("accessToken", out.getJSONObject(0).getString("eafc_res_param_name"));
        assertEquals("expiresTime", out.getJSONObject(1).getString("eafc_res_param_name"));
        // The test call sends the two headers typed; the source system takes the credentials from them.
        assertEquals(36, JSON.parseObject(result(lines.get(17))).getString("accessToken").length());
        assertEquals("1001", JSON.parseObject(result(lines.get(19))).getString("errcode"));
        assertTrue(lines.get(30).toJSONString().contains("/files/V-1.pdf?fileName=V-1.pdf"));
        assertEquals("voucher one", result(lines.get(31)));
        // SOAP: the body of the reply is shown.
        assertEquals(7200, JSON.parseObject(result(lines.get(46))).getIntValue("expiresTime"));
        assertEquals("数据源类型已存在。", FileServerFormPluginTest.notice(lines, 53));
        assertEquals(3, lines.get(53).getJSONArray("rows").size());
    }
}
