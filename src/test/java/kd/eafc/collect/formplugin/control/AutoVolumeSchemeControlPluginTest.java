package kd.eafc.collect.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** Assigning auto-volume schemes to other orgs refuses the schemes that miss a required field. */
class AutoVolumeSchemeControlPluginTest {

    @Test
    void refusesIncompleteSchemes() throws Exception {
        // on the scheme list a user assigns a complete scheme and one without book type to two orgs
        List<JSONObject> lines = Scripts.run("vol-scheme-assign", Collections.<String, Object>emptyMap());

        JSONObject shown = lines.get(1).getJSONArray("notifications").getJSONObject(0);
        assertEquals(Arrays.asList("4732 -> 4712: 存在必填字段未填 不可分配", "4732 -> 4713: 存在必填字段未填 不可分配"),
                shown.getJSONArray("errors"));
        JSONArray assigned = lines.get(2).getJSONArray("rows");
        assertEquals(2, assigned.size());
        for (int i = 0; i < assigned.size(); i++) {
            assertEquals(4731L, assigned.getJSONObject(i).getLongValue("dataid"));
            assertEquals(4712L + i, assigned.getJSONObject(i).getLongValue("org"));
        }
    }
}
