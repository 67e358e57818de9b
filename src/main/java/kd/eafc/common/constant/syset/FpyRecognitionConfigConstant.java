/*
 * Maps the two bank-receipt recognition modes, codes "1" and "2", to display names, and
 * getEnumByValue resolves a stored code back to its constant.
 */
package kd.eafc.common.constant.syset;

/**
 * 识别配置常量
 */
public class FpyRecognitionConfigConstant {

    /**
     * 银行回单识别方式（fpy_type_bank）
     */
    public enum FpyTypeBank {
        VAR_1("1", "自有识别"),
        VAR_2("2", "影像识别");

        private final String value;
        private final String name;

        FpyTypeBank(String value, String name) {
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
        public static FpyTypeBank getEnumByValue(String value) {
            // Linear scan with exact equals. A code outside "1" and "2", or a null argument, gives
            // null, and callers must check for it.
            for (FpyTypeBank item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    private FpyRecognitionConfigConstant() {
    }
}
