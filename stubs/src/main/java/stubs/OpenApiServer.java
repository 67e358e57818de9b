// Replacement for another tenant's platform OpenAPI (app token, login, archive status push-back, should-archive vouchers), on 127.0.0.1.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Apps are registered with appId, appSecret and accountId; tokens it issues are checked on later calls. */
public final class OpenApiServer implements AutoCloseable {

    private final HttpServer server;
    private final JSONArray apps;
    /** Should-archive vouchers it holds: {orgNumber, bookNo, period, id, fileSign, fileCode}. */
    private final JSONArray records;
    private final Map<String, JSONObject> appTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** Status pushes received, in order. */
    public final List<JSONObject> pushed = new ArrayList<>();

    public OpenApiServer(int port, JSONArray apps) throws IOException {
        this(port, apps, null);
    }

    public OpenApiServer(int port, JSONArray apps, JSONArray records) throws IOException {
        this.apps = apps == null ? new JSONArray() : apps;
        this.records = records == null ? new JSONArray() : records;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject body = JSON.parseObject(read(ex.getRequestBody()));
        String path = ex.getRequestURI().getPath();
        JSONObject reply = new JSONObject();
        if (path.endsWith("/api/getAppToken.do")) {
            JSONObject app = app(body.getString("appId"));
            if (app != null && app.getString("appSecret").equals(body.getString("appSecret"))
                    && app.getString("accountId").equals(body.getString("accountId"))) {
                String token = UUID.randomUUID().toString();
                appTokens.put(token, app);
                ok(reply, "app_token", token);
            } else {
                fail(reply, "appId or appSecret invalid");
            }
        } else if (path.endsWith("/api/login.do")) {
            JSONObject app = appTokens.get(String.valueOf(body.getString("apptoken")));
            if (app != null && app.getString("accountId").equals(body.getString("accountId")) && body.getString("user") != null) {
                String token = UUID.randomUUID().toString();
                accessTokens.put(token, body.getString("user"));
                ok(reply, "access_token", token);
            } else {
                fail(reply, "apptoken invalid");
            }
        } else if (path.endsWith("/kapi/v2/aef/record/status")) {
            String query = ex.getRequestURI().getQuery();
            String token = query == null ? null : query.replaceFirst(".*access_token=", "");
            if (token != null && accessTokens.containsKey(token)) {
                synchronized (pushed) {
                    pushed.add(body);
                }
                reply.put("status", true);
            } else {
                fail(reply, "access_token invalid");
            }
        } else if (path.endsWith("/kapi/v2/aef/totalCount/docType/voucher")) {
            if (accessTokens.containsKey(String.valueOf(ex.getRequestHeaders().getFirst("access_token")))) {
                JSONArray matching = new JSONArray();
                for (Object o : records) {
                    JSONObject r = (JSONObject) o;
                    if (r.getString("orgNumber").equals(body.getString("orgNumber")) && r.getString("bookNo").equals(body.getString("bookNo"))
                            && r.getString("period").equals(body.getString("period"))) {
                        matching.add(r);
                    }
                }
                int size = body.getIntValue("pageSize");
                int from = Math.min((body.getIntValue("pageNum") - 1) * size, matching.size());
                JSONObject data = new JSONObject();
                data.put("item", new JSONArray(matching.subList(from, Math.min(from + size, matching.size()))));
                reply.put("status", "true");
                reply.put("data", data);
            } else {
                fail(reply, "access_token invalid");
            }
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        SourceServer.bytes(ex, reply.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    private JSONObject app(String appId) {
        for (int i = 0; i < apps.size(); i++) {
            if (apps.getJSONObject(i).getString("appId").equals(appId)) {
                return apps.getJSONObject(i);
            }
        }
        return null;
    }

    private static void ok(JSONObject reply, String key, String token) {
        JSONObject data = new JSONObject();
        data.put(key, token);
        reply.put("state", "success");
        reply.put("data", data);
    }

    private static void fail(JSONObject reply, String message) {
        reply.put("state", "error");
        reply.put("message", message);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
