package kd.eafc.collect.formplugin.box;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user puts selected vouchers (and their related invoice) into a new box from the pre-archive list. */
public class VoucherBoxFormPluginTest {

    /** The first notification a step's page (or the named page) shows. */
    public static String notice(JSONObject line, String page) {
        JSONObject view = page == null ? line : line.getJSONObject("pages").getJSONObject(page);
        return view.getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    @Test
    void putsFilesIntoNewBox() throws Exception {
        List<JSONObject> lines = Scripts.run("box-new", Collections.<String, Object>emptyMap());

        // a file already in a box stops the whole selection
        assertEquals("文件编号为[PZ-003]的档案已装盒，请不要重复装盒", notice(lines.get(2), null));
        JSONObject box = lines.get(3).getJSONObject("pages").getJSONObject("page6").getJSONObject("values");
        assertEquals("QZ01-2024-0001", box.getString("eafc_box_num"));
        assertEquals("2024年3月记-1", box.getString("eafc_box_name"));
        assertEquals("3", box.getString("eafc_month"));
        // only the invoice in status 4 follows its voucher
        assertEquals("[401]", lines.get(3).getJSONArray("shown").getJSONObject(0).getJSONObject("params").getString("invoiceIds"));
        // another archive org gives another box number
        assertEquals("QZ02-2024-0001", lines.get(4).getJSONObject("values").getString("eafc_box_num"));
        assertEquals(true, lines.get(6).getBooleanValue("closed"));
        assertEquals("装盒成功", notice(lines.get(6), "page5"));

        JSONObject saved = lines.get(9).getJSONArray("rows").getJSONObject(0);
        assertEquals("2024年3月凭证盒", saved.getString("eafc_box_name"));
        assertEquals(3, saved.getIntValue("eafc_billcount"));
        long boxId = saved.getLongValue("id");
        JSONArray files = lines.get(7).getJSONArray("rows");
        for (int i = 0; i < 2; i++) {
            assertEquals(boxId, files.getJSONObject(i).getLongValue("eafc_box"));
            assertEquals("QZ02-2024-0001", files.getJSONObject(i).getString("eafc_box_no"));
            assertEquals("2", files.getJSONObject(i).getString("eafc_box_status"));
        }
        assertEquals(309, files.getJSONObject(2).getLongValue("eafc_box"));
        JSONArray invoices = lines.get(8).getJSONArray("rows");
        assertEquals(boxId, invoices.getJSONObject(0).getLongValue("eafc_box"));
        assertEquals(0, invoices.getJSONObject(1).getLongValue("eafc_box"));

        // invoices alone: the form is filled from them and the save puts them into the new box
        assertNull(lines.get(10).get("error"));
        assertEquals("发票3", lines.get(10).getJSONObject("values").getString("eafc_box_name"));
        assertEquals(11L, lines.get(10).getJSONObject("values").getLongValue("eafc_arcorg"));
        assertNull(lines.get(13).get("error"));
        assertEquals(true, lines.get(13).getBooleanValue("closed"));
        long invoiceBoxId = lines.get(13).getJSONObject("operation").getJSONArray("successPkIds").getLongValue(0);
        assertEquals(invoiceBoxId, lines.get(14).getJSONArray("rows").getJSONObject(0).getLongValue("eafc_box"));
    }

    @Test
    void putsVolumesIntoNewBox() throws Exception {
        List<JSONObject> lines = Scripts.run("box-new-volume", Collections.<String, Object>emptyMap());

        assertEquals("不支持跨月装盒，请选择属期一致的数据", notice(lines.get(2), null));
        // the first volume names the box; the cancelled box keeps the number it took
        JSONObject box = lines.get(3).getJSONObject("values");
        assertEquals("2024年3月凭证第2册", box.getString("eafc_box_name"));
        assertEquals("J001-2024-0003", box.getString("eafc_box_num"));
        assertEquals("装盒成功", notice(lines.get(4), "page3"));

        JSONArray volumes = lines.get(5).getJSONArray("rows");
        long boxId = volumes.getJSONObject(0).getLongValue("eafc_box");
        assertEquals(boxId, volumes.getJSONObject(1).getLongValue("eafc_box"));
        assertEquals("2", volumes.getJSONObject(1).getString("fpy_box_serial"));
        assertEquals(0, volumes.getJSONObject(2).getLongValue("eafc_box"));
        // a deleted file (status 9) stays out of the box
        assertEquals(boxId, lines.get(6).getJSONArray("rows").getJSONObject(1).getLongValue("eafc_box"));
        assertEquals(0, lines.get(6).getJSONArray("rows").getJSONObject(2).getLongValue("eafc_box"));
        JSONObject saved = lines.get(7).getJSONArray("rows").getJSONObject(1);
        assertEquals(2, saved.getIntValue("eafc_book"));
        assertEquals(2, saved.getIntValue("eafc_billcount"));
    }
}
