package kd.eafc.collect.formplugin.pre.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** Toolbar jobs of the pre-archive lists, each run from the reception workspace's embedded list. */
class AbstractPreListPluginTest {

    static List<JSONObject> run(String script) throws Exception {
        return Scripts.run(script, Collections.<String, Object>emptyMap());
    }

    static String notice(List<JSONObject> lines, int step) {
        JSONArray notifications = lines.get(step - 1).getJSONArray("notifications");
        return notifications == null ? null : notifications.getJSONObject(0).getString("text");
    }

    static JSONArray rows(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONArray("rows");
    }

    /** Sign (converting electronic files after a confirm), cancel sign, mark/unmark paper, remove storage. */
    @Test
    void handlesPaperFiles() throws Exception {
        List<JSONObject> lines = run("pre-paper");
        assertEquals("请选择未签收的数据", notice(lines, 2));
        assertEquals("存在2份电子文件，是否直接转化为电子+纸质存储形式文件，并进行签收",
                lines.get(2).getJSONArray("confirms").getJSONObject(0).getString("text"));
        assertEquals("签收成功", notice(lines, 4));
        assertEquals("取消签收成功", notice(lines, 5));
        assertEquals("请选择电子存储形式的数据", notice(lines, 6));
        assertEquals("数据已装盒,请在库房解绑盒号后再进行操作", notice(lines, 7));
        assertEquals("取消标记纸质成功", notice(lines, 8));
        assertEquals("移除成功", notice(lines, 9));
        assertEquals("标识为纸质成功", notice(lines, 10));
        // 502 manual: signed when marked paper; 503 from ERP: waits for signing; 504 boxed: untouched
        assertEquals("[{\"id\":502,\"eafc_sign_status\":\"1\",\"eafc_entity_status\":\"2\"},"
                + "{\"id\":503,\"eafc_sign_status\":\"0\",\"eafc_entity_status\":\"2\"},"
                + "{\"id\":504,\"eafc_sign_status\":\"1\",\"eafc_entity_status\":\"2\"}]", rows(lines, 11).toJSONString());
    }

    /** Selected bank receipts are linked to the vouchers of their archive org waiting for their trade/bank number. */
    @Test
    void matchesBankReceiptsToVouchers() throws Exception {
        List<JSONObject> lines = run("pre-bank-match");
        assertEquals("请勾选要匹配的数据", notice(lines, 2));
        assertEquals("匹配成功", notice(lines, 3));
        JSONArray rows = rows(lines, 5);
        // 902 matches only a voucher of another org; the second match of 901 adds nothing
        assertEquals(3, rows.size());
        JSONObject added = rows.getJSONObject(2);
        assertEquals(502L, added.getLongValue("eafc_voucherid"));
        assertEquals(901L, added.getLongValue("eafc_bankreceiptid"));
        assertEquals("U901", added.getString("eafc_bankreceiptno"));
        assertEquals("手工", added.getString("eafc_source_system"));
    }

    /** Confirmed invoices go with their type's detail rows (same archive org) and their bill/voucher links. */
    @Test
    void deletesInvoices() throws Exception {
        List<JSONObject> lines = run("pre-invoice-delete");
        assertEquals("请勾选要删除的数据", notice(lines, 2));
        assertEquals("删除选中的2条记录后将无法恢复，确定要删除该记录吗？",
                lines.get(2).getJSONArray("confirms").getJSONObject(0).getString("text"));
        assertEquals("删除成功", notice(lines, 4));
        assertEquals("[{\"id\":803,\"serial_no\":\"S3\"}]", rows(lines, 5).toJSONString());
        assertEquals("[{\"id\":812,\"serial_no\":\"S1\"},{\"id\":813,\"serial_no\":\"S3\"}]", rows(lines, 6).toJSONString());
        assertEquals(0, rows(lines, 7).size());
        assertEquals(1, rows(lines, 8).size());
        assertEquals(0, rows(lines, 9).size());
    }

    /** Selected files open in the document viewer; a bill opens its linked vouchers; an invoice its detail. */
    @Test
    void viewsDocuments() throws Exception {
        List<JSONObject> lines = run("pre-view");
        assertEquals("请勾选要调阅的数据", notice(lines, 2));
        assertEquals("{\"voucherId\":[601,602]}", shown(lines, 3).getString("params"));
        // the link row without a voucher is left out
        assertEquals("{\"voucherId\":[502]}", shown(lines, 4).getString("params"));
        // the type-10 invoice has no detail form, so only its voucher link shows
        JSONArray invoices = listRows(lines.get(4).getJSONObject("pages").getJSONObject("page8"));
        assertEquals("[\"viewinvoice\"]", invoices.getJSONObject(1).getString("eafc_listoperationcolumnap"));
        assertEquals("[\"viewvoucher\"]", invoices.getJSONObject(2).getString("eafc_listoperationcolumnap"));
        assertEquals("eafc_invoice_detail_air", shown(lines, 6).getString("formId"));
        assertEquals("{\"serialNo\":\"S2\",\"invoiceType\":\"28\"}", shown(lines, 6).getString("params"));
        assertEquals("{\"voucherId\":[801],\"sourceType\":3}", shown(lines, 7).getString("params"));
    }

