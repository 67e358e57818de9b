/*
 * Maps file extensions to MIME types in both directions by a linear scan over values().
 * getByExtension normalises the extension and matches it ignoring case. getExtension strips
 * parameters from a Content-Type and returns the extension of the first matching constant, falling
 * back to BIN.
 */
package kd.eafc.collect.common.util;

/**
 * 文件扩展名与 Content-Type 的对应关系
 */
public enum ContentTypeEnum {

    PDF("pdf", "application/pdf"),
    OFD("ofd", "application/ofd"),
    XML("xml", "application/xml"),
    JSON("json", "application/json"),
    ZIP("zip", "application/zip"),
    /**
     * JPG comes before JPEG and TIF before TIFF, so the reverse lookup returns the shorter
     * extension; swapping these lines changes what getExtension returns.
     */
    JPG("jpg", "image/jpeg"),
    JPEG("jpeg", "image/jpeg"),
    PNG("png", "image/png"),
    BMP("bmp", "image/bmp"),
    GIF("gif", "image/gif"),
    TIF("tif", "image/tiff"),
    TIFF("tiff", "image/tiff"),
    TXT("txt", "text/plain"),
    HTML("html", "text/html"),
    DOC("doc", "application/msword"),
    DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    XLS("xls", "application/vnd.ms-excel"),
    XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
    /**
     * BIN is the fallback that getExtension returns, so it must stay defined.
     */
    BIN("bin", "application/octet-stream");

    private final String extension;

    private final String mimeType;

    ContentTypeEnum(String extension, String mimeType) {
        this.extension = extension;
        this.mimeType = mimeType;
    }

    public String getExtension() {
        return extension;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * 按扩展名（不区分大小写，可带前导点）查找，未知扩展名返回 null
     */
    public static ContentTypeEnum getByExtension(String extension) {
        if (extension == null) {
            return null;
        }
        String ext = extension.trim();
        // Only one leading dot is removed: ".PDF" gives PDF, but "..pdf" finds nothing and gives
        // null.
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        for (ContentTypeEnum item : values()) {
            if (item.extension.equalsIgnoreCase(ext)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 按 Content-Type 取扩展名（忽略 ";charset=..." 等参数，不区分大小写）。
     * The first constant with the type wins ("image/jpeg" gives "jpg"); an unknown or empty type
     * gives "bin".
     */
    public static String getExtension(String contentType) {
        if (contentType == null) {
            return BIN.extension;
        }
        String type = contentType;
        // Cuts at the first semicolon: "Application/PDF; charset=UTF-8" becomes "Application/PDF",
        // which after trimming matches PDF ignoring case.
        int index = type.indexOf(';');
        if (index >= 0) {
            type = type.substring(0, index);
        }
        type = type.trim();
        for (ContentTypeEnum item : values()) {
            if (item.mimeType.equalsIgnoreCase(type)) {
                return item.extension;
            }
        }
        return BIN.extension;
    }
}
