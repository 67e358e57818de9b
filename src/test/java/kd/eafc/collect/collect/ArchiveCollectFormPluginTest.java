/*
 * Drives the archive collection form through scripted sessions and checks what each step showed or
 * stored. A @BeforeAll hook first puts fixture files into the attachment service under
 * /t1/attach/<name>: blank and multi-page PDFs, one with a JavaScript open action, PDFs whose only
 * text is invoice JSON, a two-page PDF of receipt QR codes, PNG images and a minimal OFD package.
 * Each test calls Scripts.run with a script name and reads the returned list, one JSON object per
 * step, through notice, rows and brief. Those helpers count steps from 1, while direct lines.get
 * calls take the zero-based index, so lines.get(16) is step 17.
 */
package kd.eafc.collect.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDPageAdditionalActions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import stubs.Scripts;

/**
 * A user uploads or scans files into a collection task, arranges its tree, edits file
 * and invoice data, pulls bill images, submits it or sends it for recognition.
 */
class ArchiveCollectFormPluginTest {

    /** The files a browser has put into the attachment store before the upload event reaches the form. */
    @BeforeAll
    static void uploadedFiles() throws Exception {
        // Six single-page blank PDFs; these names reappear as file names in the rows the tests
        // assert.
        for (String name : new String[] {"c11", "p11", "p12", "p13", "c12", "p21"}) {
            store(name + ".pdf", pdf(1, false));
        }
        // Two pages, so a split upload yields two files, asserted later as 1_two.pdf and
        // 2_two.pdf.
        store("two.pdf", pdf(2, false));
        // Named in the period_word_number form that by-name collection accepts when a file is
        // renamed.
        store("2024-03_记_5.pdf", pdf(1, false));
        // The only fixture with a page-open JavaScript action; the upload test expects it refused
        // and never stored.
        store("js.pdf", pdf(1, true));
        ByteArrayOutputStream qr = new ByteArrayOutputStream();
        // A 200 by 200 PNG QR code holding BX-2024-001, the value later asserted as the bill's
        // eafc_image_no and offered as its related image number.
        MatrixToImageWriter.writeToStream(new QRCodeWriter().encode("BX-2024-001", BarcodeFormat.QR_CODE, 200, 200), "png", qr);
        store("qr.png", qr.toByteArray());
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image starts with every pixel zero, so this is a plain black 60 by 60
        // page with nothing to recognise.
        ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", page);
        store("page.png", page.toByteArray());
        // What the desktop scanner client has uploaded before it reports each page.
        store("s1.png", page.toByteArray());
        // Both scanner pages reuse the same black PNG bytes; only their names differ.
        store("s2.png", page.toByteArray());
        // The OFD package the upload test expects to see shown through a URL ending in .pdf.
        store("inv.ofd", ofd());
        // Scanned invoices: the recognition service reads the invoice written on the page.
        store("inv1.pdf", textPdf("{\"invoiceType\":\"1\",\"invoiceCode\":\"044031900111\",\"invoiceNo\":\"00012345\","
                + "\"invoiceDate\":\"2024-03-01\",\"totalAmount\":\"106.00\",\"invoiceAmount\":\"100.00\",\"totalTaxAmount\":\"6.00\","
                + "\"salerName\":\"Seller Co\",\"buyerName\":\"Buyer Co\"}"));
        // Same invoice code as inv1 with the next number and a 53.00 total, the amount asserted
        // after the failed file is replaced and recognised again.
        store("inv2.pdf", textPdf("{\"invoiceType\":\"1\",\"invoiceCode\":\"044031900111\",\"invoiceNo\":\"00012346\","
                + "\"invoiceDate\":\"2024-03-02\",\"totalAmount\":\"53.00\",\"invoiceAmount\":\"50.00\",\"totalTaxAmount\":\"3.00\","
                + "\"salerName\":\"Seller Co\",\"buyerName\":\"Buyer Co\"}"));
        // An invoice recognised without its date: saved as incomplete each time it is recognised.
        store("inv3.pdf", textPdf("{\"invoiceType\":\"1\",\"invoiceCode\":\"044031900111\",\"invoiceNo\":\"00012347\","
                + "\"totalAmount\":\"21.20\",\"invoiceAmount\":\"20.00\",\"totalTaxAmount\":\"1.20\","
                + "\"salerName\":\"Seller Co\",\"buyerName\":\"Buyer Co\"}"));
        // Readable text but no invoice, so recognising it counts as one failure and leaves the
        // task partly failed.
        store("blank.pdf", textPdf("nothing to read"));
        // A scanned two-page bank receipt; each page carries its receipt as a QR code.
        store("r1.pdf", qrPdf(receipt("T001", "Payee One", "1200.00", "2024-03-05"), receipt("T002", "Payee Two", "30.50", "2024-03-06")));
    }

