/*
 * Pairs the stored string codes of archive box fields with display names. One enum covers whether
 * a box is shelved and the other how the box was created, and each has a getEnumByValue that maps
 * a code back to its constant or to null.
 */
package kd.eafc.common.constant.collect;

/**
 * 档案盒（eafc_voucher_soft_box）常量
 */
public class EafcVoucherSoftBoxConstant {

    /**
     * 盒的上架状态（eafc_box_status）
     */
    public enum BoxStatus {
        VAR_1("1", "已上架"),
        VAR_2("2", "未上架");

        private final String value;
        private final String name;

        BoxStatus(String value, String name) {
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
        public static BoxStatus getEnumByValue(String value) {
            // Exact, case-sensitive match against "1" or "2". Any other code, including null,
            // returns null rather than a default status.
            for (BoxStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 档案盒来源
     */
    public enum BoxSource {
        /**
         * Only one source exists, so getEnumByValue returns VAR_1 for "1" and null for every other
         * code.
         */
        VAR_1("1", "手工新增");

        private final String value;
        private final String name;

        BoxSource(String value, String name) {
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
        public static BoxSource getEnumByValue(String value) {
            for (BoxSource item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    private EafcVoucherSoftBoxConstant() {
    }
}
