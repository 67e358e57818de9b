/*
 * Packs a single file, or everything under a directory, into a zip archive written at the given
 * path. zipFiles creates the output's parent directories, opens one ZipOutputStream and hands each
 * top-level child to add. add recurses through subdirectories, writing a trailing-slash entry for
 * each directory and one copied entry for each file. Entry paths are relative to the source, so
 * the source directory's own name never appears in them.
 */
package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * 压缩工具
 */
public class ZipUtils {

    private ZipUtils() {
    }

    /**
     * 把目录下的全部文件（含子目录，保留相对路径）压缩到 zipPath
     */
    public static void zipFiles(String dir, String zipPath) throws IOException {
        File source = new File(dir);
        File zipFile = new File(zipPath);
        // A bare file name such as "out.zip" has no parent, so nothing is created and the archive
        // goes into the working directory.
        if (zipFile.getParentFile() != null) {
            zipFile.getParentFile().mkdirs();
        }
        try (OutputStream out = Files.newOutputStream(zipFile.toPath());
             ZipOutputStream zip = new ZipOutputStream(out)) {
            // A source that is neither a directory nor a file, for example a missing path, still
            // produces a valid but empty archive.
            if (source.isDirectory()) {
                // listFiles returns null when the directory cannot be read, and that case is
                // treated as empty.
                File[] children = source.listFiles();
                if (children != null) {
                    for (File child : children) {
                        add(zip, child, child.getName());
                    }
                }
            } else if (source.isFile()) {
                add(zip, source, source.getName());
            }
        }
    }

    /**
     * Entry names are built by joining with "/", so "dir/a/b.txt" becomes the entries "a/" and
     * "a/b.txt". The separate directory entry keeps empty folders in the archive.
     */
    private static void add(ZipOutputStream zip, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            zip.putNextEntry(new ZipEntry(entryName + "/"));
            zip.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    add(zip, child, entryName + "/" + child.getName());
                }
            }
            return;
        }
        zip.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // Only the file's input stream is closed here; the zip stream must stay open for the
            // entries that follow.
            IOUtils.copy(in, zip);
        }
        zip.closeEntry();
    }
}