    /**
     * The ledger list's entry (detail) columns start hidden; its show and hide items show and hide them. A shown
     * detail line's link and selection act on its ledger.
     */
    @Test
    void showsAndHidesTheLedgerDetailColumns() throws Exception {
        List<JSONObject> lines = run("pre-ledger-columns");
        JSONObject opened = listRows(lines.get(0).getJSONObject("pages").getJSONObject("page3")).getJSONObject(0);
        assertFalse(opened.containsKey("eafc_entryentity.eafc_abstract"));
        // each detail line is a row of its own, the ledger's header repeated; a ledger without lines shows once
        JSONArray shown = listRows(lines.get(1));
        assertEquals(3, shown.size());
        assertEquals("ZZ-001", shown.getJSONObject(1).getString("eafc_file_code"));
        assertEquals("6602", shown.getJSONObject(0).getString("eafc_entryentity.eafc_account_code"));
        assertEquals("5000.00", shown.getJSONObject(0).getString("eafc_entryentity.eafc_debit"));
        assertEquals("1002", shown.getJSONObject(1).getString("eafc_entryentity.eafc_account_code"));
        assertEquals("5000.00", shown.getJSONObject(1).getString("eafc_entryentity.eafc_credit"));
        assertEquals("ZZ-002", shown.getJSONObject(2).getString("eafc_file_code"));
        // a shown row's link and selection act on its ledger, each ledger selected once
        assertEquals(4731L, shown(lines, 3).getLongValue("pkId"));
        assertEquals(4732L, shown(lines, 4).getLongValue("pkId"));
        assertEquals("[4731,4732]", lines.get(4).getJSONObject("controls").getJSONObject("billlistap")
                .getString("selectedRows"));
        assertEquals(2, listRows(lines.get(5)).size());
        assertFalse(listRows(lines.get(5)).getJSONObject(0).containsKey("eafc_entryentity.eafc_abstract"));
        assertEquals(4732L, shown(lines, 7).getLongValue("pkId"));
    }

    /** The rows a page's bill list shows. */
    static JSONArray listRows(JSONObject page) {
        return page.getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows");
    }

    /** The scan-into-box page opens from the list; its "scan_on" answer is announced. */
    @Test
    void scansFilesIntoABox() throws Exception {
        List<JSONObject> lines = run("pre-scan-box");
        assertEquals("{\"source\":\"fpy_scan_box\"}", shown(lines, 2).getString("params"));
        assertEquals("装盒成功", notice(lines, 3));
        assertEquals(null, notice(lines, 5));
    }

    /**
     * Only records from an enabled integration system are re-collected; their last collect logs give one period
     * project per org, book type, content and period, run at once against the source for just those bills.
     */
    @Test
    void reCollectsRecordsFromTheIntegrationSource() throws Exception {
        List<JSONObject> lines = Scripts.run("pre-recollect", Collections.<String, Object>singletonMap("port", Scripts.freePort()));
        assertEquals("请选择数据", notice(lines, 2));
        // the manual voucher M-3 does not come from an integration system
        assertEquals("请选择从集成平台采集的数据", notice(lines, 3));
        assertEquals("操作成功，请到系统设置->集成设置->方案执行日志页面中查看采集进度。", notice(lines, 4));
        JSONObject project = rows(lines, 5).getJSONObject(0);
        assertEquals("重新采集-总公司档案_默认账簿_凭证_202401", project.getString("name"));
        assertEquals("V-2,V-1", project.getString("eafc_entryentity_content.eafc_content_param_tag"));
        // the source holds three vouchers of the period; only the two selected are collected again
        JSONObject log = rows(lines, 6).getJSONObject(0);
        assertEquals(3, log.getIntValue("eafc_total_count"));
        assertEquals(2, log.getIntValue("eafc_sucess_count"));
        assertEquals(4, rows(lines, 7).size());
        assertEquals("[{\"eafc_filename\":\"V1.pdf\"},{\"eafc_filename\":\"V2.pdf\"}]", rows(lines, 8).toJSONString());
    }

    static JSONObject shown(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONArray("shown").getJSONObject(0);
    }
}
