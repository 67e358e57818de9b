/*
 * Maps the two operation-type codes recorded in the volume operation log, "1" and "2", to display
 * names. getEnumByValue turns a stored code back into a constant.
 */
package kd.eafc.common.constant.collect;

/**
 * 案卷操作日志（fpy_volume_operation）常量
 */
public class FpyVolumeOperateConstant {

    /**
     * 操作类型（fpy_operation_type）
     */
    public enum FpyOperationType {
        VAR_1("1", "保存"),
        VAR_2("2", "删除");

        private final String value;
        private final String name;

        FpyOperationType(String value, String name) {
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
        public static FpyOperationType getEnumByValue(String value) {
            // Returns the constant whose code equals the argument exactly. Anything else, null
            // included, yields null.
            for (FpyOperationType item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    private FpyVolumeOperateConstant() {
    }
}
