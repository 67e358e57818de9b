/*
 * Defines the STOP value of the authorisation status fields as code "0", with a lookup from a
 * stored code to the enum.
 */
package kd.eafc.common.constant.syset;

/**
 * 影像/发票云授权配置常量
 */
public class EafcInvsmAwsConstant {

    /**
     * 授权状态（eafc_aws_status / eafc_image_status）
     */
    public enum AwsStatus {
        STOP("0", "停用");

        private final String value;
        private final String name;

        AwsStatus(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * 按值查找，找不到返回 null
         */
        public static AwsStatus getEnumByValue(String value) {
            // Only "0" resolves, to STOP. Any other code, including null, comes back as null, so
            // this lookup names no other state.
            for (AwsStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    private EafcInvsmAwsConstant() {
    }
}
