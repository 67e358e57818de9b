/*
 * Lists the stored codes of two bank receipt archive fields, the data status and the recognition
 * type, each constant pairing the code with its display name. getEnumByValue maps a stored code
 * back to its constant by scanning values() in declaration order. The outer class only groups the
 * enums and has a private constructor.
 */
package kd.eafc.common.constant.base;

/**
 * 银行回单档案（eafc_bank_receipt）常量
 */
public class EafcBankReceiptConstant {

    /**
     * 数据状态（eafc_data_stauts）
     */
    public enum DataStauts {
        VAR_5("5", "已归档"),
        VAR_9("9", "已删除");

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
                // Calling equals on the constant's own value keeps a null argument from throwing;
                // null or any code other than "5" and "9" yields null, so callers must check the
                // result.
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 识别方式（fpy_recognition_type）
     */
    public enum FpyRecognitionType {
        VAR_1("1", "自有识别"),
        VAR_2("2", "影像识别");

        private final String value;
        private final String name;

        FpyRecognitionType(String value, String name) {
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
        public static FpyRecognitionType getEnumByValue(String value) {
            for (FpyRecognitionType item : values()) {
                // Only "1" and "2" match; any other code, null included, falls through to null.
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    private EafcBankReceiptConstant() {
    }
}
