package kd.eafc.collect.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** F13: assigning auto-volume schemes to other orgs refuses the schemes that miss a required field. */
class AutoVolumeSchemeControlPluginTest {

    @Test
    void refusesIncompleteSchemes() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-scheme", Collections.<String, Object>emptyMap());
        Long saved = lines.get(20).getJSONArray("rows").getJSONObject(1).getLong("id");

        // the host's assign service asks the control plug-in before it assigns
        Map<Long, Map<Long, String>> refused = new AutoVolumeSchemeControlPlugin()
                .assignCheckWithDetail(Arrays.asList(801L, saved), Arrays.asList(100L, 200L));
        // scheme 801 has no creating org
        assertEquals("存在必填字段未填 不可分配", refused.get(801L).get(200L));
        assertFalse(refused.containsKey(saved));
    }
}
