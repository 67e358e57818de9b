package kd.eafc.collect.service.integrate.fs;

import java.io.OutputStream;

public interface FileSystemService {
    /**
     * 将制定路径的文件流写入制定流中
     * @param filePath 文件路径
     * @param out 目标输出流
     */
    void getObject(String filePath, OutputStream out);

    boolean testConnect();

    void close();
}
