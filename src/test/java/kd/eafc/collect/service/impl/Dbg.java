package kd.eafc.collect.service.impl;
import java.util.*;
import org.junit.jupiter.api.Test;
import com.alibaba.fastjson.JSONObject;
import stubs.Scripts;
class Dbg {
    @Test
    void run() throws Exception {
        Map<String, Object> v = new HashMap<>();
        for (String kv : System.getProperty("dbg.values", "").split(",")) {
            if (kv.contains("=")) v.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        for (JSONObject l : Scripts.run(System.getProperty("dbg.script"), v)) System.out.println("LINE " + l);
    }
}
