/*
 * Names the result codes of a volume archiving log: success ("1"), already archived ("2") and
 * failure ("3"). getEnumByValue turns a stored code into one of these by exact string match and
 * gives null for any other input, null included.
 */
package kd.eafc.common.constant.collect;

/**
 * 归档案卷日志（eafc_arc_record_vol_log）常量
 */
public class EafcArcRecordVolLogConstant {

    /**
     * 归档状态
     */
    public enum Status {
        VAR_1("1", "归档成功"),
        VAR_2("2", "已归档"),
        VAR_3("3", "归档失败");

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

    private EafcArcRecordVolLogConstant() {
    }
}
