package kd.eafc.collect.formplugin.custombus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import stubs.Scripts;

/** A collected contract (custom business type) gets its archive data in the pane opened beside the tree. */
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

        JSONObject pane = lines.get(2).getJSONArray("shown").getJSONObject(0);
        assertEquals("eafc_custom_catebus_view", pane.getString("formId"));
        assertEquals("HT", pane.getJSONObject("params").getString("businessNum"));
        // Archive org emptied by mistake: nothing is saved.
        assertEquals("保存失败", lines.get(7).getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals("保存成功", lines.get(9).getJSONArray("notifications").getJSONObject(0).getString("text"));
        // Clicking the bill node again loads the saved contract into a new pane.
        assertEquals("HT-001", lines.get(10).getJSONObject("pages").getJSONObject("page3").getJSONObject("values").getString("eafc_file_code"));

        JSONArray rows = lines.get(11).getJSONArray("rows");
        assertEquals(2, rows.size());
        JSONObject contract = rows.getJSONObject(0);
        assertEquals("采购合同", contract.getString("eafc_file_sign"));
        assertEquals("HT", contract.getString("eafc_business.number"));
        assertEquals("AORG1", contract.getString("eafc_arcorg.number"));
        // Cover and attachment of the bill node become the contract's file rows.
        assertEquals("1,2", rows.getJSONObject(0).getString("eafc_entryfile.eafc_filetype") + "," + rows.getJSONObject(1).getString("eafc_entryfile.eafc_filetype"));
        // The bill node now points at its contract.
        assertEquals(contract.getString("id"), lines.get(12).getJSONArray("rows").getJSONObject(0).getString("eafc_file_detail_id_tag"));
    }
}
