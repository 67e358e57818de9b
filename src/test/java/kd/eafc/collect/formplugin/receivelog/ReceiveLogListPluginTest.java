/*
 * Exercises the receive-log list through recorded script sessions that return one JSON object per
 * step, read by zero-based index. The browse session for detail lines, the description page and a
 * period search runs inside its own test. One re-run session runs once before all tests and feeds
 * both the re-run and stop checks and the metadata download checks, so those two tests depend on
 * its step order. The download test reopens the produced archive through the attachment file
 * service and lists its entries.
 */
package kd.eafc.collect.formplugin.receivelog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileServiceFactory;
import stubs.Scripts;

/** A user browses receive logs, re-runs or stops a batch and downloads its metadata. */
class ReceiveLogListPluginTest {

    /**
     * Lines of the recv-rerun session, filled once by receiveAndManageBatches and only read
     * afterwards by the two tests that share it.
     */
    static List<JSONObject> rerun;

    /**
     * Steps count from one, so step 5 reads list index 4. The message taken is the last one of
     * that kind, and null comes back when the step recorded no such array.
     */
    static String text(List<JSONObject> lines, int step, String kind) {
        JSONArray items = lines.get(step - 1).getJSONArray(kind);
        return items == null ? null : items.getJSONObject(items.size() - 1).getString("text");
    }

    /**
     * Runs once for the class. The script values carry the voucher XML resource and a small PDF
     * body, both Base64-encoded, under the keys voucher and pdf1.
     */
    @BeforeAll
    static void receiveAndManageBatches() throws Exception {
        Map<String, Object> values = new HashMap<>();
        // The try block closes the resource stream once its bytes have been read.
        try (InputStream in = ReceiveLogListPluginTest.class.getResourceAsStream("/recv/voucher.xml")) {
            values.put("voucher", Base64.getEncoder().encodeToString(IOUtils.toByteArray(in)));
        }
        values.put("pdf1", Base64.getEncoder().encodeToString("%PDF-1.4 one".getBytes("UTF-8")));
        rerun = Scripts.run("recv-rerun", values);
    }

    @Test
    void opensDetailLinesAndTheirDescription() throws Exception {
        List<JSONObject> lines = Scripts.run("recv-log", Collections.<String, Object>emptyMap());
        // The second step opens page2, whose billlistap grid holds the detail lines of the clicked
        // batch.
        JSONObject detail = lines.get(1).getJSONObject("pages").getJSONObject("page2").getJSONObject("controls").getJSONObject("billlistap");
        JSONArray rows = detail.getJSONArray("rows");
        // only batch B100, vouchers before bills
        assertEquals(3, rows.size());
        assertEquals("V-2", rows.getJSONObject(0).getString("eafc_uniqueid"));
        assertEquals("B-1", rows.getJSONObject(2).getString("eafc_uniqueid"));
        JSONObject desc = lines.get(2).getJSONObject("pages").getJSONObject("page3");
        assertEquals("下载地址/路径/文件名获取文件数据失败，主文件V002.pdf缺失;", desc.getJSONObject("values").getString("fpy_desc"));
        // another column's link opens nothing
        assertEquals(null, lines.get(3).get("shown"));
        // a period search finds the batches of that month
        JSONArray found = lines.get(4).getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows");
        assertEquals(1, found.size());
        assertEquals("B200", found.getJSONObject(0).getString("eafc_batch_num"));
        assertEquals("2024年02月", found.getJSONObject(0).getString("eafc_period"));
    }

    @Test
    void rerunsAStuckBatchAndStopsARunningOne() {
        // each row shows the links its status allows: a stuck batch re-runs, a finished one is only downloaded
        JSONArray logs = rerun.get(2).getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows");
        // The operation column is stored as a serialized JSON array, so the comparison is against
        // its exact text, link order included.
        assertEquals("[\"rerun\",\"download\"]", logs.getJSONObject(0).getString("eafc_listoperationcolumnap"));
        assertEquals("[\"rerun\"]", logs.getJSONObject(1).getString("eafc_listoperationcolumnap"));
        assertEquals("[\"download\"]", logs.getJSONObject(2).getString("eafc_listoperationcolumnap"));
        // Step 4 asks for confirmation under the callback id rerun_callback; the notification of
        // step 5 follows the confirmed re-run.
        assertEquals("rerun_callback", rerun.get(3).getJSONArray("confirms").getJSONObject(0).getString("callBackId"));
        assertEquals("重新执行中", text(rerun, 5, "notifications"));
        JSONArray vouchers = rerun.get(5).getJSONArray("rows");
        assertEquals(2, vouchers.size());
        JSONObject log = rerun.get(6).getJSONArray("rows").getJSONObject(0);
        assertEquals("100%", log.getString("eafc_progress"));
        // V-1002's file was never uploaded
        assertEquals("凭证[1件]", log.getString("eafc_desc"));
        // a finished batch cannot be stopped
        assertEquals("请选择接收状态为【待接收】,【接收中】或【接收检测中】的数据", text(rerun, 8, "notifications"));
        assertEquals("停止成功", text(rerun, 10, "notifications"));
        // After the successful stop the first log row holds status 11.
        assertEquals("11", rerun.get(10).getJSONArray("rows").getJSONObject(0).getString("eafc_status"));
    }

    @Test
    void zipsTheBatchMetadata() throws Exception {
        assertEquals("下载任务创建成功，用户可进入档案管理-下载管理下可查看", text(rerun, 12, "notifications"));
        JSONArray tasks = rerun.get(13).getJSONArray("rows");
        // The first task reaches status 2 and carries a download URL, while the second ends with
        // an error message instead.
        assertEquals("2", tasks.getJSONObject(0).getString("eafc_taskstatus"));
        // batch B301 has no metadata
        assertEquals("没有可下载的元数据", tasks.getJSONObject(1).getString("eafc_errmsg"));
        List<String> names = new ArrayList<>();
        // The archive is read back by the task's URL and only entry names are collected; it must
        // contain exactly one entry, voucher.xml.
        try (ZipInputStream zip = new ZipInputStream(FileServiceFactory.getAttachmentFileService()
                .getInputStream(tasks.getJSONObject(0).getString("eafc_downloadurl")))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        assertEquals(Collections.singletonList("voucher.xml"), names);
    }
}
