/*
 * Sends HTTP requests through one pooled client shared by every call: JSON POSTs, GETs, SOAP POSTs
 * and multipart uploads each build a request, attach the config from requestConfig (timeouts plus
 * the optional global proxy) and add caller headers. Most then go through execute, which reads the
 * body as text and throws on a non-2xx status; doPostInputException and doHttpsGetHttpEntity hand
 * the raw response back instead. The proxy fields are read again for every request, so changing
 * them affects requests built afterwards. doPost, doPost4 and postMultiPartFile log failures and
 * return null; the other public methods let exceptions reach the caller.
 */
package kd.eafc.common.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP 调用工具（REST JSON / SOAP / 文件），基于 httpclient 4.5
 */
public class HttpClientUtil {

    private static final Log logger = LogFactory.getLog(HttpClientUtil.class);

    /**
     * 全局代理：设置了 httpProxyIp 的请求走该代理（由调用方按配置设置/清除）
     */
    public static String httpProxyIp;

    /**
     * The proxy is used only when this port is non-null and httpProxyIp is not blank; setting just
     * one of them sends requests directly.
     */
    public static Integer httpProxyPort;

    /**
     * In milliseconds (30 s); used both for opening a connection and for waiting to lease one from
     * the pool.
     */
    private static final int CONNECT_TIMEOUT = 30000;

    /**
     * Socket read timeout in milliseconds (120 s): the longest wait for data on an open connection
     * before the call fails.
     */
    private static final int SOCKET_TIMEOUT = 120000;

    private static final CloseableHttpClient CLIENT;

    static {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
        // At most 200 connections in total and 50 per route; further requests wait up to
        // CONNECT_TIMEOUT for a free one.
        manager.setMaxTotal(200);
        manager.setDefaultMaxPerRoute(50);
        CLIENT = HttpClients.custom().setConnectionManager(manager).build();
    }

    private HttpClientUtil() {
    }

