/*
 * Maps the behaviour codes stored in the behaviour log to display names, and getEnumByValue turns
 * a stored code back into its constant.
 */
package kd.eafc.common.constant.fm;

/**
 * 行为日志（fpy_behavior_log）常量
 */
public class FpyBehaviorLogConstant {

    /**
     * 行为（fpy_behavior）
     */
    public enum Behavior {
        /**
         * Code "1" is not defined, so getEnumByValue("1") returns null, just like any unknown
         * code.
         */
        VAR_0("0", "删除"),
        VAR_2("2", "检测"),
        VAR_3("3", "关联变更"),
        VAR_4("4", "组卷"),
        VAR_5("5", "四性检测"),
        VAR_6("6", "归档");

        private final String value;
        private final String name;

        Behavior(String value, String name) {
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
        public static Behavior getEnumByValue(String value) {
            // Exact string comparison against each constant in declaration order.
            for (Behavior item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    private FpyBehaviorLogConstant() {
    }
}
