/*
 * Stores a minimal XML package at /eafc/B20261109/pz.xml and runs "insp-download". It checks that
 * step 1 returns a download URL for that path whose content reads back unchanged, while step 2
 * returns no URLs.
 */
package kd.eafc.collect.formplugin.archivenum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import stubs.Scripts;

/** A user downloads the XML package of an inspection batch. */
class InspectBatchListPluginTest {

    @Test
    void opensTheStoredPackageOnly() throws Exception {
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("pz.xml", "/eafc/B20261109/pz.xml",
                new ByteArrayInputStream("<docinfo/>".getBytes(StandardCharsets.UTF_8))));
        List<JSONObject> lines = Scripts.run("insp-download", new HashMap<String, Object>());

        String url = lines.get(1).getJSONArray("urls").getString(0);
        assertEquals("attachment/download.do?path=/eafc/B20261109/pz.xml", url);
        // indexOf plus 5 skips the five characters of "path=", which leaves
        // /eafc/B20261109/pz.xml.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url.substring(url.indexOf("path=") + 5));
             Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the Scanner return the whole stream as a single token.
            assertEquals("<docinfo/>", s.useDelimiter("\\A").next());
        }
        // A batch whose package is not in the store opens nothing.
        assertNull(lines.get(2).get("urls"));
    }
}
