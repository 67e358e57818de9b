/*
 * Splits a resource file into two halves and sends them through the recv-chunk script, along with
 * the whole file's MD5 and each chunk's MD5. It then checks that the merge rebuilds the file byte
 * for byte. The output lines run from opening the upload (which returns an uploadId), through the
 * chunk uploads with one wrong MD5 refused, to the merged row. The merged row's stored file is
 * read back through the attachment file service. Last comes a second merge that finds no chunks
 * left.
 */
package kd.eafc.collect.openapi.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileServiceFactory;
import stubs.Scripts;

/** A source system uploads a large metadata file in chunks and has them merged. */
class ArchiveOpenApiControllerTest {

    @Test
    void mergesCheckedChunksIntoOneFile() throws Exception {
        byte[] file;
        try (InputStream in = ArchiveOpenApiControllerTest.class.getResourceAsStream("/recv/voucher.xml")) {
            file = IOUtils.toByteArray(in);
        }
        // Integer division puts any odd byte into the second chunk: a 1001-byte file gives chunks
        // of 500 and 501 bytes, and size is sent as 500.
        int half = file.length / 2;
        byte[] c1 = Arrays.copyOfRange(file, 0, half);
        byte[] c2 = Arrays.copyOfRange(file, half, file.length);
        Map<String, Object> values = new HashMap<>();
        // The merged result is checked against this whole-file MD5, while md51 and md52 let each
        // chunk be checked on its own.
        values.put("fileMd5", DigestUtils.md5Hex(file));
        values.put("size", half);
        // Chunk bytes are handed to the script as Base64 strings.
        values.put("c1", Base64.getEncoder().encodeToString(c1));
        values.put("c2", Base64.getEncoder().encodeToString(c2));
        values.put("md51", DigestUtils.md5Hex(c1));
        values.put("md52", DigestUtils.md5Hex(c2));
        List<JSONObject> lines = Scripts.run("recv-chunk", values);

        assertEquals("1000000000000001", lines.get(0).getJSONObject("result").getJSONObject("data").getJSONObject("data").getString("uploadId"));
        assertEquals("0000", lines.get(1).getJSONObject("result").getJSONObject("data").getString("errcode"));
        // the first chunk sent with the second one's MD5 is refused, then sent right
        assertEquals("10100", lines.get(2).getJSONObject("result").getJSONObject("data").getString("errcode"));
        assertEquals(2, lines.get(4).getJSONArray("rows").size());
        assertEquals("合并成功", lines.get(5).getJSONObject("result").getJSONObject("data").getString("description"));

        JSONArray xml = lines.get(6).getJSONArray("rows");
        assertEquals(1, xml.size());
        // The stored size must equal the whole file rather than the chunk size sent, which shows
        // both chunks were joined.
        assertEquals(file.length, xml.getJSONObject(0).getIntValue("eafc_filesize"));
        assertEquals("1", xml.getJSONObject(0).getString("eafc_status"));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(xml.getJSONObject(0).getString("eafc_fileurl"))) {
            assertEquals(new String(file, "UTF-8"), new String(IOUtils.toByteArray(in), "UTF-8"));
        }
        // the chunks are gone; merging again finds nothing left to do
        assertEquals(0, lines.get(7).getJSONArray("rows").size());
        // The repeated merge still returns a result object; only its presence is checked.
        assertNotEquals(null, lines.get(8).getJSONObject("result"));
    }
}
