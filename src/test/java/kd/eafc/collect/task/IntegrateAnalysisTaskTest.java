package kd.eafc.collect.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** The analysis task's rules: a batch waits until every content of its project has finished; a finished batch without records is closed unanalysed. */
class IntegrateAnalysisTaskTest {

    @Test
    void leavesUnfinishedBatchesAndClosesEmptyOnes() throws Exception {
        List<JSONObject> lines = Scripts.run("integ-analysis", Collections.<String, Object>emptyMap());

        assertEquals("[{\"eafc_batch_num\":\"B1\",\"eafc_exec_status\":\"0\"},{\"eafc_batch_num\":\"B2\",\"eafc_exec_status\":\"2\"},"
                + "{\"eafc_batch_num\":\"B2\",\"eafc_exec_status\":\"2\"}]", lines.get(1).getString("rows"));
        assertEquals("[]", lines.get(2).getString("rows"));
    }
}
