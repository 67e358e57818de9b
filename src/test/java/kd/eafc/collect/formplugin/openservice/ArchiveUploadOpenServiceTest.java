/*
 * Uploads one batch's metadata XML and a PDF through the recv-upload script and then checks the
 * stored upload rows. The XML and the PDF are given to the script as Base64 text; the step lines
 * then hold three successful answers, two refusals, and queries of the XML and attachment records.
 */
package kd.eafc.collect.formplugin.openservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A source system uploads a batch's metadata XML and attachments by web API, controller and servlet. */
class ArchiveUploadOpenServiceTest {

    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void uploadsXmlAndAttachmentsOfABatch() throws Exception {
        Map<String, Object> values = new HashMap<>();
        // Minimal document: a header with the addnew flag and one data item whose billid is 1.
        values.put("xml", base64("<?xml version=\"1.0\" encoding=\"UTF-8\"?><docinfo><header><rearchflag>addnew</rearchflag>"
                + "</header><datalist><data><billid>1</billid></data></datalist></docinfo>"));
        values.put("pdf", base64("%PDF-1.4 voucher"));
        List<JSONObject> lines = Scripts.run("recv-upload", values);

        assertEquals("0000", lines.get(0).getJSONObject("result").getString("errorCode"));
        // The first three answers use different success codes (0000, 0 and 0) and the third uses
        // the errcode key, so each check reads the field its channel returns.
        assertEquals("0", lines.get(1).getJSONObject("result").getString("errorCode"));
        assertEquals("0", lines.get(2).getJSONObject("result").getString("errcode"));
        // an empty file name and an unknown archive org are refused
        assertEquals("10110", lines.get(3).getJSONObject("result").getString("errorCode"));
        assertEquals("10108", lines.get(4).getJSONObject("result").getString("errorCode"));

        JSONArray xml = lines.get(5).getJSONArray("rows");
        assertEquals(1, xml.size());
        assertEquals("/eafc/20240101/ORG01/voucher/voucher.xml", xml.getJSONObject(0).getString("eafc_fileurl"));
        // One XML row is stored, filed under the archive org's voucher path.
        assertEquals("1", xml.getJSONObject(0).getString("eafc_status"));
        JSONArray files = lines.get(6).getJSONArray("rows");
        assertEquals(2, files.size());
        // a voucher attachment (type 2) is filed as type 1
        assertEquals(1, files.getJSONObject(0).getIntValue("eafc_businesstype"));
        assertEquals("V002.pdf", files.getJSONObject(1).getString("eafc_filename"));
        // 16 is the UTF-8 byte length of the pdf value's text: 8 for the header, 1 for the space
        // and 7 for the word after it.
        assertEquals(16, files.getJSONObject(1).getIntValue("eafc_filesize"));
    }
}
