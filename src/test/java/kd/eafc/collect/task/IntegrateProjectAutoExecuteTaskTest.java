package kd.eafc.collect.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/**
 * The task runs the enabled cycle projects it is given against the source system (count, pages of the list,
 * files by URL and by the download interface, XML from the template); the analysis task then receives the finished
 * batch and the statuses are pushed back.
 */
class IntegrateProjectAutoExecuteTaskTest {

    @Test
    void runsEnabledCycleProjectsAndTheAnalysisArchivesTheirBatch() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("port", Scripts.freePort());
        String period = YearMonth.now().minusMonths(1).toString();
        values.put("period", period);
        List<JSONObject> lines = Scripts.run("integ-project", values);

        assertEquals("方案编码number为空", lines.get(1).getString("error"));
        // P1 runs by period only and P3 is disabled: one log, for P2 and last month.
        JSONArray logs = lines.get(3).getJSONArray("rows");
        assertEquals(1, logs.size());
        assertEquals("P2", logs.getJSONObject(0).getString("eafc_project.number"));
        assertEquals(period, logs.getJSONObject(0).getString("eafc_period"));
        assertEquals("100%", logs.getJSONObject(0).getString("eafc_exec_progress"));
        assertEquals(3, logs.getJSONObject(0).getIntValue("eafc_total_count"));
        JSONArray subLogs = lines.get(4).getJSONArray("rows");
        assertEquals("凭证_" + period + "_2.xml", subLogs.getJSONObject(2).getString("eafc_file_name"));
        assertEquals("[{\"eafc_filename\":\"V1.pdf\",\"eafc_filesize\":16},{\"eafc_filename\":\"V2.pdf\",\"eafc_filesize\":16}]",
                lines.get(5).getString("rows"));
        assertEquals(2, lines.get(6).getJSONArray("rows").size());

        JSONArray vouchers = lines.get(8).getJSONArray("rows");
        assertEquals(3, vouchers.size());
        assertEquals("张三", vouchers.getJSONObject(0).getString("eafc_accounter"));
        assertEquals("V2.pdf", vouchers.getJSONObject(1).getString("eafc_entryfile.eafc_filename"));
        assertEquals("2", lines.get(9).getJSONArray("rows").getJSONObject(0).getString("eafc_exec_status"));
        JSONObject push = lines.get(10).getJSONArray("rows").getJSONObject(0);
        assertEquals(0, push.getIntValue("eafc_request_status"));
        assertEquals(3, JSONObject.parseObject(push.getString("eafc_request_param_tag")).getJSONArray("request").size());
    }
}
