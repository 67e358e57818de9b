package kd.eafc.collect.formplugin.relation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import stubs.Scripts;
import stubs.host.FormView;

/** A user configures a relation scheme (source and target business types, rules, conditions) and saves it. */
class RelationMatchFormPluginTest {

    /** A page of a form opened without its plug-ins, so a licence-gated plug-in's handlers can be called on it. */
    static final class BareView extends FormView {
        BareView(String formId, Object... params) {
            super(show(formId, params));
            load();
        }

        private static FormShowParameter show(String formId, Object[] params) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(formId);
            for (int i = 0; i < params.length; i += 2) {
                p.setCustomParam((String) params[i], params[i + 1]);
            }
            return p;
        }

        @Override
        protected List<String> pluginClassNames() {
            return Collections.emptyList();
        }
    }

    /** Calls a handler (also a private one) of a plug-in. */
    static Object call(Object plugin, String name, Object... args) throws Exception {
        for (Method m : plugin.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(plugin, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static String notice(JSONObject line) {
        JSONArray n = line.getJSONArray("notifications");
        return n == null ? null : n.getJSONObject(0).getString("text");
    }

    @Test
    void configuresAndSavesASchemeWhoseRuleTiesATargetIndexField() throws Exception {
        List<JSONObject> lines = Scripts.run("rel-conf", Collections.<String, Object>emptyMap());

        String number = lines.get(0).getJSONObject("values").getString("number");
        assertTrue(number.matches("GL_\\d{8}001"), number);
        assertEquals("eafc_voucher_bank_receipt", lines.get(3).getJSONObject("values").getString("fpy_relation_entity"));
        assertTrue(lines.get(3).getJSONObject("controls").getJSONObject("fpy_labelap").getString("text").contains("eafc_tradeid"));
        JSONObject rule = lines.get(4).getJSONArray("shown").getJSONObject(0);
        assertEquals("fpy_relation_rule", rule.getString("formId"));
        assertEquals("eafc_bank_receipt", rule.getJSONObject("params").getString("target"));
        // the rule and condition dialogs are licensed: without a licence they do not open
        assertTrue(lines.get(4).getJSONObject("pages").getJSONObject("page2").getBooleanValue("closed"));
        assertEquals("eafc_bank_receipt", lines.get(5).getJSONArray("shown").getJSONObject(0).getJSONObject("params").getString("entitynumber"));

        assertEquals("第1行关联规则值不能为空", notice(lines.get(7)));
        assertTrue(notice(lines.get(9)).startsWith("第1行目标单据类型的【关联规则】或【目标单据适用条件】中必须包含至少一个索引字段"));
        assertTrue(lines.get(11).getJSONObject("operation").getBooleanValue("success"));
        JSONArray rows = lines.get(12).getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals(number, rows.getJSONObject(0).getString("number"));
        assertEquals("HD", rows.getJSONObject(0).getString("fpy_business_target.number"));
        assertTrue(rows.getJSONObject(0).getString("fpy_entryentity.fpy_ruleconfigval_tag").contains("eafc_tradeid"));
        // the target picker offers only the targets paired with the chosen source
        JSONObject picker = lines.get(13).getJSONObject("pages").getJSONObject(lines.get(13).getJSONArray("shown").getJSONObject(0).getString("pageId"));
        assertEquals("[\"number in ('HD')\"]", picker.getJSONObject("controls").getJSONObject("billlistap").getString("filters"));
        // a copy of the scheme opens as a new bill with a rule number of its own
        String copy = lines.get(14).getJSONArray("shown").getJSONObject(0).getString("pageId");
        assertEquals(number.replaceAll("001$", "002"), lines.get(14).getJSONObject("pages").getJSONObject(copy).getJSONObject("values").getString("number"));
        // a scheme saved before its source and target types are chosen is refused with a tip
        assertEquals("请先选择源单与目标单类型。", notice(lines.get(18)));
        assertEquals(false, lines.get(18).getJSONObject("operation").getBooleanValue("success"));
        // a rule on the bill's name field does not tie an index field, though "name" occurs inside "eafc_billname"
        assertTrue(notice(lines.get(22)).startsWith("第1行目标单据类型的【关联规则】或【目标单据适用条件】中必须包含至少一个索引字段"));
        assertEquals(false, lines.get(22).getJSONObject("operation").getBooleanValue("success"));
    }
}
