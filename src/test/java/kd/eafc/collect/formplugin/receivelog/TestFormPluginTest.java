package kd.eafc.collect.formplugin.receivelog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** The two test pages open through the host; the receive test page lists a class's methods. */
class TestFormPluginTest {

    @Test
    void testPagesOpenAndListMethods() throws Exception {
        List<JSONObject> lines = Scripts.run("dash-test-pages", Collections.<String, Object>emptyMap());

        assertEquals("getBusinessTypeId , getBusinessTypeId", lines.get(2).getJSONObject("values").getString("eafc_msg"));
        assertEquals("类不存在:kd.eafc.NoSuch", lines.get(4).getJSONObject("values").getString("eafc_msg"));
        assertEquals("待归档", lines.get(5).getJSONObject("controls").getJSONObject("eafc_tabpageap").getString("text"));
        assertEquals("eafc_voucher_volume_vou", lines.get(6).getJSONArray("shown").getJSONObject(0).getString("billFormId"));
        // opening the page does not create the upload folder the plug-in names
        assertFalse(new File("C:\\Users\\demo\\Pictures\\财务云归档测试\\测试专用上传模板").exists());
    }
}
