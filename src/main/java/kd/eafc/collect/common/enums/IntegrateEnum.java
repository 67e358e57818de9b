/*
 * Holds the integration enums, each pairing the numeric code kept in a configuration field with
 * its text. RequestHeaderEnum and RequestTypeEnum expose getCode and getValue, the pair that
 * EnumUtils.getEnumValue looks up by reflection. InterfaceTypeEnum names its getters getVal and
 * getName, so it cannot be passed there.
 */
package kd.eafc.collect.common.enums;

/**
 * 数据集成枚举
 */
public class IntegrateEnum {

    private IntegrateEnum() {
    }

    /**
     * 接口类型，val 为接口类型基础资料（eafc_im_dstype）的编码。
     * 授权接口可配两个（二次授权），下载接口返回原始内容。
     */
    public enum InterfaceTypeEnum {
        /**
         * The number in each constant, not its position, carries the stored code, so a constant's
         * number must not change.
         */
        AUTH(1, "授权接口"),
        LIST(2, "数据清单接口"),
        DOWNLOAD(3, "文件下载接口"),
        COUNT(4, "数据总数接口"),
        PUSHSTATUS(5, "状态回写接口");

        private final int val;

        private final String name;

        InterfaceTypeEnum(int val, String name) {
            this.val = val;
            this.name = name;
        }

        public int getVal() {
            return val;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 请求协议（eafc_http_protocol）：1 http，2 https
     */
    public enum RequestHeaderEnum {
        /**
         * Codes 1 and 2 match the stored protocol field; value is the scheme text without "://".
         */
        HTTP(1, "http"),
        HTTPS(2, "https");

        private final int code;

        private final String value;

        RequestHeaderEnum(int code, String value) {
            this.code = code;
            this.value = value;
        }

        public int getCode() {
            return code;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 请求方式（eafc_request_type）：1 GET，2 POST
     */
    public enum RequestTypeEnum {
        GET(1, "GET"),
        POST(2, "POST");

        private final int code;

        private final String value;

        RequestTypeEnum(int code, String value) {
            this.code = code;
            this.value = value;
        }

        public int getCode() {
            return code;
        }

        public String getValue() {
            return value;
        }
    }
}
