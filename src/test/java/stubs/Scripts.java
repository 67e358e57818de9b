package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** Runs a test script from src/test/resources/scripts through the start, as a user would. */
public final class Scripts {

    private Scripts() {
    }

    /** Runs scripts/&lt;name&gt;.json with each ${key} replaced by its value; returns one JSON line per step. */
    public static List<JSONObject> run(String name, Map<String, Object> values) throws Exception {
        String text = read("scripts/" + name + ".json");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            text = text.replace("${" + e.getKey() + "}", String.valueOf(e.getValue()));
        }
        try (Host host = new Host(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"))) {
            return host.run(JSON.parseObject(text, Feature.OrderedField));
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String read(String resource) throws IOException {
        try (InputStream in = Scripts.class.getClassLoader().getResourceAsStream(resource)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
