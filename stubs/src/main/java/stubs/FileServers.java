// Starts the real FTP (Apache FtpServer) and SFTP (Apache MINA SSHD) servers on 127.0.0.1 that the file-server jobs connect to.
package stubs;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public final class FileServers {

    private FileServers() {
    }

    /** Starts an FTP server for one user whose home is {@code dir}; returns a handle whose close() stops it. */
    public static AutoCloseable startFtp(int port, String user, String password, File dir) throws Exception {
        dir.mkdirs();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(port);
        serverFactory.addListener("default", listenerFactory.createListener());
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        userManagerFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = userManagerFactory.createUserManager();
        BaseUser ftpUser = new BaseUser();
        ftpUser.setName(user);
        ftpUser.setPassword(password);
        ftpUser.setHomeDirectory(dir.getAbsolutePath());
        userManager.save(ftpUser);
        serverFactory.setUserManager(userManager);
        FtpServer server = serverFactory.createServer();
        server.start();
        return server::stop;
    }

    /** Starts an SFTP server for one user whose root is {@code dir}; returns a handle whose close() stops it. */
    public static AutoCloseable startSftp(int port, String user, String password, File dir) throws Exception {
        dir.mkdirs();
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(dir.getParentFile(), "sftp-hostkey.ser").toPath()));
        server.setPasswordAuthenticator((name, pwd, session) -> user.equals(name) && password.equals(pwd));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(dir.toPath()));
        server.start();
        return server::stop;
    }
}
