/*
 * Holds the status codes of a receipt detail log entry. Codes 1 and 4 are absent, so only 2, 3, 5
 * and 6 resolve through getEnumByValue. These codes carry the same names as in the task-level
 * receipt log enum, but the two types cannot be compared with ==.
 */
package kd.eafc.common.constant.collect;

/**
 * 接收明细日志（eafc_archive_detail_log）常量
 */
public class EafcArchiveDetailLogConstant {

    /**
     * 明细状态（eafc_status）
     */
    public enum Status {
        VAR_2("2", "接收成功"),
        VAR_3("3", "接收失败"),
        VAR_5("5", "删除成功"),
        VAR_6("6", "删除失败");

        private final String value;
        private final String name;

        Status(String value, String name) {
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
        public static Status getEnumByValue(String value) {
            for (Status item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    private EafcArchiveDetailLogConstant() {
    }
}
