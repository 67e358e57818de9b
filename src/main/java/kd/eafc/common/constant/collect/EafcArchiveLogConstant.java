/*
 * Declares the eleven task status codes of the receipt log, "1" to "11" with no gaps, each with
 * its display name. getEnumByValue walks the constants in declaration order and returns the one
 * whose code equals the argument. "10" and "11" therefore match only as whole strings, never as
 * "1", and null or unknown input yields null.
 */
package kd.eafc.common.constant.collect;

/**
 * 接收日志（eafc_archive_log）常量
 */
public class EafcArchiveLogConstant {

    /**
     * 任务状态（eafc_status）
     */
    public enum Status {
        VAR_1("1", "待接收"),
        VAR_2("2", "接收成功"),
        VAR_3("3", "接收失败"),
        VAR_4("4", "删除中"),
        VAR_5("5", "删除成功"),
        VAR_6("6", "删除失败"),
        VAR_7("7", "接收检测中"),
        VAR_8("8", "同步中"),
        VAR_9("9", "接收完成"),
        VAR_10("10", "接收中"),
        VAR_11("11", "停止中");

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

    private EafcArchiveLogConstant() {
    }
}
