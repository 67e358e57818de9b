/*
 * Runs the box-unbind script and checks its three notices in order: a selection that is in no box,
 * a box that is still shelved, then a successful unbind. The volume, file and box rows read
 * afterwards show what the unbind changed.
 */
package kd.eafc.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user unbinds volumes from their box in the organizing workspace. */
class VoucherVolumeBoxServiceImplTest {

    /**
     * Returns the text of the first notification a script step produced.
     */
    static String notice(JSONObject line) {
        return line.getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    @Test
    void unbindsVolumesFromTheirBox() throws Exception {
        List<JSONObject> lines = Scripts.run("box-unbind", Collections.<String, Object>emptyMap());

        assertEquals("所选案卷未装盒", notice(lines.get(1)));
        assertEquals("档案盒QZ01-2024-0002已上架,请先下架后再解绑", notice(lines.get(2)));
        assertEquals("解绑档案盒成功", notice(lines.get(3)));

        // Volumes 0 and 1 were unbound, so their box id reads 0 and their box number is empty,
        // while volumes 2 and 3 keep boxes 301 and 302.
        JSONArray volumes = lines.get(4).getJSONArray("rows");
        assertEquals(0, volumes.getJSONObject(0).getLongValue("eafc_box"));
        assertEquals("", volumes.getJSONObject(1).getString("eafc_boxnumber"));
        assertEquals(301, volumes.getJSONObject(2).getLongValue("eafc_box"));
        assertEquals(302, volumes.getJSONObject(3).getLongValue("eafc_box"));
        JSONArray files = lines.get(5).getJSONArray("rows");
        // File 1 left its box and its box status became 1, while file 2 stays in box 301.
        assertEquals(0, files.getJSONObject(1).getLongValue("eafc_box"));
        assertEquals("1", files.getJSONObject(1).getString("eafc_box_status"));
        assertEquals(301, files.getJSONObject(2).getLongValue("eafc_box"));
        // the box keeps the one volume and file left in it
        JSONObject box = lines.get(6).getJSONArray("rows").getJSONObject(0);
        assertEquals(1, box.getIntValue("eafc_book"));
        assertEquals(1, box.getIntValue("eafc_billcount"));
    }
}
