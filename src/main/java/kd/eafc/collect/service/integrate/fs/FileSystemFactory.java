/*
 * Maps the FileSystem type code to its implementation: 1 is FTP, 2 is S3, 3 is tenant, 4 is NFS
 * and 5 is SFTP.
 */
package kd.eafc.collect.service.integrate.fs;

public class FileSystemFactory {
    public static FileSystemService getFileSystemService(FileSystem fileSystem){
        FileSystemService result = null;
        if("1".equals(fileSystem.getType())){
            result = new FTPServiceImpl(fileSystem);
        }else if("2".equals(fileSystem.getType())){
            result = new S3ServiceImpl(fileSystem);
        }else if("3".equals(fileSystem.getType())){
            result = new TenantServiceImpl();
        }else if("4".equals(fileSystem.getType())){
            result = new NFSServiceImpl(fileSystem);
        }else if("5".equals(fileSystem.getType())){
            result = new SFTPServiceImpl(fileSystem);
        }
        // Any other code, including a null type, yields null, so callers must check the result
        // before use.
        return result;
    }
}
