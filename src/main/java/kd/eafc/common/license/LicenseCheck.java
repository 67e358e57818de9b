package kd.eafc.common.license;

import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.license.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 许可校验：asks the platform's licence service whether the tenant holds the licence of the app
 * for the form. Nothing is remembered, every call asks again.
 */
final class LicenseCheck {

    static final String DEFAULT_APP_ID = "eafc_collect";

    private LicenseCheck() {
    }

    /**
     * null when licensed, otherwise the refusal message
     */
    static String refusal(FormShowParameter showParameter) {
        String appId = showParameter == null ? null : showParameter.getAppId();
        String formId = showParameter == null ? null : showParameter.getFormId();
        appId = StringUtils.defaultIfBlank(appId, DEFAULT_APP_ID);
        LicenseCheckResult result = LicenseServiceHelper.checkLicense(appId, formId);
        if (result != null && result.getHasLicense()) {
            return null;
        }
        String msg = result == null ? null : result.getMsg();
        return StringUtils.defaultIfBlank(msg, "当前应用未获得许可，请联系管理员。");
    }
}
