package kd.eafc.collect.formplugin.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** J1: a user configures REST, file and SOAP data sources of a source system and tests each call. */
class DataSourceFormPluginTest {

    static String result(JSONObject line) {
        return line.getJSONObject("values").getString("eafc_result");
    }

    @Test
    void testsRestFileAndSoapCallsAndRefusesADuplicateType() throws Exception {
        List<JSONObject> lines = Scripts.run("integ-ds", Collections.<String, Object>singletonMap("port", Scripts.freePort()));

        assertEquals("请先保存单据。", FileServerFormPluginTest.notice(lines, 2));
        JSONObject shown = lines.get(12).getJSONArray("shown").getJSONObject(0).getJSONObject("params");
        assertEquals("{\n    \"appId\":\"app1\",\n    \"appSecret\":\"s3cret\"\n}", shown.getString("param"));
        assertEquals(36, JSON.parseObject(result(lines.get(13))).getString("accessToken").length());
        assertEquals("1001", JSON.parseObject(result(lines.get(15))).getString("errcode"));
        assertTrue(lines.get(26).toJSONString().contains("/files/V-1.pdf?fileName=V-1.pdf"));
        assertEquals("voucher one", result(lines.get(27)));
        // SOAP: the body of the reply is shown.
        assertEquals(7200, JSON.parseObject(result(lines.get(42))).getIntValue("expiresTime"));
        assertEquals("数据源类型已存在。", FileServerFormPluginTest.notice(lines, 49));
        assertEquals(3, lines.get(49).getJSONArray("rows").size());
    }
}
