// Stand-in for the host platform's licence check result.
package kd.bos.servicehelper.license;

import java.io.Serializable;

public class LicenseCheckResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
