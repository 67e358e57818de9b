/*
 * Tests ProjectListPlugin by calling it directly rather than through a script step, because the
 * list itself is refused by the licence check. host() loads the integ-project script, fills in a
 * free port and last month's period, runs the script on a Host, and returns that Host still open.
 * listBehindTheGate then builds a list view whose selected row is fixed and replays the plug-in's
 * after-operation handling and confirm callback on it. Each test keeps the Host in
 * try-with-resources, so the source system is up only while the test's plug-in calls and database
 * checks run.
 */
package kd.eafc.collect.formplugin.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import stubs.Host;
import stubs.Scripts;
import stubs.host.Work;

/** The project list is refused; behind the gate a project runs now against the source system and is reverse-archived. */
class ProjectListPluginTest {

    /** Runs integ-project (auto-run of P2 and its analysis) and keeps its source system up for the plug-in's calls. */
    static Host host(List<JSONObject> lines) throws Exception {
        String text;
        try (InputStream in = ProjectListPluginTest.class.getClassLoader().getResourceAsStream("scripts/integ-project.json")) {
            text = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        // The period is the month before the current one, so a run in January uses December of the
        // previous year; the free port keeps each run on an unused local port.
        text = text.replace("${port}", String.valueOf(Scripts.freePort())).replace("${period}", YearMonth.now().minusMonths(1).toString());
        // The Host's console output goes to a discarded in-memory stream; the tests read results
        // only from the returned step lines.
        Host host = new Host(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        // OrderedField keeps the script's keys in their written order when fastjson parses it.
        lines.addAll(host.run(JSON.parseObject(text, Feature.OrderedField)));
        // The Host is returned open, and the caller must close it.
        return host;
    }

    /**
     * Reads only the first notification; if the snapshot has none, getJSONArray gives null and the
     * call fails.
     */
    static String notice(JSONObject shown) {
        return shown.getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    /** What the list shows after the operation (and the Yes to its confirm box). */
    static JSONObject listBehindTheGate(String opKey, long projectId) throws Exception {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("eafc_im_project");
        // The refused list shows no rows to click, so the row the user picked is given directly.
        ListView view = new ListView(param) {
            @Override
            public ListSelectedRow getCurrentSelectedRowInfo() {
                return new ListSelectedRow(projectId);
            }
        };
        // The plug-in gets the anonymous view, so every selected-row lookup it makes answers with
        // projectId.
        ProjectListPlugin plugin = new ProjectListPlugin();
        plugin.setView(view);
        OperationResult result = new OperationResult();
        // Lists only projectId as a successful primary key, so the plug-in acts on that project
        // alone.
        result.getSuccessPkIds().add(projectId);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, opKey, result));
        // Taken before any confirm is answered, so a confirm text stays in the result even after
        // later snapshots are merged in.
        JSONObject shown = view.snapshot();
        if (shown.containsKey("confirms")) {
            // Answers Yes under the callback id used for the reverse-archive confirm, as a user
            // clicking Yes would.
            plugin.confirmCallBack(new MessageBoxClosedEvent(view, "EAFC_EXE_DELETE_CONFIRM_BACK", MessageBoxResult.Yes));
            Work.awaitIdle(60000);
            // putAll replaces keys that both snapshots share, such as notifications, with the
            // later values and keeps keys only the first one has, such as confirms.
            shown.putAll(view.snapshot());
        }
        // Also covers the case with no confirm, where any background work is started by
        // afterDoOperation itself.
        Work.awaitIdle(60000);
        return shown;
    }

    @Test
    void executesAnAuditedProjectNow() throws Exception {
        List<JSONObject> lines = new ArrayList<>();
        try (Host host = host(lines)) {
            // Step 1 of the script opens the list and shows the licence refusal, which is why the
            // rest of the test calls the plug-in directly.
            assertEquals("应用[eafc_collect]未获得许可，请联系管理员购买。", lines.get(0).getJSONArray("notifications").getJSONObject(0).getString("text"));
            // Project 33 is refused because it is not audited, while project 31 below is accepted.
            assertEquals("未审核的数据不能立即执行。", notice(listBehindTheGate("execute", 33L)));
            assertEquals("操作成功,请在方案执行日志页面查看进度", notice(listBehindTheGate("execute", 31L)));

            // The log of P1's run gives the batch number that ties the run to its uploaded XML
            // records.
            DynamicObject log = QueryServiceHelper.queryOne("eafc_im_project_exec_log", "eafc_exec_status,eafc_total_count,eafc_sucess_count,eafc_batch_num",
                    new QFilter[]{new QFilter("eafc_project.number", "=", "P1")});
            assertEquals("0", log.getString("eafc_exec_status"));
            assertEquals(3, log.getInt("eafc_sucess_count"));
            // The run's batch holds two XML uploads, although the log counts three successes.
            assertEquals(2, QueryServiceHelper.query("eafc_upload_xml", "id",
                    new QFilter[]{new QFilter("eafc_batch_num", "=", log.getString("eafc_batch_num"))}).size());

            // P4: a file missing from the shared folder is not stored as an empty attachment and fails its
            // content's run, and a content whose source system refuses the count and list requests ends as
            // failed, not in progress.
            assertEquals("操作成功,请在方案执行日志页面查看进度", notice(listBehindTheGate("execute", 4031L)));
            assertEquals(0, QueryServiceHelper.query("eafc_upload_attachment", "id",
                    new QFilter[]{new QFilter("eafc_filename", "=", "N1.pdf")}).size());
            DynamicObject nfsLog = QueryServiceHelper.queryOne("eafc_im_project_exec_log", "eafc_exec_status,eafc_sucess_count,eafc_fail_count",
                    new QFilter[]{new QFilter("eafc_content.number", "=", "nfsdoc")});
            // Status and counts belong to the nfsdoc content's own log row, which is separate from
            // P1's log.
            assertEquals("1", nfsLog.getString("eafc_exec_status"));
            assertEquals(1, nfsLog.getInt("eafc_fail_count"));
            assertEquals(0, nfsLog.getInt("eafc_sucess_count"));
            assertEquals("1", QueryServiceHelper.queryOne("eafc_im_project_exec_log", "eafc_exec_status",
                    new QFilter[]{new QFilter("eafc_content.number", "=", "voucher2")}).getString("eafc_exec_status"));
        }
    }

    @Test
    void reverseArchivesTheLastAnalysedRun() throws Exception {
        List<JSONObject> lines = new ArrayList<>();
        try (Host host = host(lines)) {
            // Step 9 of the script lists three rows, the same count as the vouchers marked deleted
            // at the end of this test.
            assertEquals(3, lines.get(8).getJSONArray("rows").size());
            // Project 31 has nothing to reverse-archive, so no confirm is shown and its notice is
            // the failure text.
            assertEquals("执行反归档失败:没有反归档的数据", notice(listBehindTheGate("exedelete", 31L)));
            JSONObject shown = listBehindTheGate("exedelete", 32L);
            // Project 32 raises a confirm first; its text and the success notice that follows the
            // Yes both come from the merged snapshot.
            assertTrue(shown.getString("confirms").contains("执行反归档后"));
            assertEquals("操作成功,请在在线接收日志中查看记录", notice(shown));
            // The vouchers of the run are marked deleted.
            assertEquals(3, QueryServiceHelper.query("eafc_voucher", "id", new QFilter[]{new QFilter("eafc_data_stauts", "=", "9")}).size());
        }
    }
}
