package kd.eafc.collect.servicehelper;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A caller checks through the host dispatcher that the module's file service answers. */
class ServiceFactoryTest {

    @Test
    void echoesTheCallerWithAFreshId() throws Exception {
        List<JSONObject> lines = Scripts.run("recv-echo", Collections.<String, Object>emptyMap());
        String first = lines.get(0).getString("result");
        assertTrue(first.startsWith("erp-01: service is Connectting,UUID:"), first);
        assertNotEquals(first, lines.get(1).getString("result"));
        // a name the factory does not map
        assertTrue(lines.get(2).getString("error").contains("[NoSuchService]对应的服务实现未找到"), lines.get(2).toJSONString());
    }
}
