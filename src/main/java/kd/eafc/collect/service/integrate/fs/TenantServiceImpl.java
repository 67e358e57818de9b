/*
 * Does nothing on any call: getObject writes nothing, testConnect returns false, and close
 * releases nothing.
 */
package kd.eafc.collect.service.integrate.fs;

import java.io.OutputStream;

/**
 * 云上平台
 */
public class TenantServiceImpl  implements FileSystemService {

    @Override
    public void getObject(String filePath, OutputStream out) {
    }

    @Override
    public boolean testConnect() {
        return false;
    }

    @Override
    public void close() {
    }
}
