/*
 * Runs the "content" script with the ids of two forms, then checks the default archive type, the
 * output parameters the chosen business type fills in, the template picker limited to that type,
 * and the notices for missing template and file server. The last step reads the saved content row,
 * using dotted keys for referenced and entry fields.
 */
package kd.eafc.collect.formplugin.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user configures a collection content: output parameters follow the business type, templates are limited to it. */
class ContentFormPluginTest {

    @Test
    void fillsParametersLimitsTemplatesAndChecksArchiveModes() throws Exception {
        // the templates name their forms by the ids the host's form table gives them
        Map<String, Object> forms = new HashMap<>();
        // indexOf gives a zero-based position and +1 turns it into the form's one-based id; e.g. a
        // form third in the table gets 3, and one missing from it gets 0.
        forms.put("voucher", stubs.host.Meta.ids().indexOf("eafc_voucher") + 1);
        forms.put("invoice", stubs.host.Meta.ids().indexOf("eafc_invoice") + 1);
        List<JSONObject> lines = Scripts.run("content", forms);

        // The archive type defaults to "1" right at the opening snapshot.
        assertEquals("1", lines.get(0).getJSONObject("values").getString("eafc_file_archivetype"));
        // notice comes from FileServerFormPluginTest and takes a one-based step, so this is the
        // second snapshot.
        assertEquals("请选择内容类型", FileServerFormPluginTest.notice(lines, 2));
        JSONArray params = lines.get(2).getJSONObject("entries").getJSONArray("eafc_entryentity");
        assertEquals(2, params.size());
        // The second output parameter is named "period".
        assertEquals("period", params.getJSONObject(1).getString("eafc_res_param_name"));

        JSONArray templates = lines.get(3).getJSONObject("pages").getJSONObject("page2")
                .getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows");
        assertEquals(2, templates.size());
        assertEquals("TPL-VOU2", templates.getJSONObject(1).getString("number"));

        // After the business type change at step 8, the parameter entry holds only one row.
        assertEquals(1, lines.get(7).getJSONObject("entries").getJSONArray("eafc_entryentity").size());
        assertEquals("请选择套打模板", FileServerFormPluginTest.notice(lines, 10));
        assertEquals("请选择附件文件服务器", FileServerFormPluginTest.notice(lines, 13));
        // No notification at the last step means the save went through without a warning.
        assertNull(FileServerFormPluginTest.notice(lines, 15));

        JSONObject saved = lines.get(15).getJSONArray("rows").getJSONObject(0);
        assertEquals("FP", saved.getString("eafc_business_type.number"));
        assertEquals("TPL-INV", saved.getString("eafc_printtpl_new.number"));
        // Dotted keys read fields of referenced objects and of the entry rows in the saved row.
        assertEquals("invoiceNo", saved.getString("eafc_entryentity.eafc_res_param_name"));
    }
}