    /**
     * Each fixture is stored under its own name at /t1/attach/<name>, fed from an in-memory stream
     * of the given bytes.
     */
    static void store(String name, byte[] bytes) {
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "/t1/attach/" + name, new ByteArrayInputStream(bytes)));
    }

    /**
     * Builds blank pages only; with script set, page 0 gets an open action that runs JavaScript,
     * which is what makes the upload refuse js.pdf.
     */
    static byte[] pdf(int pages, boolean script) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            if (script) {
                PDPageAdditionalActions actions = new PDPageAdditionalActions();
                actions.setO(new PDActionJavaScript("app.alert('x');"));
                doc.getPage(0).setActions(actions);
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Writes the text as one line in Helvetica at size 4 from (10, 700); showText does no wrapping
     * and the standard Type 1 font only encodes WinAnsi characters, so the text passed here must
     * stay ASCII.
     */
    static byte[] textPdf(String text) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 4);
                content.newLineAtOffset(10, 700);
                content.showText(text);
                content.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * JSONObject(true) keeps insertion order, so the receipt fields serialise in the order put;
     * ftradeNumber is derived as N- plus the id, e.g. N-T001.
     */
    static String receipt(String id, String payee, String amount, String date) {
        JSONObject r = new JSONObject(true);
        r.put("ftradeId", id);
        r.put("fpayeeName", payee);
        r.put("fpayeeBank", "Bank A");
        r.put("fpaymentName", "Payer Co");
        r.put("ftradeDate", date);
        r.put("ftradeNumber", "N-" + id);
        r.put("famount", amount);
        r.put("fcurrency", "CNY");
        return r.toJSONString();
    }

    /**
     * One page per string, each carrying a 400 by 400 QR image drawn at (100, 300) in points;
     * LosslessFactory keeps every module pixel exact so the code stays decodable.
     */
    static byte[] qrPdf(String... pages) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String text : pages) {
                PDPage page = new PDPage();
                doc.addPage(page);
                BufferedImage qr = MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400));
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.drawImage(LosslessFactory.createFromImage(doc, qr), 100, 300, 400, 400);
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Builds the smallest OFD zip the viewer path needs: OFD.xml names Doc_0/Document.xml as the
     * document root, which declares a 210 by 140 page box and one page whose content, resolved
     * relative to Doc_0, holds the text INVOICE 001.
     */
    static byte[] ofd() throws IOException {
        String ns = " xmlns:ofd=\"http://www.ofdspec.org/2016\"";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            entry(zip, "OFD.xml", "<ofd:OFD" + ns + "><ofd:DocBody><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>");
            entry(zip, "Doc_0/Document.xml", "<ofd:Document" + ns + "><ofd:CommonData><ofd:PageArea><ofd:PhysicalBox>0 0 210 140"
                    + "</ofd:PhysicalBox></ofd:PageArea></ofd:CommonData><ofd:Pages><ofd:Page ID=\"1\" BaseLoc=\"Pages/Page_0/Content.xml\"/>"
                    + "</ofd:Pages></ofd:Document>");
            entry(zip, "Doc_0/Pages/Page_0/Content.xml", "<ofd:Page" + ns + "><ofd:Content><ofd:Layer><ofd:TextObject ID=\"2\" "
                    + "Boundary=\"10 10 100 10\" Size=\"5\"><ofd:TextCode X=\"0\" Y=\"5\">INVOICE 001</ofd:TextCode></ofd:TextObject>"
                    + "</ofd:Layer></ofd:Content></ofd:Page>");
        }
        return out.toByteArray();
    }

    /**
     * Each entry is opened, written as UTF-8 and closed before the next, since a ZipOutputStream
     * takes one entry at a time.
     */
    private static void entry(ZipOutputStream zip, String name, String xml) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(xml.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Runs a script with no port settings; only the bank receipt test passes ports.
     */
    static List<JSONObject> run(String script) throws Exception {
        return Scripts.run(script, Collections.<String, Object>emptyMap());
    }

    /**
     * Takes the first notification of the given 1-based step, or null when that step produced no
     * notifications array.
     */
    static String notice(List<JSONObject> lines, int step) {
        JSONArray notifications = lines.get(step - 1).getJSONArray("notifications");
        return notifications == null ? null : notifications.getJSONObject(0).getString("text");
    }

    /**
     * Converts the rows array recorded at a 1-based step into plain JSON objects.
     */
    static List<JSONObject> rows(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONArray("rows").toJavaList(JSONObject.class);
    }

    /**
     * Compact name:type key for a file row, e.g. c11.pdf:1 for a cover, so order-free checks can
     * compare sets of these strings.
     */
    static String brief(JSONObject row) {
        return row.getString("eafc_file_name") + ":" + row.getString("eafc_archive_type");
    }

    @Test
    void uploadsVouchersBillsAndInvoices() throws Exception {
        List<JSONObject> lines = run("coll-upload");

        // A voucher upload needs a focused album; a PDF carrying JavaScript is refused.
        assertEquals("请先选中凭证册进行采集", notice(lines, 2));
        // Step 5 reports two stored files even though three were chosen, because js.pdf is refused
        // at step 6.
        assertEquals("成功上传2份文件", notice(lines, 5));
        assertEquals("文件包含js脚本，不允许上传", notice(lines, 6));
        // The split PDF gives one file per page.
        assertEquals("成功上传3份文件", notice(lines, 11));

        List<JSONObject> files = rows(lines, 12);
        // Nine rows in all: the voucher album's cover and two attachments, the bill rows from
        // qr.png and page.png, two split pages of two.pdf and the OFD.
        assertEquals(9, files.size());
        // Voucher task: the first file is the album cover, the others attachments; js.pdf is not stored.
        assertEquals("c11.pdf:1", brief(files.get(0)));
        // TreeSet comparison makes the check independent of the order p11 and p12 were stored in.
        assertEquals(new TreeSet<>(Arrays.asList("p11.pdf:3", "p12.pdf:3")),
                new TreeSet<>(Arrays.asList(brief(files.get(1)), brief(files.get(2)))));
        assertTrue(files.stream().noneMatch(f -> "js.pdf".equals(f.getString("eafc_file_name"))));
        // Bill task: the QR code on the cover names the bill, the next image hangs under it.
        JSONObject bill = files.get(3);
        assertEquals("qr.png:5", brief(bill));
        assertEquals("BX-2024-001", bill.getString("eafc_image_no"));
        assertEquals("page.png:3", brief(files.get(5)));
        // Invoice task: one file per page of two.pdf, and the OFD shown as a converted PDF.
        assertEquals(new TreeSet<>(Arrays.asList("1_two.pdf:4", "2_two.pdf:4")),
                new TreeSet<>(Arrays.asList(brief(files.get(6)), brief(files.get(7)))));
        JSONObject ofd = files.get(8);
        assertEquals("inv.ofd", ofd.getString("eafc_file_name"));
        assertTrue(ofd.getString("eafc_file_url").endsWith(".pdf"));
        // The OFD keeps its own name but gets a PDF URL and import format 2.
        assertEquals("2", ofd.getString("eafc_import_format"));
    }

    @Test
    void arrangesTreeThenDiscardsTask() throws Exception {
        List<JSONObject> lines = run("coll-arrange");

        // A cover cannot become a voucher.
        assertEquals("只能将附件设置为凭证", notice(lines, 8));
        // Walks the tree at step 17: first root, its first child, that node's second child, then
        // that node's children, which is the file catalog under the cover.
        JSONArray fileCatalog = lines.get(16).getJSONObject("controls").getJSONObject("eafc_treeviewap").getJSONArray("nodes")
                .getJSONObject(0).getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(1)
                .getJSONArray("children");
        assertEquals("p11.pdf", fileCatalog.getJSONObject(0).getString("text"));
        // A file turned into a voucher shows with the voucher prefix in its tree text.
        assertEquals("凭证-p12.pdf", fileCatalog.getJSONObject(1).getString("text"));

        List<JSONObject> files = rows(lines, 18);
        // p13 was deleted, and p12 is now type 2, so three rows remain.
        assertEquals(3, files.size());
        assertEquals("c11.pdf:1", brief(files.get(0)));
        assertEquals("p11.pdf:3", brief(files.get(1)));
        assertEquals("p12.pdf:2", brief(files.get(2)));
        assertFalse(files.stream().anyMatch(f -> "p13.pdf".equals(f.getString("eafc_file_name"))));

        // Closing the unsubmitted task asks, then discards the task with its tree.
        assertEquals("closeConfirm", lines.get(18).getJSONArray("confirms").getJSONObject(0).getString("callBackId"));
        assertTrue(lines.get(19).getBooleanValue("closed"));
        assertTrue(rows(lines, 21).isEmpty());
        assertTrue(rows(lines, 22).isEmpty());
    }

    @Test
    void submitsVoucherAlbumsForOfflineArrangement() throws Exception {
        List<JSONObject> lines = run("coll-submit");

        // Album 2024-04 still lacks its one voucher.
        JSONObject refused = lines.get(12).getJSONArray("confirms").getJSONObject(0);
        assertTrue(refused.getString("text").startsWith("凭证册【2024-04_记_1-1】采集凭证数量小于设置的凭证数量1"));
        // Step 16 counts three albums for the confirmation; step 17 both closes the form and shows
        // the offline success notice.
        assertEquals("本次已采集【凭证册】数3，是否确认提交？", lines.get(15).getJSONArray("confirms").getJSONObject(0).getString("text"));
        assertEquals("离线采集成功", notice(lines, 17));
        assertTrue(lines.get(16).getBooleanValue("closed"));

        // Task status 3 at step 18 after a successful submit.
        assertEquals("3", rows(lines, 18).get(0).getString("eafc_task_status"));
        List<JSONObject> vouchers = rows(lines, 19);
        assertEquals(3, vouchers.size());
        // The first two vouchers share volume 31 and the third goes to volume 32.
        assertEquals(31L, vouchers.get(0).getLongValue("eafc_volume_relationid"));
        assertEquals(31L, vouchers.get(1).getLongValue("eafc_volume_relationid"));
        assertEquals(32L, vouchers.get(2).getLongValue("eafc_volume_relationid"));
        assertEquals(3, rows(lines, 20).size());
        // No volume may be left with eafc_volume_stauts set to 1 after arrangement.
        for (JSONObject volume : rows(lines, 21)) {
            assertFalse("1".equals(volume.getString("eafc_volume_stauts")));
        }
    }

    @Test
    void numbersVouchersAfterTheEnteredPrefix() throws Exception {
        List<JSONObject> lines = run("coll-prefix");

        // Album 记-1 to 记-1: its voucher and the voucher's attachment are numbered 记-1.
        List<JSONObject> files = rows(lines, 9);
        // p11 has become a voucher, type 2, in the album whose range starts and ends at 记-1.
        assertEquals("p11.pdf:2", brief(files.get(1)));
        assertEquals("记-1", files.get(1).getString("eafc_voucher_no"));
        assertEquals("记-1", files.get(2).getString("eafc_voucher_no"));
    }

    @Test
    void maintainsVoucherAndBillMetadata() throws Exception {
        List<JSONObject> lines = run("coll-edit");

        // Steps 5, 12 and 18 save; step 10 fails because the new name breaks the
        // period_word_number rule.
        assertEquals("保存成功", notice(lines, 5));
        // By-name collection: the new name must follow period_word_number.
        assertEquals("源文件名不符合规范，保存失败", notice(lines, 10));
        assertEquals("保存成功", notice(lines, 12));
        // The bill cover's QR code is offered as the related image number.
        assertEquals("BX-2024-001", lines.get(14).getJSONObject("values").getString("eafc_related_image_no"));
        assertEquals("保存成功", notice(lines, 18));

        List<JSONObject> files = rows(lines, 19);
        assertEquals("张三", files.get(1).getString("eafc_bill_creater"));
        assertEquals("李四", files.get(1).getString("eafc_bill_auditor"));
        // Row 2's creator was left empty, stored as an empty string rather than absent.
        assertEquals("", files.get(2).getString("eafc_bill_creater"));
        // The rename saved at step 12 moved the file from voucher 5 to 6 within the same period
        // and word.
        assertEquals("2024-03_记_6.pdf", files.get(5).getString("eafc_file_name"));
        JSONObject bill = rows(lines, 20).get(0);
        assertEquals("BX-9", bill.getString("eafc_billno"));
        assertEquals("报销单", bill.getString("eafc_billname"));
    }

    @Test
    void scansPagesIntoFocusedAlbum() throws Exception {
        List<JSONObject> lines = run("coll-scan");

        // Scanning, like uploading, needs a focused album first.
        assertEquals("请先选中凭证册进行采集", notice(lines, 2));
        // Index 3 is step 4: the custom scanner control is told to collect attachments.
        JSONObject scanner = lines.get(3).getJSONObject("controls").getJSONObject("eafc_custom_scanner").getJSONObject("data");
        assertEquals("attach", scanner.getString("operate"));
        assertEquals("请确认已经连接并打开扫描仪！", notice(lines, 5));
        assertEquals("成功上传2份文件", notice(lines, 8));

        List<JSONObject> files = rows(lines, 9);
        assertEquals("s1.png:1", brief(files.get(0)));
        assertEquals("s2.png:3", brief(files.get(1)));
        // Collected through the scanner.
        assertEquals("2", files.get(1).getString("eafc_collect_type"));
        // The scanned attachment is linked to archive entry 11.
        assertEquals(11L, files.get(1).getLongValue("eafc_archive_entryid"));
    }

    @Test
    void recognisesInvoicesThenRetriesFailures() throws Exception {
        List<JSONObject> lines = run("coll-recog");

        // Index 4 is step 5, the recognition confirm; the success notice then appears at step 6 on
        // the list page page1, not on the form.
        assertEquals("confirmRecog", lines.get(4).getJSONArray("confirms").getJSONObject(0).getString("callBackId"));
        JSONObject list = lines.get(5).getJSONObject("pages").getJSONObject("page1");
        assertEquals("提交成功，后续请在离线采集任务中查看结果", list.getJSONArray("notifications").getJSONObject(0).getString("text"));
        // The blank page gives no invoice: the task ends as partly failed.
        JSONObject task = rows(lines, 7).get(0);
        // Status 5 with one success and one failure: inv1 gave an invoice, blank.pdf gave none.
        assertEquals("5", task.getString("eafc_task_status"));
        assertEquals("识别完成,采集成功数量:1,采集失败数量：1", task.getString("eafc_status_describe"));
        List<JSONObject> files = rows(lines, 8);
        assertEquals("0", files.get(0).getString("eafc_file_status"));
        assertEquals("1", files.get(1).getString("eafc_file_status"));
        JSONObject invoice = rows(lines, 9).get(0);
        // The file's detail tag lists the ids of its recognised rows, each followed by a comma,
        // e.g. 12, for one invoice with id 12.
        assertEquals(invoice.getString("id") + ",", files.get(0).getString("eafc_file_detail_id_tag"));
        assertEquals("00012345", invoice.getString("invoice_no"));

        // Reopened, the failed file replaced and recognised again.
        assertEquals("confirmRecog", lines.get(14).getJSONArray("confirms").getJSONObject(0).getString("callBackId"));
        // After replacing the failed file and recognising again, the task reaches status 3 with
        // both invoices stored.
        assertEquals("3", rows(lines, 17).get(0).getString("eafc_task_status"));
        List<JSONObject> invoices = rows(lines, 18);
        assertEquals(2, invoices.size());
        assertEquals(53.0, invoices.get(1).getDoubleValue("total_amount"));

        // An incomplete invoice recognised again replaces its earlier rows and keeps their serial number.
        List<JSONObject> again = rows(lines, 28);
        assertEquals(1, again.size());
        assertFalse(again.get(0).getString("serial_no").isEmpty());
    }

    @Test
    void correctsRecognisedInvoice() throws Exception {
        List<JSONObject> lines = run("coll-invoice");

        // Index 1 is step 2: the invoice card opens with the recognised number and date in its
        // first entry row.
        JSONObject card = lines.get(1).getJSONObject("entries").getJSONArray("eafc_entryentity").getJSONObject(0);
        assertEquals("00012345", card.getString("eafc_invoiceno"));
        assertEquals("2024-03-01", card.getString("eafc_invoicedate"));
        // Step 4 fails on a missing required field, step 6 on a duplicate invoice, and step 9
        // finally saves.
        assertEquals("必填字段缺失，请填入必填字段", notice(lines, 4));
        assertEquals("保存失败，存在相同的发票", notice(lines, 6));
        assertEquals("保存成功", notice(lines, 9));

        List<JSONObject> invoices = rows(lines, 10);
        // The corrected invoice carries the new number and total 107.0, while the second invoice
        // keeps 00012346.
        assertEquals("00012399", invoices.get(0).getString("invoice_no"));
        assertEquals(107.0, invoices.get(0).getDoubleValue("total_amount"));
        assertEquals("00012346", invoices.get(1).getString("invoice_no"));
        assertEquals("00012399", rows(lines, 11).get(0).getString("invoice_no"));
    }

    @Test
    void pullsSourceBillImages() throws Exception {
        List<JSONObject> lines = run("coll-image");

        // Index 1 is step 2, where the bill image dialog opens with the album id 901 as text and
        // as the collectInfoPk number.
        JSONObject dialog = lines.get(1).getJSONArray("shown").getJSONObject(0);
        assertEquals("eafc_syn_bill_image", dialog.getString("formId"));
        assertEquals("901", dialog.getJSONObject("params").getString("voucherAlbumId"));
        assertEquals(901L, dialog.getJSONObject("params").getLongValue("collectInfoPk"));
        // The image the dialog stored shows as a bill once the dialog closes.
        JSONObject album = lines.get(17).getJSONObject("controls").getJSONObject("eafc_treeviewap").getJSONArray("nodes")
                .getJSONObject(0).getJSONArray("children").getJSONObject(0);
        JSONObject bill = album.getJSONArray("children").getJSONObject(0);
        assertEquals("IMG-7", bill.getString("text"));
        assertEquals("bill", bill.getString("type"));
        // The album node is labelled with the organisation name.
        assertEquals("Arc Org", album.getString("text"));
    }

    @Test
    void recognisesBankReceiptsThenCorrectsOne() throws Exception {
        // The recognition service in this script listens on a free port passed under the ocr key.
        Map<String, Object> ports = new HashMap<>();
        ports.put("ocr", Scripts.freePort());
        List<JSONObject> lines = Scripts.run("coll-bank", ports);

        assertEquals("confirmRecog", lines.get(2).getJSONArray("confirms").getJSONObject(0).getString("callBackId"));
        // Step 5: both pages of r1.pdf were read, so the task reports full success.
        assertEquals("识别完成,全部识别成功", rows(lines, 5).get(0).getString("eafc_status_describe"));
        // One receipt per page, both linked to the uploaded file.
        List<JSONObject> receipts = rows(lines, 7);
        assertEquals(2, receipts.size());
        assertEquals("T002", receipts.get(1).getString("eafc_tradeid"));
        assertEquals("30.50", receipts.get(1).getString("eafc_amount"));
        // The file's tag joins both receipt ids in page order, each followed by a comma.
        assertEquals(receipts.get(0).getString("id") + "," + receipts.get(1).getString("id") + ",",
                rows(lines, 6).get(0).getString("eafc_file_detail_id_tag"));

        // Step 12 corrects only the first receipt's payee; the second keeps Payee Two.
        assertEquals("保存成功", notice(lines, 12));
        List<JSONObject> corrected = rows(lines, 13);
        assertEquals("Payee One Ltd", corrected.get(0).getString("eafc_payeename"));
        assertEquals("Payee Two", corrected.get(1).getString("eafc_payeename"));
    }

    /** A page that gave no receipt is filled in by hand: its own row becomes the new receipt. */
    @Test
    void savesHandFilledReceiptFromItsOwnRow() throws Exception {
        List<JSONObject> lines = run("coll-bank-row");

        // Step 8 saves the hand-filled receipt.
        assertEquals("保存成功", notice(lines, 8));
        List<JSONObject> receipts = rows(lines, 9);
        assertEquals(2, receipts.size());
        assertEquals("T-4101", receipts.get(0).getString("eafc_tradeid"));
        assertEquals("T-4102", receipts.get(1).getString("eafc_tradeid"));
        assertEquals("Payee Two", receipts.get(1).getString("eafc_payeename"));
        // The tag starts with 4101, the row the hand-filled receipt was saved from, followed by
        // the second receipt's id.
        assertEquals("4101," + receipts.get(1).getString("id") + ",", rows(lines, 10).get(0).getString("eafc_file_detail_id_tag"));
    }
}
