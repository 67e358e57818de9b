/*
 * Checks the collect workbench's edit pane end to end. A blank 60×60 PNG is stored in the
 * attachment file service, the "coll-ledger" script is run, and its returned step results are read
 * by position. Step 6 must show the account-book edit form with its label and a hidden bank field,
 * and step 11 the notice on page1. Steps 24 to 26 must hold the saved sub-ledger, month report and
 * statement rows, step 27 the file nodes tagged with those row ids, and step 28 the reopened pane
 * with the saved voucher number.
 */
package kd.eafc.collect.collect;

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

/** Collected sub-ledger, month report and bank statement pages get their archive data in the edit pane opened beside the tree. */
class ArchiveInfoEditFormPluginTest {

    @Test
    void savesBooksReportsAndStatementsFromEditPane() throws Exception {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        // A real PNG encoded by ImageIO is uploaded, not arbitrary bytes.
        ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", page);
        // The upload comes before the script runs, at the path /t1/attach/page.png.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("page.png", "/t1/attach/page.png",
                new ByteArrayInputStream(page.toByteArray())));
        List<JSONObject> lines = Scripts.run("coll-ledger", Collections.<String, Object>emptyMap());

        // The first shown form's pageId is the key into the same step's pages map, which is read
        // next.
        JSONObject pane = lines.get(6).getJSONArray("shown").getJSONObject(0);
        assertEquals("eafc_account_book_edit", pane.getString("formId"));
        JSONObject paneView = lines.get(6).getJSONObject("pages").getJSONObject(pane.getString("pageId"));
        assertEquals("明细账", paneView.getJSONObject("controls").getJSONObject("eafc_labelap").getString("text"));
        // The bank fields of the deposit journal are hidden for a sub-ledger.
        assertEquals(Boolean.FALSE, paneView.getJSONObject("visible").getBoolean("eafc_opening_bank"));
        // The notice shows on the collect workbench.
        assertEquals("保存成功", lines.get(11).getJSONObject("pages").getJSONObject("page1").getJSONArray("notifications")
                .getJSONObject(0).getString("text"));

        JSONObject ledger = lines.get(24).getJSONArray("rows").getJSONObject(0);
        assertEquals("2024-03-01", ledger.getString("eafc_period"));
        assertEquals("CNY", ledger.getString("eafc_currency.number"));
        assertEquals("ORG1", ledger.getString("org.number"));
        assertEquals("MXZ", ledger.getString("eafc_business.number"));
        assertEquals("V-12", ledger.getString("eafc_vouchernum"));
        // The month report's period is its year and month.
        JSONObject report = lines.get(25).getJSONArray("rows").getJSONObject(0);
        assertEquals("2024-05-01", report.getString("eafc_period"));
        assertEquals("YB", report.getString("eafc_business.number"));
        JSONObject statement = lines.get(26).getJSONArray("rows").getJSONObject(0);
        assertEquals("2024-04-01", statement.getString("eafc_period"));
        assertEquals("Acme", statement.getString("eafc_eafc_entryentity.eafc_opposite_name"));
        // assertEquals on doubles compares exactly, and 88.5 is exactly representable in binary,
        // so no tolerance is needed.
        assertEquals(88.5, statement.getDoubleValue("eafc_eafc_entryentity.eafc_amount"));
        // Each file node now points at its record.
        JSONArray nodes = lines.get(27).getJSONArray("rows");
        // Each tag is the record id followed by a comma, so an id of 123 would give "123,".
        assertEquals(ledger.getString("id") + ",", nodes.getJSONObject(0).getString("eafc_file_detail_id_tag"));
        assertEquals(report.getString("id") + ",", nodes.getJSONObject(1).getString("eafc_file_detail_id_tag"));
        assertEquals(statement.getString("id") + ",", nodes.getJSONObject(2).getString("eafc_file_detail_id_tag"));
        // Reopened from its node, the sub-ledger's pane shows what was saved.
        JSONObject reopened = lines.get(28).getJSONArray("shown").getJSONObject(0);
        // The form field eafc_vnamenum is checked against V-12, the value step 24 found in the
        // record's eafc_vouchernum.
        assertEquals("V-12", lines.get(28).getJSONObject("pages").getJSONObject(reopened.getString("pageId"))
                .getJSONObject("values").getString("eafc_vnamenum"));
    }
}
