package kd.eafc.collect.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.eafc.collect.formplugin.rs.RecordSaveProcessFormPluginTest;
import stubs.Scripts;

/** Archive-number generation with the standard numbering by file: files get their own numbers and the bill linked to a voucher is archived too. */
class DoArchiveNumTest {

    @Test
    void numbersFilesAndArchivesLinkedBill() throws Exception {
        List<JSONObject> lines = Scripts.run("arc-wizard", RecordSaveProcessFormPluginTest.values("QZ01", "2"));

        JSONArray files = lines.get(16).getJSONArray("rows");
        assertEquals("QZ01-KJ·KJ01·PZ·2026·D10-0003", files.getJSONObject(2).getString("eafc_archivenum"));
        assertEquals("5", files.getJSONObject(2).getString("eafc_data_stauts"));
        // numbered by file: the volumes keep their state
        assertEquals("2", lines.get(12).getJSONArray("rows").getJSONObject(0).getString("eafc_volume_stauts"));
        // found through the voucher-bill link (FIND_IN_SET ... UNION ALL)
        JSONObject bill = lines.get(17).getJSONArray("rows").getJSONObject(0);
        assertEquals("5", bill.getString("eafc_data_stauts"));
        assertEquals("archivist", bill.getString("eafc_register"));
    }

    /** One file of the batch fails (its archive org has no fonds number); the other is still registered. */
    @Test
    void registersNumberedFilesBesideFailedOne() throws Exception {
        List<JSONObject> lines = Scripts.run("arc-number-fail", Collections.<String, Object>emptyMap());

        assertNull(lines.get(0).get("error"));
        JSONArray fails = lines.get(1).getJSONArray("rows");
        assertEquals("2", fails.getJSONObject(1).getString("eafc_result_status"));
        JSONArray bills = lines.get(2).getJSONArray("rows");
        assertEquals("5", bills.getJSONObject(0).getString("eafc_data_stauts"));
        assertEquals("3", bills.getJSONObject(1).getString("eafc_data_stauts"));
    }
}
