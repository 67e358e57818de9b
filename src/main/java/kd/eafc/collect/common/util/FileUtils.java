/*
 * Turns attachment download addresses into file-service paths and reads them. getAttachStream
 * resolves the path with getRealPath, then opens either a plain URL or the attachment file
 * service. getByte and getSha256 consume such a stream to its end, and getFileTypeByUrl takes the
 * extension from the same resolved path. Failures are logged and returned as null, so callers test
 * for null rather than catch.
 */
package kd.eafc.collect.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 附件文件工具：附件地址与文件服务路径的转换、读取与摘要。
 * Streams passed in are read but not closed; the caller closes them.
 */
public class FileUtils {

    private static final Log log = LogFactory.getLog(FileUtils.class);

    private static final String PATH_PARAM = "path=";

    private FileUtils() {
    }

    /**
     * 附件地址转文件服务路径：".../attachment/download.do?path=/a/b.pdf&x=1" gives "/a/b.pdf"
     * (URL-decoded); an address without a path parameter is returned as is.
     */
    public static String getRealPath(String url) {
        if (url == null) {
            return null;
        }
        int index = url.indexOf(PATH_PARAM);
        // A "path=" preceded by anything other than "?" or "&" is part of another name, so
        // "?filepath=/x" is left unchanged. Only the first occurrence is checked, so
        // "?filepath=a&path=b" is also returned as is.
        if (index < 0 || (index > 0 && url.charAt(index - 1) != '?' && url.charAt(index - 1) != '&')) {
            return url;
        }
        String path = url.substring(index + PATH_PARAM.length());
        int end = path.indexOf('&');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        try {
            // URLDecoder also turns "+" into a space. A malformed percent escape makes it throw
            // IllegalArgumentException, and the undecoded text is kept instead.
            return URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return path;
        }
    }

    /**
     * 读取附件：文件服务中的附件按其路径读取；不带 path 参数的 http(s) 地址直接下载。
     * Returns null when the file cannot be found.
     */
    public static InputStream getAttachStream(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        String realPath = getRealPath(url);
        try {
            if (realPath.startsWith("http://") || realPath.startsWith("https://")) {
                return new URL(realPath).openStream();
            }
            return FileServiceFactory.getAttachmentFileService().getInputStream(realPath);
        } catch (Exception e) {
            log.error("读取附件失败:{}", url, e);
            return null;
        }
    }

    /**
     * 读取流的全部内容；流为空时返回 null
     */
    public static byte[] getByte(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // Reads in 8 KB chunks until read returns -1; the stream is left open at its end.
            while ((len = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            log.error("读取文件流失败", e);
            return null;
        }
    }

    /**
     * 文件类型：地址（或其 path 参数）最后一段的扩展名，小写，不含点；无扩展名时返回空串
     */
    public static String getFileTypeByUrl(String url) {
        if (url == null) {
            return "";
        }
        String path = getRealPath(url);
        // The query is cut off after getRealPath, so "a/b.pdf?v=1" gives "pdf". A dot only in a
        // folder name, as in "/v1.2/readme", gives "" because only the last segment is searched.
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /**
     * 流内容的 SHA-256（小写十六进制）；流为空时返回 null
     */
    public static String getSha256(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            // sha256Hex reads the stream to its end, so the same stream cannot afterwards be
            // passed to getByte for its content.
            return DigestUtils.sha256Hex(inputStream);
        } catch (IOException e) {
            log.error("计算文件摘要失败", e);
            return null;
        }
    }
}
