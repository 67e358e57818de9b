// Replacement for an S3-compatible object store (the two calls the code makes: bucket ACL look-up and object download), on 127.0.0.1.
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Each folder under the root is a bucket; each file below it an object keyed by its relative path. */
public final class S3Server implements AutoCloseable {

    private final HttpServer server;
    private final File root;

    public S3Server(int port, File root) throws IOException {
        this.root = root;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        // The bucket comes only from the first path segment, so S3's virtual-hosted-style
        // addressing is not understood here, and no request signature is checked.
        String[] parts = path.replaceFirst("^/", "").split("/", 2);
        File bucket = new File(root, parts[0]);
        if (parts[0].isEmpty() || !bucket.isDirectory()) {
            reply(exchange, 404, error("NoSuchBucket", "The specified bucket does not exist", parts[0]));
            return;
        }
        if (parts.length == 1 || parts[1].isEmpty()) {
            if (query != null && query.contains("acl")) {
                // Every bucket gets this fixed FULL_CONTROL policy, whereas S3 returns the
                // bucket's real ACL.
                reply(exchange, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<AccessControlPolicy xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                        + "<Owner><ID>owner</ID><DisplayName>owner</DisplayName></Owner><AccessControlList><Grant>"
                        + "<Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"CanonicalUser\">"
                        + "<ID>owner</ID><DisplayName>owner</DisplayName></Grantee><Permission>FULL_CONTROL</Permission>"
                        + "</Grant></AccessControlList></AccessControlPolicy>").getBytes(StandardCharsets.UTF_8));
            } else {
                // S3 answers a plain bucket GET with an object listing; here it is refused.
                reply(exchange, 400, error("InvalidRequest", "Unsupported bucket request", parts[0]));
            }
            return;
        }
        File object = new File(bucket, parts[1]);
        if (!object.isFile() || !object.getCanonicalPath().startsWith(bucket.getCanonicalPath())) {
            reply(exchange, 404, error("NoSuchKey", "The specified key does not exist.", parts[0]));
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        reply(exchange, 200, Files.readAllBytes(object.toPath()));
    }

    private static byte[] error(String code, String message, String bucket) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message><BucketName>" + bucket + "</BucketName><RequestId>1</RequestId></Error>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
