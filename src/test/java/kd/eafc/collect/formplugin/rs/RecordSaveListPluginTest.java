/*
 * Runs the arc-records script and checks each returned line in turn: the list's hidden operation
 * items, a tip refusing a download, a download URL, the detail page's volume and file grids,
 * another refusing tip, and finally the wizard form opened with the registration id 4001.
 */
package kd.eafc.collect.formplugin.rs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user browses archive registrations, downloads a register, looks at a batch's volumes and files. */
class RecordSaveListPluginTest {

    /**
     * Reads the text of the first notification on a line; a line without a notifications array
     * makes the call throw NullPointerException.
     */
    static String tip(JSONObject line) {
        return line.getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    @Test
    void browsesRecordsAndDownloadsRegister() throws Exception {
        List<JSONObject> lines = Scripts.run("arc-records", new HashMap<String, Object>());

        // stop is offered only on the registration still archiving
        assertEquals("[\"stop_archive\"]", lines.get(0).getJSONObject("controls").getJSONObject("billlistap")
                .getJSONObject("hiddenOperateItems").getString("0"));
        assertEquals("不是已归档状态！", tip(lines.get(1)));
        // Only the prefix is compared, so any query string after it passes.
        assertTrue(lines.get(2).getJSONArray("downloads").getString(0).startsWith("tempfile/download.do?"));

        JSONObject detail = lines.get(3).getJSONObject("pages").getJSONObject("page2");
        // The file entry panel must be hidden on the detail page while the volume grid holds its
        // single row.
        assertEquals(false, detail.getJSONObject("visible").getBoolean("eafc_file_entry_ap"));
        JSONArray volumes = detail.getJSONObject("controls").getJSONObject("eafc_billlistap_vol").getJSONArray("rows");
        assertEquals(1, volumes.size());
        assertEquals(2001, volumes.getJSONObject(0).getIntValue("eafc_pkid"));
        JSONArray files = lines.get(4).getJSONObject("controls").getJSONObject("eafc_billlistap_volf").getJSONArray("rows");
        assertEquals("记-2", files.getJSONObject(1).getString("eafc_code"));

        assertEquals("反归档或归档失败的记录不可查看归档界面", tip(lines.get(6)));
        JSONObject wizard = lines.get(7).getJSONArray("shown").getJSONObject(0);
        assertEquals("eafc_rs_process", wizard.getString("formId"));
        assertEquals(4001, wizard.getJSONObject("params").getIntValue("rsId"));
    }
}
