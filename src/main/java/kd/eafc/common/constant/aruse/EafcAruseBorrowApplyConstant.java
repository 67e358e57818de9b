/*
 * Lists the stored codes of two borrow-application fields, the bill status and the borrow way,
 * each constant pairing the code with its display name. getEnumByValue turns a stored code back
 * into its constant by scanning values() in declaration order. The outer class only groups the
 * enums and has a private constructor.
 */
package kd.eafc.common.constant.aruse;

/**
 * 借阅申请（eafc_aruse_borrow_apply）常量
 */
public class EafcAruseBorrowApplyConstant {

    /**
     * 单据状态（billstatus）
     */
    public enum Billstatus {
        VAR_2("2", "审批中"),
        VAR_3("3", "借阅中"),
        VAR_7("7", "待归还");

        private final String value;
        private final String name;

        Billstatus(String value, String name) {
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
        public static Billstatus getEnumByValue(String value) {
            for (Billstatus item : values()) {
                // Calling equals on the constant's own value means a null argument does not throw;
                // null or an unknown code falls through to null, so callers must check the result.
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 借阅方式（eafc_borrow_way）
     */
    public enum BorrowWay {
        VAR_1("1", "按件借阅"),
        VAR_3("3", "按卷借阅");

        private final String value;
        private final String name;

        BorrowWay(String value, String name) {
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
        public static BorrowWay getEnumByValue(String value) {
            for (BorrowWay item : values()) {
                if (item.value.equals(value)) {
                    // Codes "1" and "3" are the only accepted borrow ways here; "2" gives null.
                    return item;
                }
            }
            return null;
        }
    }

    private EafcAruseBorrowApplyConstant() {
    }
}
