// Replacement for the signed bank-receipt OCR service, on 127.0.0.1: reads the receipts written (or QR-coded) on each uploaded page.
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpServer;

/**
 * POST multipart part "requestFile" (one page) with header X-Api-ClientID: what the page says (its text, or the QR
 * code on a page image), a receipt JSON object or array of them, comes back as {errorCode: 0, data: [{recongnizeDetail: receipt}]}; a page without one, or
 * another client id, gets a non-zero errorCode.
 */
public final class BankOcrServer implements AutoCloseable {

    private final HttpServer server;
    private final String clientId;

    public BankOcrServer(int port, String clientId) throws IOException {
        this.clientId = clientId;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject reply = new JSONObject();
        if (!String.valueOf(clientId).equals(ex.getRequestHeaders().getFirst("X-Api-ClientID"))) {
            reply.put("errorCode", 401);
            reply.put("message", "client not allowed");
        } else {
            JSONArray data = new JSONArray();
            String text = text(filePart(ex.getRequestBody(), ex.getRequestHeaders().getFirst("Content-Type")));
            if (text.startsWith("{") || text.startsWith("[")) {
                Object parsed = JSON.parse(text);
                for (Object receipt : parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray(Arrays.asList(parsed))) {
                    JSONObject item = new JSONObject();
                    item.put("recongnizeDetail", receipt);
                    data.add(item);
                }
            }
            reply.put("errorCode", data.isEmpty() ? 1 : 0);
            reply.put("data", data);
        }
        SourceServer.bytes(ex, reply.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    /** The bytes of the multipart body's first part. */
    private static byte[] filePart(InputStream in, String contentType) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        byte[] all = buf.toByteArray();
        String latin = new String(all, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int start = latin.indexOf("\r\n\r\n", latin.indexOf(boundary)) + 4;
        int end = latin.indexOf("\r\n" + boundary, start);
        return Arrays.copyOfRange(all, start, end);
    }

    /** What the page says: a PDF's text, or the QR code printed on a page image. */
    private static String text(byte[] file) {
        try (PDDocument doc = PDDocument.load(file)) {
            return new PDFTextStripper().getText(doc).trim();
        } catch (IOException e) {
            // not a PDF: a page image
        }
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            return image == null ? "" : new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))), hints).getText().trim();
        } catch (IOException | NotFoundException e) {
            return "";
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
