/*
 * Runs the "integ-base-bill" script and compares the four base-bill rows of step 11 with the
 * records the script saved. This includes the id that step 3's save reported for a new record.
 */
package kd.eafc.collect.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** Saving a typed business record mirrors it into the base-bill table under the same id. */
class BusinessOperationServiceOpPluginTest {

    @Test
    void savesCreateOrUpdateTheBaseBillWithTheSameId() throws Exception {
        List<JSONObject> lines = Scripts.run("integ-base-bill", Collections.<String, Object>emptyMap());

        JSONArray saved = lines.get(3).getJSONObject("operation").getJSONArray("successPkIds");
        JSONArray rows = lines.get(11).getJSONArray("rows");
        assertEquals(4, rows.size());
        assertEquals("C-11", rows.getJSONObject(0).getString("billno"));
        assertEquals("changed", rows.getJSONObject(0).getString("eafc_desc"));
        // A record with no base bill yet gets one created under its own id, 12.
        assertEquals(12L, rows.getJSONObject(1).getLongValue("id"));
        assertEquals("no base yet", rows.getJSONObject(1).getString("eafc_desc"));
        // Status 9 copies only the status: the base bill keeps its own description.
        assertEquals("keep", rows.getJSONObject(2).getString("eafc_desc"));
        assertEquals("9", rows.getJSONObject(2).getString("eafc_data_stauts"));
        assertEquals("C-NEW", rows.getJSONObject(3).getString("billno"));
        // The new base bill's id equals the first successPkIds entry of step 3's save.
        assertEquals(saved.getLongValue(0), rows.getJSONObject(3).getLongValue("id"));
    }
}
