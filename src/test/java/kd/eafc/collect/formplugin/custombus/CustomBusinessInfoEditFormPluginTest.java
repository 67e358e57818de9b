/*
 * Uploads a blank PNG to the attachment file service, runs the "coll-cus-layout" script, and
 * checks that the custom edit form opens, that both the opened page and the caller warn about the
 * missing attributes, and that nothing is stored.
 */
package kd.eafc.collect.formplugin.custombus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import stubs.Scripts;

/** A custom business type laid out on the per-archive-type edit form gets no field map and saves nothing. */
class CustomBusinessInfoEditFormPluginTest {

    @Test
    void refusesCustomItemItHasNoFieldsFor() throws Exception {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        // Encodes a blank 60x60 RGB image as PNG bytes in memory; those bytes are then uploaded
        // under /t1/attach/page.png before the script starts.
        ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", page);
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("page.png", "/t1/attach/page.png",
                new ByteArrayInputStream(page.toByteArray())));
        List<JSONObject> lines = Scripts.run("coll-cus-layout", Collections.<String, Object>emptyMap());

        assertEquals("eafc_custom_business_edit", lines.get(2).getJSONArray("shown").getJSONObject(0).getString("formId"));
        // This warning is on the opened page (page2), not on the calling page's own notifications.
        assertEquals("未找到类型对应的属性", lines.get(2).getJSONObject("pages").getJSONObject("page2")
                .getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals("未找到类型对应的属性", lines.get(3).getJSONArray("notifications").getJSONObject(0).getString("text"));
        // An empty row list at step 5 proves the refusal wrote nothing.
        assertEquals(0, lines.get(4).getJSONArray("rows").size());
    }
}
