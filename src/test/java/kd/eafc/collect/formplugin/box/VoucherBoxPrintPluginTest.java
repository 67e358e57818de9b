package kd.eafc.collect.formplugin.box;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import stubs.Scripts;

/** A user prints the spine and the cover of volumes from the organizing workspace. */
public class VoucherBoxPrintPluginTest {

    /** The bills the print service wrote to the file the step's page opened. */
    public static JSONArray printedBills(JSONObject line) throws Exception {
        String url = line.getJSONArray("urls").getString(0);
        return JSON.parseArray(IOUtils.toString(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url),
                StandardCharsets.UTF_8)).getJSONObject(0).getJSONArray("bills");
    }

    static JSONObject volume(JSONArray bills, int i) {
        return bills.getJSONObject(i).getJSONObject("dataSources").getJSONArray("eafc_volume").getJSONObject(0);
    }

    @Test
    void printsSpineAndCover() throws Exception {
        List<JSONObject> lines = Scripts.run("box-print", Collections.<String, Object>emptyMap());

        // only boxed volumes get a spine
        assertEquals("档案号为[JZ-0003]的案卷未装盒，不能执行打印操作",
                lines.get(1).getJSONArray("notifications").getJSONObject(0).getString("text"));
        JSONArray spine = printedBills(lines.get(2));
        assertEquals(2, spine.size());
        assertEquals("QZ01、2024-03-01~2024-03-15、记、1-50", volume(spine, 0).getString("eafc_save_location"));
        assertEquals("QZ01、2024-03-16~2024-03-31、收、51-80", volume(spine, 1).getString("eafc_save_location"));
        assertEquals("2024年03月01日", volume(spine, 0).getString("eafc_billdatestart"));

        JSONArray cover = printedBills(lines.get(3));
        JSONObject first = volume(cover, 0);
        assertEquals("J001", first.getString("billno"));
        assertEquals("记", first.getString("billstatus"));
        assertEquals("2024 年 03 月共2册   本卷装第1册", first.getString("eafc_errmsg"));
        assertEquals("2024 年 03 月 01 日起至2024 年 03 月 15 日止", first.getString("eafc_maskmsg"));
        assertEquals("QZ01、2024-03-01~2024-03-15、记、自 1号至50 号", first.getString("eafc_save_location"));
        // two vouchers with five files: three attachments
        assertEquals(2, first.getIntValue("eafc_certificates"));
        assertEquals(3, first.getIntValue("eafc_attachmentcount"));
        assertEquals("101", cover.getJSONObject(0).getJSONObject("dataSources").getJSONArray("customData")
                .getJSONObject(0).getString("eafc_volume_id"));
        assertEquals("付", volume(cover, 1).getString("billstatus"));
    }

    @Test
    void printsFileNumberRangeOfEachVolume() throws Exception {
        List<JSONObject> lines = Scripts.run("box-print", Collections.<String, Object>emptyMap());
        // voucher numbers 1 and 50 are no match inside "PZ001-PZ050": the range comes from the file codes
        assertEquals("本册至第 PZ001 号至第 PZ050 号", volume(printedBills(lines.get(5)), 0).getString("eafc_billnumrange"));
        // a volume without vouchers is printed too, with an empty range and type
        JSONArray bills = printedBills(lines.get(6));
        assertEquals("本册至第  号至第  号", volume(bills, 1).getString("eafc_billnumrange"));
        assertEquals("", volume(bills, 1).getString("eafc_voucher_type"));
    }
}
