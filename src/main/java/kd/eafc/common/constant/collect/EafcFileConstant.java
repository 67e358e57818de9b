/*
 * Names the collected-file status codes "4" to "8", from duplicate file to the voucher states.
 * getEnumByValue resolves only these, so the codes "0" to "3" named in the type's comment give
 * null.
 */
package kd.eafc.common.constant.collect;

/**
 * 采集文件（eafc_collect_tree）常量
 */
public class EafcFileConstant {

    /**
     * 文件状态（eafc_file_status）；"0"~"3" 为识别状态
     */
    public enum FileStatus {
        FILE_STATUS_MD5_REPEAT("4", "文件重复"),
        FILE_STATUS_VOUCHER_DELETION("5", "凭证已删除"),
        FILE_STATUS_VOUCHER_ARCHIVING("6", "凭证归档中"),
        FILE_STATUS_VOUCHER_ARCHIVED("7", "凭证已归档"),
        FILE_STATUS_VOUCHER_NOT_EXIST("8", "凭证不存在");

        private final String value;
        private final String name;

        FileStatus(String value, String name) {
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
        public static FileStatus getEnumByValue(String value) {
            // Exact, case-sensitive comparison; a null code fails every equals and returns null.
            for (FileStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    private EafcFileConstant() {
    }
}
