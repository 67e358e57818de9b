package kd.eafc.collect.openapi.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A source system asks whether its vouchers and bills of a period are formally archived. */
class ArchiveRecordApiControllerTest {

    @Test
    void answersArchiveStatusPerRequestItem() throws Exception {
        List<JSONObject> lines = Scripts.run("recv-status", Collections.<String, Object>emptyMap());
        JSONArray data = lines.get(0).getJSONObject("result").getJSONArray("data");
        assertEquals(6, data.size());
        // the period holds an archived voucher
        assertEquals("1", data.getJSONObject(0).getString("status"));
        // voucher V-2 is received but not archived
        assertEquals("0", data.getJSONObject(1).getString("status"));
        // one of the ids is unknown
        assertEquals("存在错误的单据唯一标识,请检查billIds", data.getJSONObject(2).getString("message"));
        // bills of the period are not archived; none in the next period
        assertEquals("0", data.getJSONObject(3).getString("status"));
        assertEquals("", data.getJSONObject(4).getString("status"));
        // an empty period
        assertEquals("必填参数缺失", data.getJSONObject(5).getString("message"));
        assertEquals("r6", data.getJSONObject(5).getString("recordId"));
    }
}
