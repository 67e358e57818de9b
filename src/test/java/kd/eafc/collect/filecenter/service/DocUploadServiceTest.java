/*
 * Runs the "recv-doc" script against a document-center address on a free local port. It checks
 * that both received files get distinct 32-character document-center ids in step 4, while step 5
 * returns no result.
 */
package kd.eafc.collect.filecenter.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.eafc.collect.filecenter.config.FileCenterConfig;
import stubs.Scripts;

/** The archive notification with the unified access switch on: each received file also goes to the document center. */
class DocUploadServiceTest {

    @Test
    void receivedFilesGetTheirDocumentCenterIds() throws Exception {
        // The same port goes into the script values and into docBaseUrl, so this run's server and
        // the host's client use the same address.
        int port = Scripts.freePort();
        Map<String, Object> values = new HashMap<>();
        values.put("port", port);
        try (InputStream in = DocUploadServiceTest.class.getResourceAsStream("/recv/voucher.xml")) {
            // The voucher XML resource travels Base64-encoded in the values map, and
            // try-with-resources closes the stream.
            values.put("voucher", Base64.getEncoder().encodeToString(IOUtils.toByteArray(in)));
        }
        // These are two short payloads with a PDF header and different text, so the two files
        // differ.
        values.put("pdf1", Base64.getEncoder().encodeToString("%PDF-1.4 one".getBytes("UTF-8")));
        values.put("pdf2", Base64.getEncoder().encodeToString("%PDF-1.4 two".getBytes("UTF-8")));
        // the host reads file_center_url once per process; this run's server is on another port
        FileCenterConfig.docBaseUrl = "http://127.0.0.1:" + port;
        // This must run after docBaseUrl is set.
        List<JSONObject> lines = Scripts.run("recv-doc", values);

        JSONArray files = lines.get(4).getJSONArray("rows");
        assertEquals(2, files.size());
        String fd1 = files.getJSONObject(0).getString("eafc_entryfile.eafc_doc_filefd");
        String fd2 = files.getJSONObject(1).getString("eafc_entryfile.eafc_doc_filefd");
        assertEquals(32, fd1.length());
        assertNotEquals(fd1, fd2);
        // nothing to send
        assertNull(lines.get(5).get("result"));
    }
}
