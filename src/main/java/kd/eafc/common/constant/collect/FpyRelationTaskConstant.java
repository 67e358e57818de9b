/*
 * Maps the relation task's status codes "1" to "3" to display names, and getEnumByValue maps a
 * stored code back to the enum.
 */
package kd.eafc.common.constant.collect;

/**
 * 关联任务（fpy_relation_task）常量
 */
public class FpyRelationTaskConstant {

    /**
     * 任务状态（fpy_status）
     */
    public enum FpyStatus {
        VAR_1("1", "执行中"),
        VAR_2("2", "已完成"),
        VAR_3("3", "异常");

        private final String value;
        private final String name;

        FpyStatus(String value, String name) {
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
        public static FpyStatus getEnumByValue(String value) {
            // Exact match on the code string. A null code, or one that is not listed such as "0",
            // returns null.
            for (FpyStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    private FpyRelationTaskConstant() {
    }
}
