package kd.eafc.collect.formplugin.archivenum;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** From the storage-side volume lists a user registers, browses, exits and picks volumes for appraisal. */
class VolumeListPluginTest {

    @Test
    void registersBrowsesAndAppraisesVolumes() throws Exception {
        List<JSONObject> lines = Scripts.run("arc-storage", new HashMap<String, Object>());

        assertEquals(2, lines.get(0).getJSONArray("shown").size());
        // an archived volume in the selection blocks the registration
        assertEquals("存在不是可归档状态的案卷", lines.get(1).getJSONArray("notifications").getJSONObject(0).getString("text"));
        JSONObject wizard = lines.get(2).getJSONArray("shown").getJSONObject(0);
        assertEquals("eafc_rs_process", wizard.getString("formId"));
        assertEquals("[1001,1002]", wizard.getJSONObject("params").getString("IDS"));

        JSONArray files = lines.get(3).getJSONObject("pages").getJSONObject("page6").getJSONObject("controls")
                .getJSONObject("billlistap").getJSONArray("rows");
        assertEquals(2, files.size());
        assertEquals(true, lines.get(4).getJSONObject("pages").getJSONObject("page1").getBooleanValue("closed"));

        JSONObject appraisal = lines.get(6).getJSONArray("shown").getJSONObject(0);
        assertEquals("eafc_appraise_info", appraisal.getString("formId"));
        assertEquals("[2002]", appraisal.getJSONObject("params").getString("additems"));
        // the volume operations of this list run the volume's operation plug-in
        assertEquals("2", lines.get(8).getJSONArray("rows").getJSONObject(0).getString("eafc_volume_stauts"));
    }
}
