/*
 * Checks the relation condition dialog by calling its handlers directly on a page opened without
 * plug-ins. Its result is then fed to a scheme page that does run its plug-ins. The rel-conf
 * script runs first and its lines are not used. The dialog's grid must list the bank-receipt
 * columns without billno and id, and must show the T1 condition passed in. Handing that condition
 * back through a closed callback must fill the scheme's target condition column and let save
 * succeed.
 */
package kd.eafc.collect.formplugin.relation;

import static kd.eafc.collect.formplugin.relation.RelationMatchFormPluginTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.collect.formplugin.relation.RelationMatchFormPluginTest.BareView;
import stubs.Scripts;
import stubs.host.FormView;

/** The relation scheme's condition dialog: refused without a licence; behind the gate it offers the columns and restores a condition. */
class RelationConditionFormPluginTest {

    /**
     * One filter row, eafc_tradeid equal to T1. The dialog gets it as its starting value and the
     * scheme gets it back as the returned condition.
     */
    static final String CONDITION = "{\"filterRow\":[{\"fieldName\":\"eafc_tradeid\",\"compareType\":\"=\",\"value\":[\"T1\"]}]}";

    @Test
    void behindTheGateOffersTheTargetColumnsAndAnIndexConditionLetsTheSchemeSave() throws Exception {
        Scripts.run("rel-conf", new HashMap<String, Object>());
        // Custom params go in as name and value pairs: the entity whose columns are offered, the
        // stored condition and the scheme row it belongs to.
        BareView view = new BareView("fpy_relation_condition", "entitynumber", "eafc_bank_receipt",
                "condition_value", CONDITION, "rowNum", 0);
        RelationConditionFormPlugin plugin = new RelationConditionFormPlugin();
        plugin.setView(view);
        // The call helper goes through reflection, so it also reaches handlers that are not
        // public.
        call(plugin, "iniFilterGrid");
        plugin.afterBindData(new EventObject(view));
        JSONObject grid = view.takeRecord().getJSONObject("controls").getJSONObject("fpy_filtergridap");
        JSONArray columns = grid.getJSONArray("filterColumns");
        assertTrue(columns.toJSONString().contains("\"eafc_tradeid\""));
        assertFalse(columns.toJSONString().contains("\"fieldName\":\"billno\""));
        assertFalse(columns.toJSONString().contains("\"fieldName\":\"id\""));
        assertEquals("T1", grid.getJSONObject("value").getJSONArray("filterRow").getJSONObject(0).getJSONArray("value").getString(0));

        // a target condition on an index field is enough for the scheme, even with a rule on no index field
        FormView parent = FormView.open("fpy_match_relation_conf", new HashMap<String, Object>());
        // The source and target types are set on the header with row -1, and the rule JSON on
        // entry row 0.
        parent.setFieldValue("fpy_business_source", 1L, -1);
        parent.setFieldValue("fpy_business_target", 13L, -1);
        parent.setFieldValue("fpy_ruleconfigval_TAG", "[{\"srcProp\":\"eafc_file_sign\",\"relation\":\"=\",\"tarProp\":\"eafc_file_sign\"}]", 0);
        Map<String, Object> data = new HashMap<>();
        data.put("rowNum", 0);
        data.put("condition_value", CONDITION);
        // Every plug-in of the scheme receives the callback keyed by fpy_targetcondition, with row
        // 0 and the condition in its data.
        for (AbstractFormPlugin p : parent.plugins()) {
            p.closedCallBack(new ClosedCallBackEvent(parent, "fpy_targetcondition", data));
        }
        // The stored condition is shown as text, with the = operator rendered as 等于.
        assertEquals("eafc_tradeid 等于 T1", parent.getModel().getValue("fpy_targetcondition", 0));
        assertTrue(parent.invokeOperation("save").isSuccess());
    }
}
