/*
 * Runs the dash-task script with three timestamps and checks the home task card's rows, then what
 * opening them shows. The timestamps are now, the first of this month and three days before that
 * first. The first output line holds the card's entry grid. The next two hold the forms opened for
 * a receive log and for a collect task. The fourth holds the notification for a task that has no
 * batch number.
 */
package kd.eafc.collect.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** The home card lists this month's pending receive logs and collect tasks and opens each one. */
class ArchiveCollectTaskFormPluginTest {

    @Test
    void listsThisMonthsTasksAndOpensThem() throws Exception {
        LocalDate today = LocalDate.now();
        Map<String, Object> dates = new HashMap<>();
        dates.put("now", today + " 10:00:00");
        dates.put("earlier", today.withDayOfMonth(1) + " 08:00:00");
        // Three days before the first of a month always falls in the previous month, e.g.
        // 2026-03-01 minus 3 gives 2026-02-26, so this row must be left off the card.
        dates.put("lastMonth", today.withDayOfMonth(1).minusDays(3) + " 10:00:00");
        List<JSONObject> lines = Scripts.run("dash-task", dates);

        // status 1/3 logs of this month first (newest first), then info rows with task status 2
        JSONArray rows = lines.get(0).getJSONObject("entries").getJSONArray("eafc_entryentity");
        // There are four rows in all, and the first three are checked by position, so the ordering
        // rule above is part of what is tested.
        assertEquals(4, rows.size());
        assertEquals("L1", rows.getJSONObject(0).getString("eafc_batch_no"));
        // A log row's business type carries a piece count in brackets, while the info row C1
        // carries the bare type.
        assertEquals("凭证[2件]", rows.getJSONObject(0).getString("eafc_business_type"));
        assertEquals("L2", rows.getJSONObject(1).getString("eafc_batch_no"));
        assertEquals("C1", rows.getJSONObject(2).getString("eafc_batch_no"));
        assertEquals("凭证", rows.getJSONObject(2).getString("eafc_business_type"));
        assertEquals("手工", rows.getJSONObject(2).getString("eafc_source_system"));

        JSONObject log = lines.get(1).getJSONArray("shown").getJSONObject(0);
        assertEquals("eafc_archive_detail_log", log.getString("billFormId"));
        // The log form receives the row's id as rowId, while the collect form receives the info's
        // primary key as collectInfoPk.
        assertEquals(702, log.getJSONObject("params").getIntValue("rowId"));
        JSONObject collect = lines.get(2).getJSONArray("shown").getJSONObject(0);
        assertEquals("eafc_archive_collect", collect.getString("formId"));
        assertEquals(801, collect.getJSONObject("params").getIntValue("collectInfoPk"));
        // a task without batch number cannot be opened
        assertEquals("批次号为空，无法跳转", lines.get(3).getJSONArray("notifications").getJSONObject(0).getString("text"));
    }
}
