package kd.eafc.collect.formplugin.openservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A source system reverse-archives received vouchers, by bill ids and by period. */
class ArchiveDeleteOpenServiceTest {

    @Test
    void reverseArchivesAllButArchivedRecords() throws Exception {
        List<JSONObject> lines = Scripts.run("recv-delete", Collections.<String, Object>emptyMap());

        // V-2 is formally archived: the call reports it and deletes the rest
        assertEquals("反归档部分失败。", lines.get(0).getJSONObject("result").getString("message"));
        JSONArray failed = lines.get(1).getJSONObject("result").getJSONArray("data");
        assertEquals(1, failed.size());
        assertEquals("V-2", failed.getJSONObject(0).getString("billid"));
        assertEquals("10108", lines.get(2).getJSONObject("result").getString("errorCode"));
        // neither bill ids nor a period
        assertEquals("10110", lines.get(3).getJSONObject("result").getString("errorCode"));

        JSONArray vouchers = lines.get(4).getJSONArray("rows");
        assertEquals("9", vouchers.getJSONObject(0).getString("eafc_data_stauts"));
        assertEquals("", vouchers.getJSONObject(0).getString("eafc_file_code"));
        assertEquals("5", vouchers.getJSONObject(1).getString("eafc_data_stauts"));
        // V-3 came from OA: deleted by the period call that names OA
        assertEquals("9", vouchers.getJSONObject(2).getString("eafc_data_stauts"));
        // the bill linked to V-1 goes with it, and so does the link
        assertEquals(0, lines.get(5).getJSONArray("rows").size());
        assertEquals("9", lines.get(6).getJSONArray("rows").getJSONObject(0).getString("eafc_data_stauts"));

        assertEquals(2, lines.get(7).getJSONArray("rows").size());
        JSONArray details = lines.get(8).getJSONArray("rows");
        assertEquals(6, details.size());
        assertEquals("数据不存在", details.getJSONObject(5).getString("eafc_desc"));
    }
}
