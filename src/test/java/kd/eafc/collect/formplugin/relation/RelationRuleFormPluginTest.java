/*
 * Drives the relation rule dialog's handlers directly on a page without plug-ins, then passes the
 * rules it returns to a scheme page that has its plug-ins. The dialog is set up with a voucher
 * source and a bank-receipt target. It also gets the target index field of the PZ_HD pairing and
 * one stored rule joining eafc_file_code to eafc_tradeid. A second row is then walked through
 * checkIndexData's messages before the data is returned, and the scheme must show both rules and
 * save.
 */
package kd.eafc.collect.formplugin.relation;

import static kd.eafc.collect.formplugin.relation.RelationMatchFormPluginTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.collect.formplugin.relation.RelationMatchFormPluginTest.BareView;
import kd.eafc.collect.model.relation.RelationBusEnum;
import kd.eafc.collect.model.relation.RelationRuleDTO;
import stubs.Scripts;
import stubs.host.FormView;

/** The relation scheme's rule dialog: refused without a licence; behind the gate its checks and the rules it hands back. */
class RelationRuleFormPluginTest {

    @Test
    void behindTheGateChecksEachRuleRowAndHandsTheRulesToTheScheme() throws Exception {
        // Runs the rel-conf script before the scheme page is opened; its returned lines are not
        // used.
        Scripts.run("rel-conf", new HashMap<String, Object>());
        FormView parent = FormView.open("fpy_match_relation_conf", new HashMap<String, Object>());
        parent.setFieldValue("fpy_business_source", 1L, -1);
        parent.setFieldValue("fpy_business_target", 13L, -1);

        // rule_val is the JSON of the rules already on scheme row 0. After fillOriginData, row 0
        // of the dialog's entry holds eafc_tradeid as its target field.
        BareView view = new BareView("fpy_relation_rule", "source", "eafc_voucher", "target", "eafc_bank_receipt",
                "targetIndex", RelationBusEnum.PZ_HD.getTarIndexField(), "rowNum", 0,
                "rule_val", "[{\"srcProp\":\"eafc_file_code\",\"relation\":\"=\",\"tarProp\":\"eafc_tradeid\"}]");
        RelationRuleFormPlugin plugin = new RelationRuleFormPlugin();
        plugin.setView(view);
        // Both field combos and the operator combo are filled before the stored rule is loaded.
        // The label, the source combo and row 0 are then checked in one taken record.
        plugin.loadTips();
        call(plugin, "fillEntityFieldCombo", "eafc_voucher", "fpy_srcfields");
        call(plugin, "fillEntityFieldCombo", "eafc_bank_receipt", "fpy_targetfields");
        call(plugin, "fillRelationCombo");
        call(plugin, "fillOriginData");
        JSONObject shown = view.takeRecord();
        assertTrue(shown.getJSONObject("controls").getJSONObject("fpy_labelap").getString("text").contains("索引字段"));
        assertTrue(shown.getJSONObject("controls").getJSONObject("fpy_srcfields").toJSONString().contains("\"eafc_file_code\""));
        assertTrue(!shown.getJSONObject("controls").getJSONObject("fpy_srcfields").toJSONString().contains("\"billno\""));
        assertEquals("eafc_tradeid", view.getModel().getValue("fpy_targetfields", 0));

        // Row 1 is built up field by field to reach each outcome of checkIndexData in turn. A null
        // operator gives the empty-field message, and eafc_period against eafc_tradeid gives the
        // type mismatch. eafc_pagecount on both sides returns an empty string, meaning no error.
        view.getModel().createNewEntryRow("fpy_entryentity");
        view.getModel().setValue("fpy_srcfields", "eafc_period", 1);
        view.getModel().setValue("fpy_targetfields", "eafc_tradeid", 1);
        view.getModel().setValue("fpy_relation", null, 1);
        assertEquals("源单字段、匹配关系、目标字段都不能为空", call(plugin, "checkIndexData"));
        view.getModel().setValue("fpy_relation", ">", 1);
        assertEquals("源字段和目标字段类型不一致，源字段：eafc_period，目标字段：eafc_tradeid", call(plugin, "checkIndexData"));
        view.getModel().setValue("fpy_srcfields", "eafc_pagecount", 1);
        view.getModel().setValue("fpy_targetfields", "eafc_pagecount", 1);
        assertEquals("", call(plugin, "checkIndexData"));

        // returnDataToParent closes the dialog and leaves a map whose rule_val holds
        // RelationRuleDTO objects. The first rule, which joins the target index field, has its
        // index flag set, while the second leaves it null.
        call(plugin, "returnDataToParent");
        assertTrue(view.isClosed());
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) view.getReturnData();
        @SuppressWarnings("unchecked")
        List<RelationRuleDTO> rules = (List<RelationRuleDTO>) data.get("rule_val");
        assertEquals(2, rules.size());
        assertTrue(rules.get(0).getIndexFlag());
        assertNull(rules.get(1).getIndexFlag());

        // the scheme shows the rules it is handed and saves them
        for (AbstractFormPlugin p : parent.plugins()) {
            // Each scheme plug-in receives the map under the callback id relation_rule.
            p.closedCallBack(new ClosedCallBackEvent(parent, "relation_rule", data));
        }
        // Rules are joined with a full-width semicolon, each shown as source field, operator word
        // and target field; > appears as 大于.
        assertEquals("eafc_file_code 等于 eafc_tradeid；eafc_pagecount 大于 eafc_pagecount", parent.getModel().getValue("fpy_ruleconfig", 0));
        assertTrue(parent.invokeOperation("save").isSuccess());
    }
}
