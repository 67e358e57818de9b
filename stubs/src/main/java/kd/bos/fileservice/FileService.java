// Stand-in for the host platform's attachment file service: files live under one local folder
// (system property eafc.host.dir, default target/host-files) and are read back by their stored path.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;

public class FileService {

    /** Largest accepted upload, in bytes (system property eafc.maxUploadSize, default 100 MB). */
    private static final long DEFAULT_MAX_UPLOAD = 100L * 1024 * 1024;

    FileService() {
    }

    private static File root() {
        return new File(System.getProperty("eafc.host.dir", "target/host-files"));
    }

    /**
     * Normalises a stored path or a download URL carrying it ("...download.do?path=/a/b.pdf&...")
     * to "/a/b.pdf"; ".." segments are resolved without leaving the root folder.
     */
    static String normalize(String path) {
        String p = path;
        int at = p.indexOf("path=");
        if (at >= 0) {
            p = p.substring(at + 5);
            int amp = p.indexOf('&');
            if (amp >= 0) {
                p = p.substring(0, amp);
            }
            try {
                p = URLDecoder.decode(p, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        Deque<String> segs = new ArrayDeque<>();
        for (String seg : p.replace('\\', '/').split("/")) {
            if ("..".equals(seg)) {
                segs.pollLast();
            } else if (!seg.isEmpty() && !".".equals(seg)) {
                segs.addLast(seg);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String seg : segs) {
            sb.append('/').append(seg);
        }
        return sb.toString();
    }

    private static File fileOf(String path) {
        return new File(root(), normalize(path).substring(1));
    }

    /** Stores the item's content under its path and returns the stored path. */
    public String upload(FileItem item) {
        String path = normalize(item.getPath());
        File target = fileOf(path);
        if (target.exists() && item.isCreateNewFileWhenExists()) {
            String name = target.getName();
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            int n = 1;
            while (target.exists()) {
                target = new File(target.getParentFile(), base + "(" + n++ + ")" + ext);
            }
            path = path.substring(0, path.lastIndexOf('/') + 1) + target.getName();
        }
        try (InputStream in = item.getInputStream()) {
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(fileOf(path).toPath());
        } catch (IOException e) {
            throw new UncheckedIOException("文件不存在:" + path, e);
        }
    }

    public boolean exists(String path) {
        return path != null && !normalize(path).isEmpty() && fileOf(path).isFile();
    }

    public void delete(String path) {
        File f = fileOf(path);
        if (f.isFile()) {
            f.delete();
        }
    }

    public long maxUploadSize() {
        return Long.getLong("eafc.maxUploadSize", DEFAULT_MAX_UPLOAD);
    }
}
