/*
 * Defines the single usage-state value for the eafc_general_archive_base entity, with a lookup
 * from a stored code to that constant.
 */
package kd.eafc.common.constant.syset;

/**
 * 全宗（eafc_general_archive_base）常量
 */
public class EafcGeneralArchiveBaseConstant {

    /**
     * 使用状态（enable）
     */
    public enum Enable {
        VAR_1("1", "可用");

        private final String value;
        private final String name;

        Enable(String value, String name) {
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
        public static Enable getEnumByValue(String value) {
            // Only "1" matches. Every other code, and null, returns null, so a null result only
            // says that the code is not "1".
            for (Enable item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    private EafcGeneralArchiveBaseConstant() {
    }
}
