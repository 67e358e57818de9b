/*
 * Maps the archive metadata data-type codes, "1" and "2", to display names, and getEnumByValue
 * maps a stored code back to the enum.
 */
package kd.eafc.common.constant.syset;

/**
 * 档案元数据常量
 */
public class EafcArchiveMetadataConstant {

    /**
     * 数据类型（eafc_data_type）
     */
    public enum DataType {
        VAR_1("1", "业务字段"),
        VAR_2("2", "档案字段");

        private final String value;
        private final String name;

        DataType(String value, String name) {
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
        public static DataType getEnumByValue(String value) {
            // Compares with equals on the stored code, so input that is not listed, or null, falls
            // through to null.
            for (DataType item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    private EafcArchiveMetadataConstant() {
    }
}
