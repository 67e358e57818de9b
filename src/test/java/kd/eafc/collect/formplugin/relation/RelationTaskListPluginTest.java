/*
 * Runs the rel-browse script with no extra values and checks the JSON lines it returns. The second
 * line shows a log list whose page holds two rows. The third line opens the scheme form in view
 * status, and the fourth opens the task form itself.
 */
package kd.eafc.collect.formplugin.relation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user browses relation tasks, opens a task's logs and from a log the scheme it ran. */
class RelationTaskListPluginTest {

    @Test
    void aTaskNumberOpensItsLogsAndALogOpensItsScheme() throws Exception {
        // The script gets an empty, typed map, so it receives no values beyond its own.
        List<JSONObject> lines = Scripts.run("rel-browse", Collections.<String, Object>emptyMap());

        JSONObject logList = lines.get(1).getJSONArray("shown").getJSONObject(0);
        assertEquals("fpy_relation_log", logList.getString("billFormId"));
        // The rows are found through the page id that the shown entry names, not through a fixed
        // page key, so the lookup follows whichever page the script opened.
        JSONArray logs = lines.get(1).getJSONObject("pages").getJSONObject(logList.getString("pageId"))
                .getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows");
        assertEquals(2, logs.size());
        assertEquals(703L, logs.getJSONObject(1).getLongValue("id"));

        JSONObject scheme = lines.get(2).getJSONArray("shown").getJSONObject(0);
        assertEquals("fpy_match_relation_conf", scheme.getString("formId"));
        assertEquals(402L, scheme.getLongValue("pkId"));
        assertEquals("VIEW", scheme.getString("status"));

        // any other link of a task opens the task itself
        JSONObject task = lines.get(3).getJSONArray("shown").getJSONObject(0);
        assertEquals("fpy_relation_task", task.getString("formId"));
        assertEquals(601L, task.getLongValue("pkId"));
    }
}
