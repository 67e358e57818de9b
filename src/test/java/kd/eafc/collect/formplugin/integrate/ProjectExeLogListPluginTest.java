/*
 * Checks the log pages in two ways. The first test runs the "exec-logs" script and reads the
 * opened pages through page, which takes the single page each step changed. The second test builds
 * a view and the plugin directly and calls packageData and afterDoOperation by hand, with no
 * script. There, a log's sub-log link is hidden until it has a success count, and the viewsublog
 * operation opens the sub-log list with the log id taken from the first successful primary key.
 */
package kd.eafc.collect.formplugin.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stubs.Scripts;
import stubs.host.FormView;

/** A user inspects project execution logs, their sub-logs and the data-source request logs. */
class ProjectExeLogListPluginTest {

    /** The one other page a step changed (the page it opened). */
    static JSONObject page(JSONObject line) {
        // Takes the first value of the step's pages map, so it only holds when exactly one other
        // page changed.
        return (JSONObject) line.getJSONObject("pages").values().iterator().next();
    }

    @Test
    void logListIsRefusedWhileSubLogsAndRequestLogsShowTheirFullData() throws Exception {
        List<JSONObject> lines = Scripts.run("exec-logs", Collections.<String, Object>emptyMap());

        // The opening snapshot is already closed, so the plain log list never stays open.
        assertTrue(lines.get(0).getBooleanValue("closed"));
        JSONArray subLogs = lines.get(1).getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows");
        assertEquals(2, subLogs.size());
        assertEquals("V-2", subLogs.getJSONObject(0).getString("eafc_billid"));

        JSONObject full = page(lines.get(2));
        assertEquals("查看完整数据", full.getString("title"));
        // Full data is shown indented by four spaces and keeps null fields, e.g. "memo":null.
        assertTrue(full.getJSONObject("values").getString("eafc_full_text").contains("\n    \"memo\":null"));
        // Text that is not JSON is shown unchanged.
        assertEquals("plain text", page(lines.get(4)).getJSONObject("values").getString("eafc_full_text"));
        assertEquals("查看完整请求参数", page(lines.get(6)).getString("title"));
        // Request parameters get the same indented layout as the full data.
        assertEquals("{\n    \"id\":\"V-9\"\n}", page(lines.get(6)).getJSONObject("values").getString("eafc_full_text"));
        assertEquals("查看完整请求结果", page(lines.get(8)).getString("title"));
    }

    @Test
    void behindTheLicenceGateHidesTheSubLogLinkOfEmptyRunsAndOpensTheSubLogs() {
        // The view is opened directly, so this test depends on no script step.
        FormView view = FormView.open("eafc_im_fs", new HashMap<String, Object>());
        ProjectExeLogListPlugin plugin = new ProjectExeLogListPlugin();
        plugin.setView(view);

        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eafc_im_project_exec_log");
        List<OperationColItem> items = Arrays.asList(new OperationColItem("viewsublog", new LocaleString("查看")),
                new OperationColItem("delete", new LocaleString("删除")));
        ListOperationColumnDesc column = new ListOperationColumnDesc("eafc_operation", Arrays.asList("viewsublog", "delete"));
        // A new log without a success count hides the viewsublog item, while delete stays visible.
        plugin.packageData(new PackageDataEvent(column, log, 0, items));
        assertFalse(items.get(0).isVisible());
        assertTrue(items.get(1).isVisible());
        log.set("eafc_sucess_count", 3);
        // Visibility is reset first, so the next assert proves packageData keeps the item shown
        // rather than just carrying over the earlier hidden state.
        items.get(0).setVisible(true);
        plugin.packageData(new PackageDataEvent(column, log, 0, items));
        assertTrue(items.get(0).isVisible());

        OperationResult result = new OperationResult();
        // The first successful primary key, 501, becomes the logId of the sub-log list.
        result.getSuccessPkIds().add(501L);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "viewsublog", result));
        // The opened form is read from the view's own snapshot, since no script collected one.
        JSONObject shown = view.snapshot().getJSONArray("shown").getJSONObject(0);
        assertEquals("eafc_im_proj_exec_sub_log", shown.getString("billFormId"));
        assertEquals(501L, shown.getJSONObject("params").getLongValue("logId"));
    }
}
