/*
 * Builds small .xlsx files from string tables, stores them with the attachment file service, and
 * runs the coll-import script, which opens the import start page for eafc_voucher and imports
 * them. xlsx() writes only the cells of one worksheet into a zip. The first test checks a plain
 * import followed by override and overridenew imports; the second adds a third sheet holding a
 * voucher with no entry lines. Both tests upload under the same attachment paths before running
 * the same script, and each assertion reads one step's line by its index.
 */
package kd.eafc.collect.formplugin.pre.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import stubs.Scripts;

/** Vouchers are imported from the filled "凭证引入模板" sheet through the host's import page. */
class VoucherImportPluginTest {

    /**
     * The first row gives the field key for each column. Rows two and three are the debit and
     * credit lines of voucher 0001, and row four is voucher 0002, so the sheet holds three entry
     * lines but two vouchers.
     */
    private static final String[][] SHEET = {
        {"eafc_period", "eafc_voucher_type", "eafc_vouchernum", "eafc_account_date", "org.number", "eafc_book_type.number",
            "eafc_entryentity.eafc_abstract", "eafc_entryentity.eafc_debit", "eafc_entryentity.eafc_credit",
            "eafc_entryentity.eafc_account_dimensions", "eafc_entryentity.eafc_account_dimensions_tag",
            "eafc_entryentity.eafc_account_dimensions1", "eafc_entryentity.eafc_account_dimensions1_tag"},
        {"2024-03-01", "记", "0001", "2024-03-05", "ORG1", "BT1", "购买办公用品", "100", "", "部门", "财务部", "项目", "P1"},
        {"2024-03-01", "记", "0001", "2024-03-05", "ORG1", "BT1", "购买办公用品", "", "100", "", "", "", ""},
        {"2024-03-01", "记", "0002", "2024-03-06", "ORG1", "BT1", "报销差旅费", "50", "", "", "", "", ""}};

    /** Voucher 0001 again with one corrected entry, and voucher 0003 that is not stored yet. */
    private static final String[][] SHEET2 = {SHEET[0],
        {"2024-03-01", "记", "0001", "2024-03-05", "ORG1", "BT1", "更正摘要", "80", "", "", "", "", ""},
        {"2024-03-01", "记", "0003", "2024-03-07", "ORG1", "BT1", "支付房租", "30", "", "", "", "", ""}};

    /** Voucher 0004 with its header only, no entry lines. */
    private static final String[][] SHEET3 = {SHEET[0],
        {"2024-03-01", "记", "0004", "2024-03-08", "ORG1", "BT1", "", "", "", "", "", "", ""}};

    /** The sheet as a minimal .xlsx (inline strings), as the user uploads it. */
    static byte[] xlsx(String[][] sheet) throws Exception {
        StringBuilder xml = new StringBuilder("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>");
        // Rows are numbered from 1 in the r attribute, so the header row is row 1.
        for (int r = 0; r < sheet.length; r++) {
            xml.append("<row r=\"").append(r + 1).append("\">");
            for (int c = 0; c < sheet[r].length; c++) {
                // Empty cells are left out entirely, so they reach the importer as absent rather
                // than as empty text.
                if (!sheet[r][c].isEmpty()) {
                    // The column letter is 'A' plus the column index, which works only up to 26
                    // columns; these sheets have 13, A to M. For example, row index 1, column 6
                    // gives G2.
                    xml.append("<c r=\"").append((char) ('A' + c)).append(r + 1).append("\" t=\"inlineStr\"><is><t>")
                            .append(sheet[r][c]).append("</t></is></c>");
                }
            }
            xml.append("</row>");
        }
        xml.append("</sheetData></worksheet>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The zip holds one entry, the first worksheet; closing it in the try writes the zip's end
        // records before toByteArray reads the buffer.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    @Test
    void importsVouchersWithCombinedDimensions() throws Exception {
        // Both files are stored under attachment paths before the script runs, because the
        // script's steps read them during its run.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("vouchers.xlsx", "/t1/attach/vouchers.xlsx",
                new ByteArrayInputStream(xlsx(SHEET))));
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("vouchers2.xlsx", "/t1/attach/vouchers2.xlsx",
                new ByteArrayInputStream(xlsx(SHEET2))));
        List<JSONObject> lines = Scripts.run("coll-import", Collections.<String, Object>emptyMap());

