// Replacement for the legacy ERP's archive OpenAPI facade on 127.0.0.1: should-archive vouchers and archive-complete status.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers a POST of {user, password, ..., api, data: "<json>"} when user and password match the script's entry.
 * "records": [{orgNo, period (yyyyMM), businessType, id, fileSign, fileCode}] are the vouchers due;
 * "incomplete": ["orgNo-period"] are the org periods whose archiving the ERP reports as not complete.
 * Replies nest JSON in text as the ERP does: {errCode, data: "{result: \"...\"}"}.
 */
public final class ErpServer implements AutoCloseable {

    private final HttpServer server;
    private final JSONObject config;

    public ErpServer(int port, JSONObject config) throws IOException {
        this.config = config;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject body = JSON.parseObject(OpenApiServer.read(ex.getRequestBody()));System.err.println("DBG "+body);
        JSONObject reply = new JSONObject();
        String api = String.valueOf(body.getString("api"));
        JSONObject result = new JSONObject();
        if (!config.getString("user").equals(body.getString("user")) || !config.getString("password").equals(body.getString("password"))) {
            reply.put("errCode", 1);
            reply.put("errMsg", "login failed");
        } else if (api.endsWith("getVoucherByOrgAndPorid")) {
            JSONObject q = JSON.parseArray(body.getString("data")).getJSONObject(0);
            JSONArray items = new JSONArray();
            for (Object o : config.getJSONArray("records")) {
                JSONObject r = (JSONObject) o;
                if (r.getString("orgNo").equals(q.getString("orgNo")) && r.getString("period").equals(q.getString("period"))
                        && r.getString("businessType").equals(q.getString("businessType"))) {
                    items.add(r);
                }
            }
            JSONObject inner = new JSONObject();
            inner.put("data", items);
            result.put("result", inner.toJSONString());
        } else if (api.endsWith("getArchiveCompleteStatue")) {
            JSONArray errors = new JSONArray();
            JSONArray incomplete = config.getJSONArray("incomplete") == null ? new JSONArray() : config.getJSONArray("incomplete");
            for (Object o : JSON.parseArray(body.getString("data")).getJSONArray(0)) {
                JSONObject q = (JSONObject) o;
                // the ERP reads the year and month (yyyyMM) at the start of the period it is sent
                if (incomplete.contains(q.getString("orgNo") + "-" + q.getString("period").substring(0, 6))) {
                    JSONObject e = new JSONObject();
                    e.put("seq", q.getString("seq"));
                    e.put("status", "1");
                    e.put("msg", q.getString("orgNo") + " " + q.getString("period") + " 未结账");
                    errors.add(e);
                }
            }
            JSONObject inner = new JSONObject();
            inner.put("status", errors.isEmpty() ? "0" : "1");
            inner.put("data", errors.toJSONString());
            result.put("result", inner.toJSONString());
        } else {
            reply.put("errCode", 1);
            reply.put("errMsg", "unknown api " + api);
        }
        if (!reply.containsKey("errCode")) {
            reply.put("errCode", 0);
            reply.put("data", result.toJSONString());
        }
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
