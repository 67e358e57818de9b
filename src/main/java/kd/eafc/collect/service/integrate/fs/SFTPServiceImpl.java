/*
 * Downloads files over SFTP with JSch using password login. getChannelSftp opens a session and an
 * sftp channel on first use and caches both. getObject streams through that channel, and
 * testConnect opens both and then closes them. close disconnects the channel before the session
 * and clears both fields.
 */
package kd.eafc.collect.service.integrate.fs;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.OutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * sftp方式
 */
public class SFTPServiceImpl  implements FileSystemService {
    private static final Log log = LogFactory.getLog(SFTPServiceImpl.class);
    private ChannelSftp channelSftp;
    private Session session;
    private FileSystem fileSystem;

    public SFTPServiceImpl(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    @Override
    public void getObject(String filePath, OutputStream out) {
        try{
            // Errors are logged and rethrown wrapped in a RuntimeException.
            this.getChannelSftp().get(filePath, out);
        }catch (Exception ex){
            log.error("下载文件{}异常:{}",filePath,ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean testConnect() {
        try{
            this.getChannelSftp();
        } catch (Exception e){
            return false;
        }finally {
            this.close();
        }
        return true;
    }

    @Override
    public void close() {
        if(null != channelSftp){
            channelSftp.disconnect();
            channelSftp = null;
        }
        if(null != session){
            session.disconnect();
            session = null;
        }
    }

    private ChannelSftp getChannelSftp() throws Exception{
        if(null == channelSftp) {
            JSch jSch = new JSch();
            this.session = jSch.getSession(fileSystem.getUser(), fileSystem.getIp(), fileSystem.getPort());
            // The server's host key is not checked against known hosts, so a first connection to
            // an unknown server succeeds.
            this.session.setConfig("StrictHostKeyChecking", "no");
            this.session.setPassword(fileSystem.getPassword());
            this.session.connect();
            channelSftp = (ChannelSftp)this.session.openChannel("sftp");
            try {
                this.channelSftp.connect();
            } catch (Exception e) {
                // Also disconnects the already connected session, so a failed channel leaves
                // nothing open.
                this.close();
                throw e;
            }
        }
        return channelSftp;
    }
}
