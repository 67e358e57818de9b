package kd.eafc.collect.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** Syncing images attaches each bill's scanned files from the image cloud once; a bill without a scan number is left alone. */
class SynImageOpPluginTest {

    @Test
    void attachesTheScannedFilesOfEachBillOnce() throws Exception {
        List<JSONObject> lines = Scripts.run("integ-image", Collections.<String, Object>singletonMap("port", Scripts.freePort()));

        assertEquals(3, lines.get(1).getJSONObject("operation").getJSONArray("successPkIds").size());
        JSONArray files = lines.get(3).getJSONArray("rows");
        assertEquals(4, files.size());
        // The first file of a bill without files becomes its main file.
        assertEquals("报销单.pdf", files.getJSONObject(0).getString("eafc_entryfile.eafc_filename"));
        assertEquals("1", files.getJSONObject(0).getString("eafc_entryfile.eafc_filetype"));
        assertEquals("2", files.getJSONObject(1).getString("eafc_entryfile.eafc_filetype"));
        // Syncing B-2 again adds no second copy of its contract.
        assertEquals("合同.pdf", files.getJSONObject(2).getString("eafc_entryfile.eafc_filename"));
        assertEquals("B-3", files.getJSONObject(3).getString("billno"));
        assertEquals(null, files.getJSONObject(3).getString("eafc_entryfile.eafc_filename"));
    }
}
