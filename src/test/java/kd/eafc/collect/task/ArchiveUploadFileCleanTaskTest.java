/*
 * Formats two timestamps, twenty and five days before now, into the integ-clean script, then
 * expects both row listings read after the clean to hold only the recent file.
 */
package kd.eafc.collect.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** The clean task deletes upload records older than the configured number of days (10 here, default 30). */
class ArchiveUploadFileCleanTaskTest {

    @Test
    void deletesOnlyRecordsOlderThanTheConfiguredDays() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // One day in milliseconds, as a long so the offsets below are worked out in long
        // arithmetic.
        long day = 24L * 3600 * 1000;
        Map<String, Object> values = new HashMap<>();
        // Twenty days back is past the 10-day limit and five days back is inside it, so only the
        // recent record should survive.
        values.put("old", f.format(new Date(System.currentTimeMillis() - 20 * day)));
        values.put("recent", f.format(new Date(System.currentTimeMillis() - 5 * day)));
        List<JSONObject> lines = Scripts.run("integ-clean", values);

        assertEquals("[{\"eafc_filename\":\"new.pdf\"}]", lines.get(1).getString("rows"));
        assertEquals("[{\"eafc_filename\":\"new.xml\"}]", lines.get(2).getString("rows"));
    }
}
