// Stand-in for the host platform's licence service. This stand-in holds no licences: every check is refused.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    /** Checks whether the current tenant holds a licence for the app's feature; always refused here. */
    public static LicenseCheckResult checkLicense(String appId, String featureKey) {
        return new LicenseCheckResult(false, String.format("应用[%s]未获得许可，请联系管理员购买。", appId));
    }
}
