/*
 * Downloads files over FTP for a FileSystem configuration. getFtpClient opens and logs in one
 * FTPClient on first use and caches it in a field. getObject reuses that client, and testConnect
 * opens it and then releases it. close logs out, disconnects and clears the field so the next call
 * reconnects. getObject does not release the connection itself, so callers call close when done.
 */
package kd.eafc.collect.service.integrate.fs;

import java.io.IOException;
import java.io.OutputStream;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * ftp方式
 */
public class FTPServiceImpl  implements FileSystemService {
    private static final Log log = LogFactory.getLog(FTPServiceImpl.class);
    private FTPClient ftpClient = null;
    private FileSystem fileSystem;

    public FTPServiceImpl(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    @Override
    public void getObject(String filePath, OutputStream out) {
        // A false return from retrieveFile is thrown inside this try, so it also lands in the
        // catch below, where it is logged and rethrown with the same message.
        try{
            if (!getFtpClient().retrieveFile(filePath, out)) {
                throw new KDBizException("下载文件失败:" + filePath);
            }
        }catch (Exception ex){
            log.error("下载文件{}异常:{}",filePath,ex);
            throw new KDBizException("下载文件失败:" + filePath);
        }
    }

    @Override
    public boolean testConnect() {
        try{
            this.getFtpClient();
        } catch (Exception e){
            return false;
        }finally {
            // Runs whether or not the login worked, so a test never leaves a connection open.
            this.close();
        }
        return true;
    }

    @Override
    public void close() {
        try {
            if(null != this.ftpClient){
                ftpClient.logout();
            }
        } catch (Exception e) {
            log.error("关闭失败",e);
        }finally {
            if(null != this.ftpClient){
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    log.error("关闭失败",e);
                }
            }
            // The field is cleared even when logout or disconnect failed, so getFtpClient builds a
            // fresh client next time.
            this.ftpClient = null;
        }
    }

    private FTPClient getFtpClient() throws Exception{
        if(ftpClient == null) {
            ftpClient = new FTPClient();
            try {
                ftpClient.setConnectTimeout(30000);
                ftpClient.setDefaultTimeout(30000);
                ftpClient.connect(fileSystem.getIp(), fileSystem.getPort());
                ftpClient.setDataTimeout(300000);
                ftpClient.login(fileSystem.getUser(), fileSystem.getPassword());
                if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                    log.error("用户名或密码错误");
                    ftpClient.disconnect();
                    throw new KDBizException("用户名或密码错误");
                } else {
                    log.info("FTP连接成功");
                }
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
                String localCharset = "GBK";
                // The control encoding stays GBK unless the server gives a positive reply to OPTS
                // UTF8 ON.
                if (FTPReply.isPositiveCompletion(ftpClient.sendCommand("OPTS UTF8", "ON"))) {
                    localCharset = "UTF-8";
                }
                ftpClient.setControlEncoding(localCharset);
                ftpClient.setRemoteVerificationEnabled(false);
                ftpClient.changeWorkingDirectory(StringUtil.defaultString(fileSystem.getWorkDir(),"/"));
            } catch (Exception e) {
                // Tears down the half-built client and nulls the field, so a later call retries
                // from scratch.
                close();
                throw e;
            }
        }
        return ftpClient;
    }
}
