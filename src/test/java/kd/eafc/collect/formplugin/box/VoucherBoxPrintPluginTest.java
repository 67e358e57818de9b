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

/** H5: a user prints the spine and the cover of boxed volumes from the organizing workspace. */
public class VoucherBoxPrintPluginTest {

    /** The bills the print service wrote to the file the step's page opened. */
    public static JSONArray printedBills(JSONObject line) throws Exception {
        String url = line.getJSONArray("urls").getString(0);
        return JSON.parseArray(IOUtils.toString(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url),
                StandardCharsets.UTF_8)).getJSONObject(0).getJSONArray("bills");
    }

    @Test
    void printsSpineAndCover() throws Exception {
        List<JSONObject> lines = Scripts.run("box-print", Collections.<String, Object>emptyMap());
        for (int i = 2; i < 5; i++) System.out.println(printedBills(lines.get(i)).toJSONString());
    }
}
