/*
 * Runs the vol-scan script to check duplicate and empty scans, the building of a volume from
 * scanned vouchers, and the clearing of the scan rows. It then drives ScanVolumeVoucherListPlugin
 * by hand for deletes. Each delete calls beforeDoOperation, removes the rows through
 * DeleteServiceHelper, then calls afterDoOperation with a success result; the plugin cancels the
 * list's own delete and renumbers the rows left on the same page. A second case saves four rows of
 * one page, two voucher and two bill, to show that each scan type keeps its own sequence.
 */
package kd.eafc.collect.formplugin.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.Scripts;

/** A user scans vouchers and builds a volume of them; the scanned-voucher list is licensed. */
class ScanVolumeVoucherListPluginTest {

    /**
     * Takes the first notification's text; with no notifications array the call throws
     * NullPointerException.
     */
    static String notice(JSONObject line) {
        return line.getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    @Test
    void scansVouchersIntoVolume() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-scan", Collections.<String, Object>emptyMap());

        // the scanned-voucher list is refused without a licence
        assertEquals("应用[eafc_collect]未获得许可，请联系管理员购买。", notice(lines.get(1).getJSONObject("pages").getJSONObject("page6")));
        assertEquals("请勿重复扫描数据", notice(lines.get(4)));
        assertEquals("未获取到数据", notice(lines.get(6)));
        assertEquals("3", lines.get(7).getJSONObject("values").getString("fpy_volume_mode"));
        assertEquals("保存成功", notice(lines.get(8).getJSONObject("pages").getJSONObject("page5")));
        JSONObject volume = lines.get(9).getJSONArray("rows").getJSONObject(0);
        assertEquals(2, volume.getIntValue("eafc_filecount"));
        JSONArray vouchers = lines.get(10).getJSONArray("rows");
        assertEquals(volume.getLong("id"), vouchers.getJSONObject(1).getLong("eafc_volume_relationid"));
        // scanned vouchers become paper-held and leave the scan page
        assertEquals("2", vouchers.getJSONObject(0).getString("eafc_entity_status"));
        JSONArray scans = lines.get(11).getJSONArray("rows");
        // After the volume is built, the first scan row's page id reads empty.
        assertEquals("", scans.getJSONObject(0).getString("eafc_page_id"));

        // behind the gate: deleting a scanned row renumbers the rows left on its page
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("eafc_scan_voucher");
        ScanVolumeVoucherListPlugin plugin = new ScanVolumeVoucherListPlugin();
        // The plugin gets a ListView over a bos_list that shows eafc_scan_voucher, so its view
        // calls have a list to act on.
        plugin.setView(new ListView(param));
        Object first = scans.getJSONObject(0).getLong("id");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(first));
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new Delete(), rows);
        plugin.beforeDoOperation(before);
        // beforeDoOperation cancels the operation, so the test must delete the row itself with
        // DeleteServiceHelper before calling afterDoOperation.
        assertTrue(before.isCancel());
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eafc_scan_voucher"), new Object[]{first});
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        // A null source, the operation key delete and a successful result drive the renumbering,
        // after which the row left on the page drops to serial 1.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(null, "delete", result));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(scans.getJSONObject(1).getLong("id"), "eafc_scan_voucher")
                .getInt("eafc_volume_serial_no"));

        // deleting a voucher row and a bill row of one page together renumbers both sequences
        String[] types = {"voucher", "voucher", "bill", "bill"};
        DynamicObject[] page = new DynamicObject[types.length];
        for (int i = 0; i < types.length; i++) {
            page[i] = BusinessDataServiceHelper.newDynamicObject("eafc_scan_voucher");
            // The rows get ids 4001 to 4004, time stamps 100 to 400, and serials from i % 2 + 1
            // that alternate 1, 2, 1, 2. So the vouchers 4001 and 4002 hold serials 1 and 2, and
            // the bills 4003 and 4004 hold serials 1 and 2.
            page[i].set("id", 4001L + i);
            page[i].set("eafc_page_id", "P4");
            page[i].set("eafc_scan_type", types[i]);
            page[i].set("eafc_time_millis", 100L * (i + 1));
            page[i].set("eafc_volume_serial_no", i % 2 + 1);
        }
        SaveServiceHelper.save(page);
        ListSelectedRowCollection both = new ListSelectedRowCollection();
        both.add(new ListSelectedRow(4001L));
        both.add(new ListSelectedRow(4003L));
        // Deleting 4001 and 4003, the serial-1 row of each type, leaves 4002 and 4004 at serial 2
        // until afterDoOperation renumbers both to 1.
        plugin.beforeDoOperation(new BeforeDoOperationEventArgs(new Delete(), both));
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eafc_scan_voucher"), new Object[]{4001L, 4003L});
        plugin.afterDoOperation(new AfterDoOperationEventArgs(null, "delete", result));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(4002L, "eafc_scan_voucher").getInt("eafc_volume_serial_no"));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(4004L, "eafc_scan_voucher").getInt("eafc_volume_serial_no"));
    }
}
