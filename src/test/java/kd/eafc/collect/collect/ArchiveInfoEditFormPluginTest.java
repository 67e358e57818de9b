package kd.eafc.collect.collect;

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

/** A6: a collected ledger page gets its archive data in the edit pane opened beside the tree. */
class ArchiveInfoEditFormPluginTest {

    @Test
    void savesLedgerFromEditPane() throws Exception {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", page);
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("page.png", "/t1/attach/page.png",
                new ByteArrayInputStream(page.toByteArray())));
        List<JSONObject> lines = Scripts.run("coll-ledger", Collections.<String, Object>emptyMap());

        JSONObject pane = lines.get(2).getJSONArray("shown").getJSONObject(0);
        assertEquals("eafc_account_book_edit", pane.getString("formId"));
        assertEquals("总账", lines.get(2).getJSONObject("pages").getJSONObject(pane.getString("pageId"))
                .getJSONObject("controls").getJSONObject("eafc_labelap").getString("text"));
        // The notice shows on the collect workbench.
        assertEquals("保存成功", lines.get(6).getJSONObject("pages").getJSONObject("page1").getJSONArray("notifications")
                .getJSONObject(0).getString("text"));

        JSONObject ledger = lines.get(7).getJSONArray("rows").getJSONObject(0);
        assertEquals("2024-03-01", ledger.getString("eafc_period"));
        assertEquals("CNY", ledger.getString("eafc_currency.number"));
        assertEquals("ORG1", ledger.getString("org.number"));
        assertEquals("ZZ", ledger.getString("eafc_business.number"));
        // The file node now points at its ledger.
        assertEquals(ledger.getString("id") + ",", lines.get(8).getJSONArray("rows").getJSONObject(0).getString("eafc_file_detail_id_tag"));
    }
}
