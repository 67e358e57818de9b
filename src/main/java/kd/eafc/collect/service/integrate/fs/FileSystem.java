/*
 * Holds the settings for a file-server connection in plain fields: a type code, host, port, user,
 * password, bucket, working directory and NFS path. Each field is set on its own through a setter.
 * Nothing is checked or defaulted here, so any setting left unset stays null.
 */
package kd.eafc.collect.service.integrate.fs;

/**
 * 文件服务器连接信息（来自 eafc_im_fs 或文件服务器配置页面）。
 * type 决定 FileSystemFactory 选用的实现："1".."5"。
 */
public class FileSystem {

    private String type;

    private String ip;

    /**
     * The port is a boxed Integer, so an unset port is null rather than 0. Unboxing it to int
     * without a check throws NullPointerException.
     */
    private Integer port;

    private String user;

    private String password;

    private String bucket;

    private String workDir;

    private String nfsPath;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getWorkDir() {
        return workDir;
    }

    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }

    public String getNfsPath() {
        return nfsPath;
    }

    public void setNfsPath(String nfsPath) {
        this.nfsPath = nfsPath;
    }

    /**
     * Lists every other field by name, and a null value prints as the text null. For example an
     * unset port shows as port=null.
     */
    @Override
    public String toString() {
        // 密码不输出
        return "FileSystem{type='" + type + "', ip='" + ip + "', port=" + port + ", user='" + user
                + "', bucket='" + bucket + "', workDir='" + workDir + "', nfsPath='" + nfsPath + "'}";
    }
}
