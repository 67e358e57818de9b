/*
 * Drives four scripted sort-list scenarios (vol-build, vol-select, vol-remove, vol-smart) through
 * Scripts.run and reads each step's JSON output. The notice helper takes a one-based step number
 * while direct lines.get calls take zero-based indexes, so notice(lines, 4, ...) and lines.get(3)
 * name the same step. Assertions cover the refusal notices, the volume rows each build writes and
 * the file rows that point back to their volume by id and serial number.
 */
package kd.eafc.collect.formplugin.sort.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user puts selected vouchers of the sort list into a new volume or into an existing one. */
class VoucherSortListPluginTest {

    /**
     * Takes a one-based step; with a page id it reads that sub-page of the step instead of the
     * step's top level, and it returns only the first notification's text.
     */
    static String notice(List<JSONObject> lines, int step, String page) {
        JSONObject line = lines.get(step - 1);
        if (page != null) {
            line = line.getJSONObject("pages").getJSONObject(page);
        }
        // A step without notifications gives a null array here and the call throws, failing the
        // test.
        return line.getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    @Test
    void buildsNewVolumeFromSelectedVouchers() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-build", Collections.<String, Object>emptyMap());

        // The first build attempt is refused with the select-a-record notice before the build form
        // opens at step 3.
        assertEquals("请选择一条记录！", notice(lines, 2, null));
        JSONObject form = lines.get(2).getJSONObject("pages").getJSONObject("page5").getJSONObject("values");
        // The range joins the first and last voucher codes with a hyphen: 记-1 and 记-3 give
        // "记-1-记-3" over three files.
        assertEquals("记-1-记-3", form.getString("eafc_billnumrange"));
        assertEquals(3, form.getIntValue("eafc_filecount"));
        // The save notice is read from sub-page page2 of step 4, not from the step's top level.
        assertEquals("保存成功", notice(lines, 4, "page2"));

        // lines.get(4) is step 5; row 1 is the newly built volume, numbered "0002" with 6 pages.
        JSONObject volume = lines.get(4).getJSONArray("rows").getJSONObject(1);
        assertEquals("0002", volume.getString("eafc_eafc_volume"));
        assertEquals(6, volume.getIntValue("eafc_pagecount"));
        assertEquals("2", volume.getString("fpy_volume_mode"));
        // the vouchers are in the volume in voucher-number order
        JSONArray files = lines.get(5).getJSONArray("rows");
        // Serial numbers follow voucher-number order, not row order: row 0 gets 3 and row 1 gets
        // 1.
        assertEquals(3, files.getJSONObject(0).getIntValue("eafc_volume_serial_no"));
        assertEquals(1, files.getJSONObject(1).getIntValue("eafc_volume_serial_no"));
        assertEquals(volume.getLong("id"), files.getJSONObject(2).getLong("eafc_volume_relationid"));
        assertEquals("3", lines.get(6).getJSONArray("rows").getJSONObject(0).getString("eafc_data_stauts"));
        // matching with no voucher selected opens nothing and fails nothing
        assertNull(lines.get(7).getString("error"));
        assertNull(lines.get(7).getJSONArray("shown"));
    }

    @Test
    void addsSelectedVouchersToChosenVolume() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-select", Collections.<String, Object>emptyMap());

        // Adding without choosing a volume is refused at step 3; the add at step 4 is then saved.
        assertEquals("请选择卷", notice(lines, 3, null));
        assertEquals("已保存", notice(lines, 4, null));
        JSONObject volume = lines.get(4).getJSONArray("rows").getJSONObject(0);
        assertEquals(2, volume.getIntValue("eafc_filecount"));
        // After the add, volume 501 holds two files whose range runs from 记-2 to 记-3.
        assertEquals("记-2-记-3", volume.getString("eafc_billnumrange"));
        JSONArray files = lines.get(5).getJSONArray("rows");
        assertEquals(501L, files.getJSONObject(0).getLongValue("eafc_volume_relationid"));
        // The second file row is not placed in any volume, so its relation id is 0.
        assertEquals(0L, files.getJSONObject(1).getLongValue("eafc_volume_relationid"));
        assertEquals(1, files.getJSONObject(2).getIntValue("eafc_volume_serial_no"));
        // a voucher of 2024-12-30 (a week that counts to 2025) is offered the volumes of 2024
        String picker = lines.get(6).getJSONArray("shown").getJSONObject(0).getString("pageId");
        // The picker's page id comes from the shown form, and its offered rows are read from that
        // page of the same step.
        JSONArray offered = lines.get(6).getJSONObject("pages").getJSONObject(picker).getJSONObject("controls").getJSONObject("eafc_billlistap").getJSONArray("rows");
        // Two volumes are offered for the voucher of 2024-12-30, the second with id 4502.
        assertEquals(2, offered.size());
        assertEquals(4502L, offered.getJSONObject(1).getLongValue("id"));
    }

    /** A user flags hand-entered vouchers as removed with a reason; online-received ones are refused. */
    @Test
    void flagsVouchersRemovedWithReason() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-remove", Collections.<String, Object>emptyMap());

        // A selection holding an online-received voucher is refused before the confirm form opens
        // at step 3.
        assertEquals("选择数据中存在在线接收数据，不可移除。", notice(lines, 2, null));
        assertEquals("eafc_remove_confirm", lines.get(2).getJSONArray("shown").getJSONObject(0).getString("formId"));
        assertEquals("标识移除成功", notice(lines, 5, "page2"));
        // Rows 0 and 1 are flagged and carry the reason; row 2 keeps its flag false.
        JSONArray vouchers = lines.get(5).getJSONArray("rows");
        assertEquals(true, vouchers.getJSONObject(0).getBooleanValue("eafc_remove_symbol"));
        assertEquals("重复采集", vouchers.getJSONObject(1).getString("eafc_remove_reason"));
        assertEquals(false, vouchers.getJSONObject(2).getBooleanValue("eafc_remove_symbol"));
        assertEquals("重复采集", lines.get(6).getJSONArray("rows").getJSONObject(0).getString("eafc_remove_reason"));
    }

    /** Smart volume building groups the selected vouchers by the scheme's dimension into new volumes. */
    @Test
    void buildsVolumesBySchemeDimensions() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-smart", Collections.<String, Object>emptyMap());
        // Smart building with nothing selected is refused with the same notice as the plain build.
        assertEquals("请选择一条记录！", notice(lines, 2, null));
        // the user's scheme is disabled until the user enables it on the scheme list
        assertEquals("没有可用的组卷规则，请先进行配置", notice(lines, 3, null));
        assertEquals("操作成功", notice(lines, 6, null));
        JSONArray volumes = lines.get(6).getJSONArray("rows");
        // Two volumes result: one covering 记-1 to 记-3, the other holding a single file.
        assertEquals(2, volumes.size());
        assertEquals("记-1-记-3", volumes.getJSONObject(0).getString("eafc_billnumrange"));
        assertEquals(1, volumes.getJSONObject(1).getIntValue("eafc_filecount"));
        assertEquals("2", volumes.getJSONObject(1).getString("fpy_volume_mode"));
        JSONArray files = lines.get(7).getJSONArray("rows");
        // the online voucher forms a volume of its own
        assertEquals(volumes.getJSONObject(1).getLong("id"), files.getJSONObject(3).getLong("eafc_volume_relationid"));
        assertEquals(1, files.getJSONObject(1).getIntValue("eafc_volume_serial_no"));
    }
}
