// Replacement for the legacy ERP's archive OpenAPI facade on 127.0.0.1: the vouchers due for archiving.
package stubs;

import java.io.IOException;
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
 * with "status" ("0" = may be archived) and "errorMsg" they answer whether a period may be archived.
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
        JSONObject body = JSON.parseObject(OpenApiServer.read(ex.getRequestBody()));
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
            // per group {seq, orgNo, period, businessType}: the status of the matching record, refused when none
            JSONArray states = new JSONArray();
            String status = "0";
            for (Object g : JSON.parseArray(body.getString("data")).getJSONArray(0)) {
                JSONObject q = (JSONObject) g;
                JSONObject state = new JSONObject();
                state.put("seq", q.getString("seq"));
                state.put("status", "1");
                state.put("errorMsg", "来源系统无此期间数据");
                for (Object o : config.getJSONArray("records")) {
                    JSONObject r = (JSONObject) o;
                    if (r.getString("orgNo").equals(q.getString("orgNo")) && r.getString("period").equals(q.getString("period"))
                            && r.getString("businessType").equals(q.getString("businessType"))) {
                        state.put("status", r.getString("status"));
                        state.put("errorMsg", r.getString("errorMsg"));
                    }
                }
                status = "0".equals(state.getString("status")) ? status : "1";
                states.add(state);
            }
            JSONObject inner = new JSONObject();
            inner.put("status", status);
            inner.put("data", states);
            result.put("result", inner.toJSONString());
        } else {
            reply.put("errCode", 1);
            reply.put("errMsg", "unknown api " + api);
        }
        if (!reply.containsKey("errCode")) {
            reply.put("errCode", 0);
            reply.put("data", result.toJSONString());
        }
        SourceServer.bytes(ex, reply.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
