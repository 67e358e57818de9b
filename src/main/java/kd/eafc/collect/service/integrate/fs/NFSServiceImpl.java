/*
 * Reads files straight from a local or mounted directory. No connection is held, so close has
 * nothing to release and testConnect simply reports false.
 */
package kd.eafc.collect.service.integrate.fs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;

/**
 * nfs直连或挂载模式
 */
public class NFSServiceImpl implements FileSystemService{
    private static final Log log = LogFactory.getLog(NFSServiceImpl.class);
    private FileSystem fileSystem;

    public NFSServiceImpl(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    @Override
    public void getObject(String filePath, OutputStream out) {
        // The path is plain concatenation, so one side must supply the separator: "/mnt/share"
        // plus "/a.txt" gives "/mnt/share/a.txt". The input stream is closed here, but the output
        // stream is left open.
        try(InputStream in = new FileInputStream(this.fileSystem.getNfsPath() + filePath)){
            IOUtils.copy(in, out);
        } catch (Exception ex) {
            log.error("下载文件{}异常:{}",filePath,ex);
            throw new RuntimeException("下载文件" + filePath + "异常", ex);
        }
    }

    @Override
    public boolean testConnect() {
        return false;
    }

    @Override
    public void close() {
    }
}
