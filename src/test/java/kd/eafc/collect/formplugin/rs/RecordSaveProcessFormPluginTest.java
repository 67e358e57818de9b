/*
 * Runs the arc-wizard script with fonds number QZ01 and level 1 and checks the registration wizard
 * line by line: base info totals, step statuses, the inspection result, archive numbers per volume
 * and per file, the register's PDF URL and preview, the finished record, and a step back. The
 * public values helper and the package-level steps helper are also used by RecordFormPluginTest to
 * drive and read the same script.
 */
package kd.eafc.collect.formplugin.rs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user registers two volumes through the wizard: base info, inspection, archive numbers, register, a step back, done. */
public class RecordSaveProcessFormPluginTest {

    /** The wizard script's fonds number and aggregation level (1 by volume, 2 by file). */
    public static Map<String, Object> values(String fonds, String level) {
        // The map holds exactly the keys qz and level; the failure test passes an empty fonds
        // string through it.
        Map<String, Object> values = new HashMap<>();
        values.put("qz", fonds);
        values.put("level", level);
        return values;
    }

    /** The statuses of the wizard's steps the line shows, in order. */
    static String steps(JSONObject line) {
        StringBuilder statuses = new StringBuilder();
        // Takes the first array of setWizardStepsOptions and joins each step's status with commas,
        // skipping the separator before the first one. For example, five steps with only the first
        // finished give finish,process,process,process,process.
        for (Object step : line.getJSONObject("controls").getJSONObject("eafc_wizardap").getJSONArray("setWizardStepsOptions").getJSONArray(0)) {
            statuses.append(statuses.length() == 0 ? "" : ",").append(((JSONObject) step).getString("status"));
        }
        return statuses.toString();
    }

    /**
     * Returns null when the line has no such page, so a following getJSONObject call throws
     * NullPointerException.
     */
    static JSONObject page(JSONObject line, String pageId) {
        return line.getJSONObject("pages").getJSONObject(pageId);
    }

    @Test
    void registersVolumesStepByStep() throws Exception {
        List<JSONObject> lines = Scripts.run("arc-wizard", RecordSaveProcessFormPluginTest.values("QZ01", "1"));

        // base info from the two volumes' three files
        JSONObject base = page(lines.get(1), "page5").getJSONObject("values");
        assertEquals(3, base.getIntValue("eafc_count"));
        assertEquals("1", base.getString("eafc_dimension"));
        assertEquals(3, page(lines.get(1), "page5").getJSONObject("entries").getJSONArray("eafc_file").size());
        assertEquals(1, lines.get(4).getJSONArray("rows").getJSONObject(0).getIntValue("eafc_step"));
        assertEquals("finish,process,process,process,process", steps(lines.get(3)));

        // inspection log shown in the grid
        assertEquals("3个文件通过，0个未通过", lines.get(5).getJSONObject("values").getString("eafc_result"));
        assertEquals(3, lines.get(6).getJSONArray("rows").size());

        // archive numbers per volume
        JSONArray numbered = lines.get(8).getJSONObject("entries").getJSONArray("eafc_check_entity");
        // The third numbered file ends in 0002 then 0001, one segment longer than the volume
        // numbers checked below, which end at 0001 after the same prefix.
        assertEquals("QZ01-KJ·KJ01·PZ·2026·D10-0002-0001", numbered.getJSONObject(2).getString("eafc_current_file_no"));
        JSONArray volumes = lines.get(12).getJSONArray("rows");
        assertEquals("QZ01-KJ·KJ01·PZ·2026·D10-0001", volumes.getJSONObject(0).getString("eafc_archivenum"));
        assertEquals("8", volumes.getJSONObject(1).getString("eafc_volume_stauts"));

        // register printed and previewed, success page, record finished
        JSONObject record = lines.get(13).getJSONArray("rows").getJSONObject(0);
        String url = page(lines.get(10), "page5").getJSONObject("values").getString("eafc_recordtab_url");
        // The URL must start with the fixed path and end with the record's billno plus .pdf; the
        // middle of the path is left unchecked.
        assertTrue(url.startsWith("/t1/a1/eafc/record/") && url.endsWith(record.getString("billno") + ".pdf"));
        // The preview frame's src only has to end with that URL, so any host or prefix before it
        // is accepted.
        assertTrue(page(lines.get(10), "page8").getJSONObject("controls").getJSONObject("eafc_iframeap").getString("src").endsWith(url));
        assertEquals(true, lines.get(11).getJSONObject("visible").getBoolean("eafc_done"));
        assertEquals("finish,finish,finish,finish,finish", steps(lines.get(11)));
        // back to the register step
        assertEquals("finish,finish,finish,process,process", steps(lines.get(14)));
        assertEquals("2", record.getString("eafc_status"));
        assertEquals(4, record.getIntValue("eafc_step"));
        assertEquals(true, lines.get(15).getBooleanValue("closed"));
        JSONArray files = lines.get(16).getJSONArray("rows");
        assertEquals("5", files.getJSONObject(0).getString("eafc_data_stauts"));
        assertEquals("QZ01-KJ·KJ01·PZ·2026·D10-0001-0002", files.getJSONObject(1).getString("eafc_archivenum"));
    }
}
