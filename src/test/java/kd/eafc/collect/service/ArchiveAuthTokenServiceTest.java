/*
 * Runs the recv-token script with a current timestamp and MD5 signatures, and checks the result of
 * each token request in order. The first two requests are valid, one made through the service and
 * one through the servlet. Both must get bearer tokens, and the two tokens must differ. Each later
 * request breaks one rule and must get the listed error code.
 */
package kd.eafc.collect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** An archiving client signs its code and gets an access token from the tenant's OpenAPI, by service and by servlet. */
class ArchiveAuthTokenServiceTest {

    /**
     * Script steps are counted from 1, so step 1 is the first output line.
     */
    static JSONObject result(List<JSONObject> lines, int step) {
        return lines.get(step - 1).getJSONObject("result");
    }

    @Test
    void issuesTokenForSignedClientAndRefusesBadRequests() throws Exception {
        Map<String, Object> values = new HashMap<>();
        long ts = System.currentTimeMillis();
        // Ten minutes before now, giving a correctly signed request that must still be refused
        // with 1003.
        long oldTs = ts - 10 * 60 * 1000L;
        values.put("port", Scripts.freePort());
        values.put("ts", ts);
        // Each sign is the MD5 hex of a fixed prefix followed by the timestamp. sign2 uses another
        // app's prefix, so it is refused with 1002.
        values.put("sign1", DigestUtils.md5Hex("arc-01s3cret" + ts));
        values.put("sign2", DigestUtils.md5Hex("arc-02other" + ts));
        values.put("oldTs", oldTs);
        values.put("oldSign", DigestUtils.md5Hex("arc-01s3cret" + oldTs));
        List<JSONObject> lines = Scripts.run("recv-token", values);

        JSONObject byService = result(lines, 1);
        assertEquals("0000", byService.getString("errcode"));
        assertEquals("bearer", byService.getString("tokenType"));
        // Tokens are issued for 43200 seconds, that is 12 hours.
        assertEquals(43200, byService.getIntValue("expiresTime"));
        assertNotNull(byService.getString("accessToken"));
        JSONObject byServlet = result(lines, 2);
        assertEquals("0000", byServlet.getString("errcode"));
        // Each request gets a fresh token, so the service token and the servlet token differ.
        assertNotEquals(byService.getString("accessToken"), byServlet.getString("accessToken"));

        assertEquals("1002", result(lines, 3).getString("errcode"));   // signed with another app's secret
        assertEquals("1001", result(lines, 4).getString("errcode"));   // app disabled
        assertEquals("1000", result(lines, 5).getString("errcode"));   // empty sign
        assertEquals("1009", result(lines, 6).getString("errcode"));   // the platform refuses the app's account
        assertEquals("1000", result(lines, 7).getString("errcode"));   // empty body
        assertEquals("1003", result(lines, 8).getString("errcode"));   // a request signed ten minutes ago, sent again
        assertEquals("1003", result(lines, 9).getString("errcode"));
    }
}
