/*
 * Starts the "file-server" script with four free ports passed by name, and checks the
 * connection-test notice of each FTP, SFTP, S3 and NFS configuration, a success followed by a
 * failure where both are run. The last snapshot lists the four saved servers. notice is shared
 * with the other integrate tests.
 */
package kd.eafc.collect.formplugin.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** A user configures FTP, SFTP, S3 and NFS file servers and tests each connection. */
class FileServerFormPluginTest {

    /**
     * Takes a one-based step and returns the first notification's text, or null if the step showed
     * none.
     */
    static String notice(List<JSONObject> lines, int step) {
        JSONArray notifications = lines.get(step - 1).getJSONArray("notifications");
        return notifications == null ? null : notifications.getJSONObject(0).getString("text");
    }

    @Test
    void testsConnectionsAgainstRealServers() throws Exception {
        Map<String, Object> ports = new HashMap<>();
        // Each key gets its own free port, and the script receives these ports by the same key
        // names.
        for (String key : new String[] {"ftp", "sftp", "s3", "closed"}) {
            ports.put(key, Scripts.freePort());
        }
        List<JSONObject> lines = Scripts.run("file-server", ports);

        assertEquals("请先保存单据。", notice(lines, 2));
        assertEquals("连接成功", notice(lines, 10));
        assertEquals("连接失败", notice(lines, 12));
        assertEquals("连接失败", notice(lines, 15));
        assertEquals("连接成功", notice(lines, 24));
        assertEquals("连接失败", notice(lines, 26));
        // An empty bucket is refused before the S3 connection is tried.
        assertEquals("存储桶不能为空。", notice(lines, 34));
        assertEquals("连接成功", notice(lines, 37));
        assertEquals("连接失败", notice(lines, 39));
        // The NFS service never reports a connection.
        assertEquals("连接失败", notice(lines, 45));

        // The last step (index 45) lists the four saved servers in list order, the S3 one being
        // third.
        JSONArray rows = lines.get(45).getJSONArray("rows");
        assertEquals(4, rows.size());
        assertEquals("FS-S3", rows.getJSONObject(2).getString("number"));
        assertEquals("archive", rows.getJSONObject(2).getString("eafc_fs_bucket"));
    }
}
