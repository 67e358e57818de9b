// Replacement for the document (file) center (the two endpoints the code calls): stores uploaded files under a new fd, records business associations; on 127.0.0.1.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class DocCenterServer implements AutoCloseable {

    private final HttpServer server;
    /** fd -> file bytes. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Association requests received (bizNo, bizType, rootDirPath, fileFdList ...), in order. */
    public final List<JSONObject> associations = new ArrayList<>();

    public DocCenterServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = read(ex);
        JSONObject reply = new JSONObject();
        reply.put("errcode", "0000");
        reply.put("description", "成功");
        if (path.endsWith("/file/upload")) {
            byte[] file = filePart(body, ex.getRequestHeaders().getFirst("Content-Type"));
            if (file == null) {
                reply.put("errcode", "C0002");
                reply.put("description", "没有文件");
            } else {
                String fd = UUID.randomUUID().toString().replace("-", "");
                files.put(fd, file);
                reply.put("data", fd);
            }
        } else if (path.endsWith("/directory/associated/batch/file")) {
            JSONObject request = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            synchronized (associations) {
                associations.add(request);
            }
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        SourceServer.bytes(ex, reply.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    /** The content of the multipart part named "file", or null. */
    private static byte[] filePart(byte[] body, String contentType) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for (int start = indexOf(body, delimiter, 0); start >= 0; ) {
            int next = indexOf(body, delimiter, start + delimiter.length);
            int headers = indexOf(body, headerEnd, start);
            if (next < 0 || headers < 0 || headers > next) {
                return null;
            }
            String head = new String(body, start, headers - start, StandardCharsets.UTF_8);
            if (head.contains("name=\"file\"")) {
                // the part's content ends with CRLF before the next delimiter
                return Arrays.copyOfRange(body, headers + headerEnd.length, next - 2);
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
