/*
 * Two static helpers around the attachment file service. One builds a preview URL and a file type
 * for an attachment path. The other downloads an external URL and stores the bytes in the file
 * service. Both return the URL they were given instead of failing.
 */
package kd.eafc.common.service;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.StringUtil;

/**
 * 文件地址工具：附件预览地址、外部文件转存
 */
public class UrlServiceUtils {

    private static final Log logger = LogFactory.getLog(UrlServiceUtils.class);

    private UrlServiceUtils() {
    }

    /**
     * 附件预览地址与类型：{url, type}；外部 http 地址原样使用，文件服务路径转为下载地址
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String url, String fileType, Object param1, Object param2) {
        Map<String, String> result = new HashMap<>(2);
        String previewUrl = url;
        // Blank URLs and anything starting with http (https included) are returned unchanged. Any
        // other value is resolved with FileUtils.getRealPath and URL-encoded into the download.do
        // path.
        if (StringUtil.isNotBlank(url) && !url.startsWith("http")) {
            try {
                previewUrl = UrlService.getDomainContextUrl() + "/attachment/download.do?path="
                        + URLEncoder.encode(FileUtils.getRealPath(url), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, the raw path is kept as the preview URL.
                previewUrl = url;
            }
        }
        result.put("url", previewUrl);
        // The type is lower-cased after a null type has passed through defaultString.
        result.put("type", StringUtil.defaultString(fileType).toLowerCase());
        return result;
    }

    /**
     * 下载外部地址的文件并存入文件服务 targetPath，返回文件服务地址；失败时返回原地址
     */
    public static String uploadOutterUrl(String url, String fileName, String targetPath) {
        // try-with-resources closes the response on every path, including the early returns.
        try (CloseableHttpResponse response = HttpClientUtil.doHttpsGetHttpEntity(url, "utf-8")) {
            // A status other than 200, or a missing entity, returns the original URL. Callers can
            // tell this failure apart only by comparing the result with their input.
            if (response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null) {
                logger.info("下载外部文件失败,返回码:" + response.getStatusLine().getStatusCode() + ",url:" + url);
                return url;
            }
            byte[] bytes = EntityUtils.toByteArray(response.getEntity());
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            FileItem item = new FileItem(fileName, targetPath, new ByteArrayInputStream(bytes));
            // The whole body is buffered in memory before the upload. The value returned is
            // whatever the attachment file service gives back for the stored item.
            return fileService.upload(item);
        } catch (Exception e) {
            logger.error("外部文件转存失败,url:" + url, e);
            return url;
        }
    }
}
