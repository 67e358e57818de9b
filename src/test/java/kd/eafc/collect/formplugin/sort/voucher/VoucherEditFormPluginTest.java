package kd.eafc.collect.formplugin.sort.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileServiceFactory;
import stubs.Scripts;

/** A user adds, edits and deletes a single voucher file by hand from the pre-archive list, and attaches files to it. */
public class VoucherEditFormPluginTest {

    @Test
    void addsEditsAndDeletesAManualFile() throws Exception {
        List<JSONObject> lines = Scripts.run("pre-file", Collections.<String, Object>emptyMap());
        JSONObject added = lines.get(1).getJSONObject("pages").getJSONObject("page5").getJSONObject("values");
        assertEquals("手工", added.getString("eafc_source_system"));
        assertEquals("张三", added.getString("eafc_duty_user"));
        assertEquals("移除原因不能为空", notice(lines, 7));
        assertEquals("当前组织和账簿类型下存在相同的文件编码", notice(lines, 9));
        assertEquals(true, lines.get(10).getJSONObject("operation").getBooleanValue("success"));
        assertEquals(502L, lines.get(11).getJSONArray("shown").getJSONObject(0).getLongValue("pkId"));
        // the local amounts the rate gives stay after the save and its self-inspection
        JSONArray entries = lines.get(15).getJSONArray("rows");
        assertEquals(250.0, entries.getJSONObject(0).getDoubleValue("eafc_entryentity.eafc_debit_loc"));
        assertEquals(100.0, entries.getJSONObject(1).getDoubleValue("eafc_entryentity.eafc_credit_loc"));
        assertEquals("只能删除来源系统手工的文件", notice(lines, 17));
        assertEquals("[502]", lines.get(18).getJSONObject("operation").getString("successPkIds"));

        JSONArray rows = lines.get(19).getJSONArray("rows");
        assertEquals(3, rows.size());
        assertEquals("V-010", rows.getJSONObject(2).getString("eafc_file_code"));
        assertEquals("手工", rows.getJSONObject(2).getString("eafc_source_system"));
        // the manual add and the edit are both logged
        assertEquals(2, lines.get(20).getJSONArray("rows").size());

        // two local files uploaded into the attachment panel are stored and saved as the voucher's file rows
        assertFiles(lines.get(23).getJSONArray("rows"));
        assertEquals("[{\"eafc_entryfile.eafc_filename\":\"bill.xml\"}]", lines.get(25).getString("rows"));
        // clearing the rate on the open voucher leaves the form working
        assertNull(lines.get(26).getString("error"));
    }

    public static void assertFiles(JSONArray files) {
        assertEquals(2, files.size());
        assertEquals("voucher.xml", files.getJSONObject(0).getString("eafc_entryfile.eafc_filename"));
        assertEquals("2", files.getJSONObject(1).getString("eafc_entryfile.eafc_filetype"));
        for (int i = 0; i < 2; i++) {
            assertTrue(FileServiceFactory.getAttachmentFileService().exists(files.getJSONObject(i).getString("eafc_entryfile.eafc_fileurl")));
        }
    }

    static String notice(List<JSONObject> lines, int step) {
        JSONArray notifications = lines.get(step - 1).getJSONArray("notifications");
        return notifications == null ? null : notifications.getJSONObject(0).getString("text");
    }
}
