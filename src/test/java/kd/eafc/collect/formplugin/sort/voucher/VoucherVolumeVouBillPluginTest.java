package kd.eafc.collect.formplugin.sort.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user adds a volume header from the organizing workspace and opens it to add files, marks an existing volume (a second mark is cancelled) and views it. */
class VoucherVolumeVouBillPluginTest {

    @Test
    void addsMarksAndViewsVolumes() throws Exception {
        List<JSONObject> lines = Scripts.run("vol-header", Collections.<String, Object>emptyMap());

        assertEquals("请选择要编辑的数据", lines.get(1).getJSONArray("notifications").getJSONObject(0).getString("text"));
        // the add form takes the user's archive org and the default book type
        JSONObject addForm = lines.get(2).getJSONObject("pages").getJSONObject("page5").getJSONObject("values");
        assertEquals(7L, addForm.getLongValue("eafc_arcorg"));
        assertEquals(300L, addForm.getLongValue("eafc_eafc_book_type"));
        // the month is required for vouchers
        assertEquals("月份不能为空", lines.get(4).getJSONObject("operation").getString("message"));
        assertEquals(2, lines.get(5).getJSONObject("values").getIntValue("eafc_book"));
        // the saved volume, still without files, opens in the volume deal form
        assertEquals("eafc_voucher_deal", lines.get(7).getJSONArray("shown").getJSONObject(0).getString("formId"));
        assertEquals("文件缺失：缺第3号凭证", lines.get(13).getJSONObject("pages").getJSONObject("page7")
                .getJSONObject("values").getString("eafc_maskmsg"));
        // the pop's cancel closes it without data: the mask stays
        assertTrue(lines.get(16).getBooleanValue("closed"));
        assertNull(lines.get(16).get("returnData"));
        assertNull(lines.get(16).get("pages"));
        assertEquals("VIEW", lines.get(19).getJSONArray("shown").getJSONObject(0).getString("status"));

        JSONArray volumes = lines.get(20).getJSONArray("rows");
        assertEquals("文件缺失：缺第3号凭证", volumes.getJSONObject(0).getString("eafc_maskmsg"));
        JSONObject added = volumes.getJSONObject(1);
        assertEquals("0002", added.getString("eafc_eafc_volume"));
        assertEquals("档案组织一2024年3月凭证", added.getString("eafc_volume_name"));
        assertEquals("张三", added.getString("eafc_volume_user"));
        // both volumes now count two books in March
        assertEquals(2, volumes.getJSONObject(0).getIntValue("eafc_book_total"));
        assertEquals(2, lines.get(21).getJSONArray("rows").size());
    }
}
