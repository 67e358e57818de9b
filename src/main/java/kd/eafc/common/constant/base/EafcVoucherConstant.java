/*
 * Lists the two voucher data-status codes named here: pending submission ("2") and archiving
 * failed on data check ("11"). getEnumByValue matches whole strings, so "1" does not resolve to
 * VAR_11 and yields null.
 */
package kd.eafc.common.constant.base;

/**
 * 凭证档案（eafc_voucher）常量
 */
public class EafcVoucherConstant {

    /**
     * 数据状态（eafc_data_stauts）
     */
    public enum DataStauts {
        VAR_2("2", "待提交"),
        VAR_11("11", "归档失败——数据检测");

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

    private EafcVoucherConstant() {
    }
}
