// Replacement for the "aws" image cloud's scan-bill API on 127.0.0.1: signed login token, scan-bill file list, file download.
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Holds the scans of the script's entry: "scans": {scanBillNo: [{fileId, fileName, ffileType, fscanType, fscanOrderNo, content}]}.
 * A login is accepted when sign = md5(clientId + clientSecret + timestamp); its token is required on the other calls.
 */
public final class ImageCloudServer implements AutoCloseable {

    private final HttpServer server;
    private final JSONObject config;
    private final Map<String, Boolean> tokens = new ConcurrentHashMap<>();

    public ImageCloudServer(int port, JSONObject config) throws IOException {
        this.config = config;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = String.valueOf(ex.getRequestURI().getQuery());
        JSONObject body = JSON.parseObject(OpenApiServer.read(ex.getRequestBody()));
        JSONObject reply = new JSONObject();
        if (path.endsWith("/archivebase/scan/login/token")) {
            String clientId = config.getString("clientId");
            if (clientId.equals(body.getString("clientId"))
                    && DigestUtils.md5Hex(clientId + config.getString("clientSecret") + body.getString("timestamp")).equals(body.getString("sign"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, true);
                JSONObject data = new JSONObject();
                data.put("accessToken", token);
                reply.put("errcode", "0000");
                reply.put("data", data);
            } else {
                reply.put("errcode", "1001");
            }
        } else if (!tokens.containsKey(param(query, "access_token"))) {
            reply.put("errcode", "401");
        } else if (path.endsWith("/imgsys/bill/outside/scanbill/getInfo")) {
            JSONArray files = new JSONArray();
            JSONArray scans = config.getJSONObject("scans").getJSONArray(body.getString("fscanBillNo"));
            for (int i = 0; scans != null && i < scans.size(); i++) {
                JSONObject f = (JSONObject) scans.getJSONObject(i).clone();
                f.remove("content");
                files.add(f);
            }
            JSONObject data = new JSONObject();
            data.put("scanOutsideFileVoList", files);
            reply.put("errcode", scans == null ? "2001" : "0000");
            reply.put("data", data);
        } else if (path.endsWith("/imgsys/bill/outside/scanbill/getFile")) {
            for (Object list : config.getJSONObject("scans").values()) {
                for (Object f : (JSONArray) list) {
                    if (((JSONObject) f).getString("fileId").equals(param(query, "fileId"))) {
                        SourceServer.bytes(ex, ((JSONObject) f).getString("content").getBytes(StandardCharsets.UTF_8), "application/octet-stream");
                        return;
                    }
                }
            }
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        SourceServer.bytes(ex, reply.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
