package kd.eafc.collect.formplugin.sort;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

class VoucherDealFormPluginTest {

    @Test
    void checksVolumes() throws Exception {
        List<JSONObject> lines = Scripts.run("insp-volume-check", new HashMap<String, Object>());
        for (JSONObject l : lines) { String s = l.toJSONString(); System.out.println("LINE " + s.substring(0, Math.min(2500, s.length()))); }
    }
}
