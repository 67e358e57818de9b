/*
 * Declares category-level codes as code/name pairs with an exact-match lookup. Only level "3"
 * exists, so getEnumByValue("3") yields VAR_3, while "1", "2" or null yield null.
 */
package kd.eafc.common.constant.base;

/**
 * 门类管理常量
 */
public class EafcCategoryManagerConstant {

    /**
     * 门类级次
     */
    public enum CategoryLevel {
        VAR_3("3", "三级");

        private final String value;
        private final String name;

        CategoryLevel(String value, String name) {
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
        public static CategoryLevel getEnumByValue(String value) {
            for (CategoryLevel item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    private EafcCategoryManagerConstant() {
    }
}
