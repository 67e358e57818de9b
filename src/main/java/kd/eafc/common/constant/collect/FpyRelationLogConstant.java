/*
 * Maps the stored codes of the relation log's mode and status fields to display names through two
 * enums. Each enum offers getters and a getEnumByValue lookup that returns null for codes it does
 * not list.
 */
package kd.eafc.common.constant.collect;

/**
 * 关联日志（fpy_relation_log）常量
 */
public class FpyRelationLogConstant {

    /**
     * 关联方式（fpy_relation_mode）
     */
    public enum FpyRelationMode {
        /**
         * A single mode constant, so "1" is the only code that resolves.
         */
        VAR_1("1", "智能关联");

        private final String value;
        private final String name;

        FpyRelationMode(String value, String name) {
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
        public static FpyRelationMode getEnumByValue(String value) {
            for (FpyRelationMode item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 关联状态（fpy_relation_status）
     */
    public enum FpyRelationStatus {
        /**
         * Only "1" and "2" are defined, so a status code outside them resolves to null and the
         * caller must handle that case.
         */
        VAR_1("1", "成功"),
        VAR_2("2", "失败");

        private final String value;
        private final String name;

        FpyRelationStatus(String value, String name) {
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
        public static FpyRelationStatus getEnumByValue(String value) {
            // Linear search of values(). The codes are distinct, so the first match is the only
            // one.
            for (FpyRelationStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    private FpyRelationLogConstant() {
    }
}
