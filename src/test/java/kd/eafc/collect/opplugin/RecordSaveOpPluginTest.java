/*
 * Runs the arc-records script, which stops a registration still archiving. It checks the list
 * refresh on the operation's output line, then the record, volume, file and log rows read
 * afterwards. Each table is checked at more than one position, so rows the stop must leave alone
 * are compared alongside the changed ones.
 */
package kd.eafc.collect.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user stops a registration that is still archiving; its volume and file go back. */
class RecordSaveOpPluginTest {

    @Test
    void stopsArchivingRegistration() throws Exception {
        List<JSONObject> lines = Scripts.run("arc-records", new HashMap<String, Object>());

        assertEquals(true, lines.get(5).getJSONObject("operation").getBoolean("success"));
        // the record list shows the stopped record's new status at once
        JSONObject shown = lines.get(5).getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows").getJSONObject(1);
        assertEquals("DJ-B", shown.getString("billno"));
        assertEquals("5", shown.getString("eafc_status"));
        JSONArray records = lines.get(8).getJSONArray("rows");
        // The first record keeps status 2 while the stopped DJ-B, second in the list, shows 5.
        assertEquals("2", records.getJSONObject(0).getString("eafc_status"));
        assertEquals("5", records.getJSONObject(1).getString("eafc_status"));
        JSONArray volumes = lines.get(9).getJSONArray("rows");
        // The two volumes end in different statuses, 8 and 2, so both positions are checked.
        assertEquals("8", volumes.getJSONObject(0).getString("eafc_volume_stauts"));
        assertEquals("2", volumes.getJSONObject(1).getString("eafc_volume_stauts"));
        JSONArray files = lines.get(10).getJSONArray("rows");
        // The file rows at positions 1 and 2 end in statuses 5 and 3 respectively.
        assertEquals("5", files.getJSONObject(1).getString("eafc_data_stauts"));
        assertEquals("3", files.getJSONObject(2).getString("eafc_data_stauts"));
        assertEquals("3", lines.get(11).getJSONArray("rows").getJSONObject(1).getString("eafc_status"));
    }
}
