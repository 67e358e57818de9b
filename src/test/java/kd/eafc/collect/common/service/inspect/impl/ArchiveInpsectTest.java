/*
 * Re-runs the four-nature inspection of one received batch. The XML package naming vouchers 301,
 * 302 and 303 is uploaded to /eafc/B20261101/pz.xml, then the "insp-batch" script runs and its
 * step results are read by position. Step 2 holds the re-run notice and steps 4 and 5 the batch
 * and log status. Step 6 has one row per voucher with its status and result text, and step 7 the
 * detail rows of the two vouchers that did not pass.
 */
package kd.eafc.collect.common.service.inspect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import stubs.Scripts;

/** The four-nature inspection of a received batch, re-run from the receive log. */
class ArchiveInpsectTest {

    /** The batch's package as the receive stored it: voucher 302 announces two files but only one arrived. */
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><docinfo><header><rearchflag>add</rearchflag><doctype>PZ</doctype></header><data-list>"
            + "<data><billid>gl_voucher_301</billid><file-list><file><name>301.pdf</name></file></file-list></data>"
            + "<data><billid>gl_voucher_302</billid><file-list><file><name>302-a.pdf</name></file><file><name>302-b.pdf</name></file></file-list></data>"
            + "<data><billid>gl_voucher_303</billid><file-list><file><name>303.jpg</name></file></file-list></data>"
            + "</data-list></docinfo>";

    /**
     * This is shared setup: the upload must come before Scripts.run, and an empty mutable map is
     * passed as the script values.
     */
    static List<JSONObject> runBatch() throws Exception {
        // The bytes are UTF-8, matching the encoding named in the XML declaration.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("pz.xml", "/eafc/B20261101/pz.xml",
                new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))));
        return Scripts.run("insp-batch", new HashMap<String, Object>());
    }

    @Test
    void inspectsEachVoucherOfTheBatch() throws Exception {
        List<JSONObject> lines = runBatch();

        assertEquals("重新执行中", lines.get(2).getJSONArray("notifications").getJSONObject(0).getString("text"));
        JSONObject list = lines.get(4).getJSONArray("rows").getJSONObject(0);
        assertEquals("1", list.getString("eafc_inspectlink"));
        assertEquals("2", list.getString("eafc_inspectstatus"));
        assertEquals("1", lines.get(5).getJSONArray("rows").getJSONObject(0).getString("eafc_inspect_status"));

        JSONArray bills = lines.get(6).getJSONArray("rows");
        // 301 passes authenticity, completeness (with the plan's check for a related contract), usability and safety.
        assertEquals("2", bills.getJSONObject(0).getString("eafc_data_stauts"));
        assertEquals("检测通过", bills.getJSONObject(0).getString("eafc_check_result"));
        // 302 misses a file the package announced (completeness); 303 has a too long code (authenticity)
        // and a JPG file (usability).
        assertEquals("11", bills.getJSONObject(1).getString("eafc_data_stauts"));
        assertEquals("严格管控:1项未通过,", bills.getJSONObject(1).getString("eafc_check_result"));
        assertEquals("严格管控:1项未通过,轻度提醒:1项,", bills.getJSONObject(2).getString("eafc_check_result"));

        JSONArray details = lines.get(7).getJSONArray("rows");
        // There are only two detail rows because 301 passed everything and gets none, which leaves
        // 302 at index 0 and 303 at index 1.
        assertEquals(2, details.size());
        // The summary adds up both bills: 302's one strict failure plus 303's one gives 2 strict,
        // and 303's JPG gives the single reminder. The count of 3 is the four files the package
        // lists, less the one of 302's that is missing.
        assertEquals("严格管控:2个未通过,轻度提醒:1个", details.getJSONObject(0).getString("eafc_result"));
        assertEquals("3", details.getJSONObject(0).getString("eafc_file_count"));
        assertEquals(302L, details.getJSONObject(0).getLongValue("eafc_inspect_detail.eafc_base_billid"));
        // Only the fragment is checked: 2 files are announced for 302 and 1 is stored.
        assertTrue(details.getJSONObject(0).getString("eafc_inspect_detail.eafc_complete_detail_tag").contains("应归文件数2,实际入库数:1"));
        assertEquals("", details.getJSONObject(0).getString("eafc_inspect_detail.eafc_real_check"));
        JSONObject d303 = details.getJSONObject(1);
        // 14 is the length of the billid gl_voucher_303.
        assertEquals("在线接收_文件编号长度为14，应小于等于10;", d303.getString("eafc_inspect_detail.eafc_real_check"));
        assertEquals("在线接收_存在不符合的文件格式:JPG;", d303.getString("eafc_inspect_detail.eafc_usable_check"));
        assertEquals("1,0", d303.getString("eafc_inspect_detail.eafc_complete_check"));
    }
}
