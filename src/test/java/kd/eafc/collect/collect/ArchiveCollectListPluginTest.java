package kd.eafc.collect.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** Pending voucher tasks are arranged offline from the task list; a task is reopened from it. */
class ArchiveCollectListPluginTest {

    static String notice(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    @Test
    void arrangesPendingVoucherTasksAndReopens() throws Exception {
        List<JSONObject> lines = Scripts.run("coll-list", Collections.<String, Object>emptyMap());

        assertEquals("请选择【待提交】的数据进行整理", notice(lines, 2));
        assertEquals("目前只支持凭证进行整理", notice(lines, 3));
        assertEquals("离线采集成功", notice(lines, 4));

        // Only the pending voucher task is arranged: its two albums give three vouchers in their volumes.
        List<JSONObject> tasks = lines.get(4).getJSONArray("rows").toJavaList(JSONObject.class);
        assertEquals("3", tasks.get(0).getString("eafc_task_status"));
        assertEquals("1", tasks.get(1).getString("eafc_task_status"));
        List<JSONObject> vouchers = lines.get(5).getJSONArray("rows").toJavaList(JSONObject.class);
        assertEquals(3, vouchers.size());
        assertEquals(32L, vouchers.get(2).getLongValue("eafc_volume_relationid"));

        // A task still being recognised stays closed; another opens in the collect workbench.
        assertEquals("请在采集完成之后打开任务", notice(lines, 7));
        JSONObject shown = lines.get(7).getJSONArray("shown").getJSONObject(0);
        assertEquals("eafc_archive_collect", shown.getString("formId"));
        assertEquals(900L, shown.getJSONObject("params").getLongValue("collectInfoPk"));
    }
}
