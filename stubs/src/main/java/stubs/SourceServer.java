// Replacement for an integration source system (REST JSON and one SOAP endpoint) on 127.0.0.1: tokens, count, list, files, status pushes.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Holds the records ("records": [{id, organizationNo, period, doctype, ..., file: [{fileName, isMainFile}]}]) and files
 * ("files": {name: text}) of the script's entry. Paths: /auth {appId, appSecret}, /count, /list {currentPage, pageSize, ids},
 * /download {fileName}, /status {request: [...]} (a status push), /files/{name}, /ws (SOAP: the method names one of
 * auth/count/list, its children are the parameters, the reply JSON is the text of the Body). Parameters come from the
 * query string and a JSON body (appId and appSecret else from request headers); count, list and download need a token
 * issued by /auth (accessToken, access_token or token).
 */
public final class SourceServer implements AutoCloseable {

    private final HttpServer server;
    private final JSONObject config;
    private final Map<String, Boolean> tokens = new ConcurrentHashMap<>();

    public SourceServer(int port, JSONObject config) throws IOException {
        this.config = config;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = OpenApiServer.read(ex.getRequestBody());
            if (path.startsWith("/files/")) {
                bytes(ex, file(path.substring("/files/".length())), "application/octet-stream");
                return;
            }
            if (path.endsWith("/ws")) {
                Element call = firstChild(body(body));
                JSONObject params = new JSONObject();
                for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        params.put(n.getLocalName(), n.getTextContent());
                    }
                }
                Object reply = answer("/" + call.getLocalName(), params, null);
                String text = reply == null ? "" : JSON.toJSONString(reply).replace("&", "&amp;").replace("<", "&lt;");
                bytes(ex, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soap:Body>" + text + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8), "text/xml;charset=UTF-8");
                return;
            }
            JSONObject params = body.trim().startsWith("{") ? JSON.parseObject(body) : new JSONObject();
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            for (String key : new String[] {"appId", "appSecret"}) {
                String header = ex.getRequestHeaders().getFirst(key);
                if (header != null && (params.getString(key) == null || params.getString(key).isEmpty())) {
                    params.put(key, header);
                }
            }
            Object reply = answer(path, params, ex.getRequestHeaders().getFirst("accessToken"));
            if (reply instanceof byte[]) {
                bytes(ex, (byte[]) reply, "application/octet-stream");
            } else {
                bytes(ex, JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
            }
        } catch (SecurityException e) {
            status(ex, 401);
        } catch (IllegalArgumentException e) {
            status(ex, 404);
        } catch (Exception e) {
            status(ex, 500);
        }
    }

    private Object answer(String path, JSONObject params, String headerToken) {
        JSONObject reply = new JSONObject(true);
        if (path.endsWith("/auth")) {
            if (config.getString("appId").equals(params.getString("appId")) && config.getString("appSecret").equals(params.getString("appSecret"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, true);
                reply.put("errcode", "0000");
                reply.put("accessToken", token);
                reply.put("expiresTime", 7200);
            } else {
                reply.put("errcode", "1001");
                reply.put("message", "appId or appSecret invalid");
            }
            return reply;
        }
        if (path.endsWith("/status")) {
            reply.put("errcode", params.get("request") instanceof JSONArray ? "0000" : "1002");
            return reply;
        }
        String token = headerToken != null ? headerToken : params.getString("accessToken") != null ? params.getString("accessToken")
                : params.getString("access_token") != null ? params.getString("access_token") : params.getString("token");
        if (token == null || !tokens.containsKey(token)) {
            throw new SecurityException("token");
        }
        if (path.endsWith("/download")) {
            return file(params.getString("fileName"));
        }
        JSONArray matching = new JSONArray();
        String ids = params.getString("ids");
        for (Object o : config.getJSONArray("records") == null ? new JSONArray() : config.getJSONArray("records")) {
            JSONObject r = (JSONObject) o;
            boolean match = ids == null || ids.isEmpty() || ("," + ids + ",").contains("," + r.getString("id") + ",");
            for (String key : new String[] {"organizationNo", "period", "doctype", "bookNo"}) {
                match &= params.getString(key) == null || r.getString(key) == null || r.getString(key).equals(params.getString(key));
            }
            if (match) {
                matching.add(r);
            }
        }
        reply.put("errcode", "0000");
        if (path.endsWith("/count")) {
            reply.put("data", matching.size());
        } else if (path.endsWith("/list")) {
            int page = params.getIntValue("currentPage") < 1 ? 1 : params.getIntValue("currentPage");
            int size = params.getIntValue("pageSize") < 1 ? 100 : params.getIntValue("pageSize");
            int from = Math.min((page - 1) * size, matching.size());
            reply.put("data", new JSONArray(matching.subList(from, Math.min(from + size, matching.size()))));
            reply.put("totalElements", matching.size());
        } else {
            throw new IllegalArgumentException(path);
        }
        return reply;
    }

    private byte[] file(String name) {
        JSONObject files = config.getJSONObject("files");
        if (files == null || name == null || !files.containsKey(name)) {
            throw new IllegalArgumentException(name);
        }
        return files.getString(name).getBytes(StandardCharsets.UTF_8);
    }

    private static Element body(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element envelope = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Body".equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("no Body");
    }

    private static Element firstChild(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("empty Body");
    }

    static void bytes(HttpExchange ex, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void status(HttpExchange ex, int code) throws IOException {
        ex.sendResponseHeaders(code, -1);
        ex.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
