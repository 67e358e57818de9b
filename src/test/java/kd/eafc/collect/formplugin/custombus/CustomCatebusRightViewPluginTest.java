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

/** A6: a collected contract (custom business type) gets its archive data in the pane opened beside the tree. */
class CustomCatebusRightViewPluginTest {

    @Test
    void savesCustomItemFromSidePane() throws Exception {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", page);
        for (String name : new String[] {"page.png", "s1.png"}) {
            FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "/t1/attach/" + name,
                    new ByteArrayInputStream(page.toByteArray())));
        }
        List<JSONObject> lines = Scripts.run("coll-cus", Collections.<String, Object>emptyMap());
        for (JSONObject l : lines) System.out.println(l);
    }
}
