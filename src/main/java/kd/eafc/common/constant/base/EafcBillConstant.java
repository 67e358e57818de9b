/*
 * Gives the bill archive's data-status codes, of which only archived ("5") is declared.
 * getEnumByValue maps a stored code to that constant by exact string match and returns null for
 * anything else, including null.
 */
package kd.eafc.common.constant.base;

/**
 * 单据档案（eafc_bill）常量
 */
public class EafcBillConstant {

    /**
     * 数据状态（eafc_data_stauts）
     */
    public enum DataStauts {
        VAR_5("5", "已归档");

        private final String value;
        private final String name;

        DataStauts(String value, String name) {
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
        public static DataStauts getEnumByValue(String value) {
            for (DataStauts item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    private EafcBillConstant() {
    }
}
