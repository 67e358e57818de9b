/*
 * File service helpers for the archive module. getRealPath turns a download URL into the relative
 * path the attachment file service expects, and getAttachStream and getOfdToPdfUrl build on it.
 * Other methods read streams into bytes or a SHA-256 hex digest, build the tenant-scoped download
 * directory, and copy an external URL into the temporary file cache. getAttachStream hands back an
 * open stream, while outSideUrlToTempUrl and getOfdToPdfUrl close what they open.
 */
package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.util.file.FileConvertUtil;

/**
 * 文件工具（文件服务、临时文件、摘要）
 */
public class FileUtils {

    private static final Log logger = LogFactory.getLog(FileUtils.class);

    /**
     * 外部地址转存临时文件的有效秒数
     */
    private static final int TEMP_TIMEOUT = 7200;

    private FileUtils() {
    }

    /**
     * 本地文件对象（不创建文件；调用方按需 mkdirs/createNewFile）
     */
    public static File createNewFile(String path) {
        return new File(path);
    }

    /**
     * 文件服务中的相对路径：去掉 http(s) 下载地址的前缀和参数；下载地址带 path 参数时取该参数
     */
    public static String getRealPath(String url) {
        if (StringUtil.isBlank(url)) {
            return url;
        }
        String path = url.trim();
        // A query string is read first: a non-blank path parameter is returned as
        // HttpUtil.getParams gives it, skipping the steps below, and otherwise the query part is
        // cut off.
        if (path.contains("?")) {
            Map<String, String> params = HttpUtil.getParams(path);
            if (StringUtil.isNotBlank(params.get("path"))) {
                return params.get("path");
            }
            path = path.substring(0, path.indexOf('?'));
        }
        String lower = path.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            int slash = path.indexOf('/', path.indexOf("://") + 3);
            path = slash < 0 ? "" : path.substring(slash);
        }
        try {
            // Percent escapes are decoded as UTF-8, and URLDecoder also turns + into a space;
            // malformed escapes leave the path unchanged.
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // 保持原样
        }
        return path;
    }

    /**
     * 打开文件服务中的文件
     */
    public static InputStream getAttachStream(String url) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The returned stream is open and the caller must close it.
        return fileService.getInputStream(getRealPath(url));
    }

    /**
     * 读出流的全部字节（不关闭流）
     */
    public static byte[] getByte(InputStream inputStream) {
        if (inputStream == null) {
            return new byte[0];
        }
        try {
            // Reads to the end of the stream; IO errors are rethrown unchecked, so callers need no
            // throws clause.
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * SHA-256 十六进制摘要（读完流，不关闭）
     */
    public static String getSha256(InputStream inputStream) {
        try {
            return DigestUtils.sha256Hex(inputStream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 下载文件在文件服务中的目录：/租户/账套/eafc/download/类型
     */
    public static String getDownLoadDir(String type) {
        RequestContext context = RequestContext.get();
        return String.format("/%s/%s/%s/download/%s", context.getTenantId(), context.getAccountId(), EafcUtil.ARCHIVE_ROOT, type);
    }

    /**
     * 下载外部地址的文件并存为临时文件，返回临时文件地址；失败返回空串
     */
    public static String outSideUrlToTempUrl(String url, String fileName) {
        // try-with-resources closes the response on every path, the early return included.
        try (CloseableHttpResponse response = HttpClientUtil.doHttpsGetHttpEntity(url, "utf-8")) {
            // A status other than 200 or a missing body returns an empty string, the same result
            // as an exception, so callers test for empty.
            if (response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null) {
                logger.info("下载外部文件失败,返回码:" + response.getStatusLine().getStatusCode() + ",url:" + url);
                return "";
            }
            // The whole body is buffered in memory, then stored in the temp cache for TEMP_TIMEOUT
            // seconds under the given file name.
            byte[] bytes = EntityUtils.toByteArray(response.getEntity());
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            return cache.saveAsUrl(fileName, new java.io.ByteArrayInputStream(bytes), TEMP_TIMEOUT);
        } catch (Exception e) {
            logger.error("下载外部文件失败,url:" + url, e);
            return "";
        }
    }

    /**
     * OFD 文件返回转换后的 PDF 地址；其他文件原样返回
     */
    public static String getOfdToPdfUrl(String url) {
        // A cheap substring check passes non-OFD URLs through before any path work.
        if (url == null || !url.toLowerCase().contains(".ofd")) {
            return url;
        }
        String realPath = getRealPath(url);
        // The resolved path must end in .ofd, so a URL whose .ofd text sits elsewhere is returned
        // unchanged.
        if (!realPath.toLowerCase().endsWith(".ofd")) {
            return url;
        }
        // The PDF sits beside the OFD with only the extension changed, e.g. /x/a.ofd becomes
        // /x/a.pdf; an existing PDF is reused as a path and no conversion runs.
        String pdfPath = realPath.substring(0, realPath.length() - 4) + ".pdf";
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        if (fileService.exists(pdfPath)) {
            return pdfPath;
        }
        try (InputStream in = fileService.getInputStream(realPath)) {
            byte[] pdf = FileConvertUtil.ofd2pdfBytes(getByte(in));
            FileItem item = new FileItem(new File(pdfPath).getName(), pdfPath, new java.io.ByteArrayInputStream(pdf));
            // The converted bytes are uploaded under pdfPath and upload's return value is passed
            // back; any failure in reading, converting or uploading returns the original URL.
            return fileService.upload(item);
        } catch (Exception e) {
            logger.error("OFD转PDF失败,url:" + url, e);
            return url;
        }
    }
}