        JSONObject page = lines.get(2).getJSONArray("shown").getJSONObject(0);
        assertEquals("bos_importstart", page.getString("formId"));
        assertEquals("eafc_voucher", page.getJSONObject("params").getString("BillFormId"));
        // Three data rows give 2 imported vouchers, because the two rows of voucher 0001 merge
        // into one voucher.
        assertEquals("引入成功2条", lines.get(5).getJSONArray("notifications").getJSONObject(0).getString("text"));

        List<JSONObject> vouchers = lines.get(6).getJSONArray("rows").toJavaList(JSONObject.class);
        assertEquals(2, vouchers.size());
        JSONObject first = vouchers.get(0);
        // The file code is the voucher type followed by the number: 记 + 0001.
        assertEquals("记0001", first.getString("eafc_file_code"));
        // The sign is the period's year and month followed by the voucher type: 2024-03-01 gives
        // 2024-03, then 记.
        assertEquals("2024-03记", first.getString("eafc_file_sign"));
        assertEquals("ORG1", first.getString("org.number"));
        assertEquals("PZ", first.getString("eafc_business.number"));
        // The self check ran on the new vouchers (no files yet).
        assertEquals("严格管控:2项未通过,", first.getString("eafc_check_result"));

        List<JSONObject> entries = lines.get(7).getJSONArray("rows").toJavaList(JSONObject.class);
        assertEquals(3, entries.size());
        // Each dimension name is joined to its tag with a colon and the pairs are joined with
        // commas: (部门, 财务部) and (项目, P1).
        assertEquals("部门:财务部,项目:P1", entries.get(0).getString("eafc_entryentity.eafc_account_dimensions"));
        assertEquals("报销差旅费", entries.get(2).getString("eafc_entryentity.eafc_abstract"));

        // "override" updates voucher 0001 and rebuilds its entries; it adds no voucher
        entries = lines.get(11).getJSONArray("rows").toJavaList(JSONObject.class);
        // Voucher 0001 goes from two entries to SHEET2's single corrected line, and 0002 keeps its
        // one entry, which gives 2.
        assertEquals(2, entries.size());
        assertEquals("0001", entries.get(0).getString("eafc_vouchernum"));
        assertEquals("更正摘要", entries.get(0).getString("eafc_entryentity.eafc_abstract"));
        // "overridenew" adds voucher 0003
        vouchers = lines.get(14).getJSONArray("rows").toJavaList(JSONObject.class);
        // After overridenew there are 3 vouchers: 0001 and 0002 plus the new 0003.
        assertEquals(3, vouchers.size());
        assertEquals("0003", vouchers.get(2).getString("eafc_vouchernum"));
    }

    @Test
    void importsAVoucherWithoutEntryLines() throws Exception {
        // The first two sheets are also uploaded because the script runs the same earlier imports
        // before the one that reads vouchers3.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("vouchers.xlsx", "/t1/attach/vouchers.xlsx",
                new ByteArrayInputStream(xlsx(SHEET))));
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("vouchers2.xlsx", "/t1/attach/vouchers2.xlsx",
                new ByteArrayInputStream(xlsx(SHEET2))));
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("vouchers3.xlsx", "/t1/attach/vouchers3.xlsx",
                new ByteArrayInputStream(xlsx(SHEET3))));
        List<JSONObject> lines = Scripts.run("coll-import", Collections.<String, Object>emptyMap());

        // SHEET3 has one data row, so one voucher is imported even though it has no entry values.
        assertEquals("引入成功1条", lines.get(17).getJSONArray("notifications").getJSONObject(0).getString("text"));
        List<JSONObject> vouchers = lines.get(18).getJSONArray("rows").toJavaList(JSONObject.class);
        // The count of 4 is 0001, 0002 and 0003 from the earlier imports plus 0004.
        assertEquals(4, vouchers.size());
        assertEquals("0004", vouchers.get(3).getString("eafc_vouchernum"));
    }
}