    private static RequestConfig requestConfig() {
        RequestConfig.Builder builder = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT);
        // Each proxy field is read once into a local, so the blank check and the HttpHost use the
        // same pair even if another thread changes the public fields in between.
        String proxyIp = httpProxyIp;
        Integer proxyPort = httpProxyPort;
        if (StringUtil.isNotBlank(proxyIp) && proxyPort != null) {
            builder.setProxy(new HttpHost(proxyIp, proxyPort));
        }
        return builder.build();
    }

    private static Charset charset(String charset) {
        // Null or blank names fall back to UTF-8; an unknown name makes Charset.forName throw,
        // which doPost4 turns into a null result.
        return StringUtil.isBlank(charset) ? StandardCharsets.UTF_8 : Charset.forName(charset);
    }

    private static void addHeaders(HttpRequestBase request, Map<String, ?> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : headers.entrySet()) {
            // Entries with null values are skipped and the rest are sent via String.valueOf;
            // setHeader replaces a header of the same name, so a caller's Content-Type overrides
            // the one set earlier.
            if (entry.getValue() != null) {
                request.setHeader(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }

    private static HttpPost jsonPost(String url, String body, Map<String, ?> headers, String charset) {
        HttpPost post = new HttpPost(url);
        post.setConfig(requestConfig());
        // Set before addHeaders so caller headers can replace it; the canonical charset name is
        // used, e.g. "utf8" is sent as UTF-8.
        post.setHeader("Content-Type", "application/json;charset=" + charset(charset).name());
        addHeaders(post, headers);
        // A null body sends the POST with no entity at all.
        if (body != null) {
            post.setEntity(new StringEntity(body, ContentType.create("application/json", charset(charset))));
        }
        return post;
    }

    private static String execute(HttpRequestBase request, String charset) throws Exception {
        // Closing the response in try-with-resources returns the connection to the pool once the
        // body has been read.
        try (CloseableHttpResponse response = CLIENT.execute(request)) {
            HttpEntity entity = response.getEntity();
            // The body is read before the status check so a failure message includes the server's
            // response text; a response without an entity gives null.
            String result = entity == null ? null : EntityUtils.toString(entity, charset(charset));
            int status = response.getStatusLine().getStatusCode();
            // Any status outside 200-299 throws, e.g. a 404 becomes "HTTP 404 <uri>: <body>".
            if (status < 200 || status >= 300) {
                throw new Exception("HTTP " + status + " " + request.getURI() + ": " + result);
            }
            return result;
        }
    }

    /**
     * POST JSON，失败返回 null（记录日志）
     */
    public static String doPost(String url, String body, String charset) {
        return doPost4(url, body, charset, null);
    }

    /**
     * POST JSON 带请求头，失败返回 null（记录日志）
     */
    public static String doPost4(String url, String body, String charset, Map<String, ?> headers) {
        try {
            // A null return covers both a failure and a 2xx response that had no entity.
            return execute(jsonPost(url, body, headers, charset), charset);
        } catch (Exception e) {
            logger.error("POST " + url + " 失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * POST JSON 带请求头，失败抛出异常
     */
    public static String doPostException(String url, String body, Map<String, String> headers, String charset) throws Exception {
        return execute(jsonPost(url, body, headers, charset), charset);
    }

    /**
     * POST JSON，返回响应（调用方读取内容并关闭）
     */
    public static CloseableHttpResponse doPostInputException(String url, String body, Map<String, String> headers) throws Exception {
        // The response is returned unread and with no status check, so error statuses reach the
        // caller too.
        return CLIENT.execute(jsonPost(url, body, headers, "utf-8"));
    }

    /**
     * GET，返回响应（调用方检查状态、读取内容并关闭）
     */
    public static CloseableHttpResponse doHttpsGetHttpEntity(String url, String charset) throws Exception {
        HttpGet get = new HttpGet(url);
        get.setConfig(requestConfig());
        // Sent without caller headers and not through execute; the response holds its pooled
        // connection until the caller closes it.
        return CLIENT.execute(get);
    }

    /**
     * GET 带请求头，返回文本，失败抛出异常
     */
    public static String doHttpsGetException(String url, Map<String, String> headers, String charset) throws Exception {
        HttpGet get = new HttpGet(url);
        get.setConfig(requestConfig());
        addHeaders(get, headers);
        return execute(get, charset);
    }

    /**
     * GET 带请求头，返回内容流（已读入内存）
     */
    public static InputStream getResourceByUrl(String url, Map<String, String> headers) throws Exception {
        HttpGet get = new HttpGet(url);
        get.setConfig(requestConfig());
        addHeaders(get, headers);
        try (CloseableHttpResponse response = CLIENT.execute(get)) {
            int status = response.getStatusLine().getStatusCode();
            // Only exactly 200 is accepted here, so other 2xx codes such as 204 throw, unlike
            // execute.
            if (status != 200) {
                throw new Exception("HTTP " + status + " " + url);
            }
            HttpEntity entity = response.getEntity();
            // The whole body is buffered into a byte array before the response closes, so the
            // returned stream stays readable afterwards; no entity gives an empty stream.
            return new ByteArrayInputStream(entity == null ? new byte[0] : EntityUtils.toByteArray(entity));
        }
    }

    /**
     * SOAP 调用
     *
     * @param soapType   "1.2"（或含 12）为 SOAP 1.2，其余为 SOAP 1.1
     * @param soapAction SOAPAction
     * @param method     方法名（仅用于日志）
     */
    public static String doPostSoap(String url, String soapXml, String soapType, String soapAction, String method,
                                    Map<String, String> headers) throws Exception {
        HttpPost post = new HttpPost(url);
        post.setConfig(requestConfig());
        // Any soapType containing "12", such as "SOAP12", also selects 1.2; null or "1.1" selects
        // 1.1.
        boolean soap12 = soapType != null && (soapType.contains("1.2") || soapType.contains("12"));
        if (soap12) {
            // SOAP 1.2 carries the action as a quoted parameter of the content type instead of a
            // separate SOAPAction header.
            post.setHeader("Content-Type", "application/soap+xml;charset=UTF-8;action=\"" + StringUtil.defaultString(soapAction) + "\"");
        } else {
            post.setHeader("Content-Type", "text/xml;charset=UTF-8");
            post.setHeader("SOAPAction", StringUtil.defaultString(soapAction));
        }
        addHeaders(post, headers);
        // A null envelope is sent as an empty body; the text is encoded as UTF-8 to match the
        // charset declared in the content type above.
        post.setEntity(new StringEntity(soapXml == null ? "" : soapXml, StandardCharsets.UTF_8));
        logger.info("SOAP 调用 " + url + " 方法:" + method);
        return execute(post, "utf-8");
    }

    /**
     * multipart/form-data 上传，失败返回 null（记录日志）
     */
    public static String postMultiPartFile(Map<String, String> headers, String url, Map<String, ContentBody> parts) {
        HttpPost post = new HttpPost(url);
        post.setConfig(requestConfig());
        addHeaders(post, headers);
        // UTF-8 applies to text such as part names and file names; parts are added in the map's
        // iteration order.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
        if (parts != null) {
            for (Map.Entry<String, ContentBody> entry : parts.entrySet()) {
                builder.addPart(entry.getKey(), entry.getValue());
            }
        }
        // A null or empty parts map still sends a multipart body with no parts.
        post.setEntity(builder.build());
        try {
            return execute(post, "utf-8");
        } catch (Exception e) {
            logger.error("POST(multipart) " + url + " 失败: " + e.getMessage(), e);
            return null;
        }
    }
}
