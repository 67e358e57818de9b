/*
 * Supplies the code tables of an automatic volume-assembly rule: enable state, control strategy,
 * the kind of field a condition reads, and the condition operator. Every enum pairs a stored
 * string code with a display name. Each one resolves codes with the same exact-match scan, so
 * every lookup returns null for unknown or null input.
 */
package kd.eafc.common.constant.collect;

/**
 * 组卷规则（eafc_autovolume_scheme）常量
 */
public class EafcAutovolumeSchemeConstant {

    /**
     * 使用状态（enable）
     */
    public enum Enable {
        /**
         * "0" means disabled and "1" means enabled. An empty or absent value resolves to null,
         * which is neither state.
         */
        VAR_0("0", "禁用"),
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
            for (Enable item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 控制策略（ctrlstrategy）
     */
    public enum Ctrlstrategy {
        /**
         * Control-strategy codes skip 3, 4 and 6, so those values resolve to null through
         * getEnumByValue.
         */
        VAR_1("1", "逐级分配"),
        VAR_2("2", "自由分配"),
        VAR_5("5", "全局共享"),
        VAR_7("7", "私有");

        private final String value;
        private final String name;

        Ctrlstrategy(String value, String name) {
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
        public static Ctrlstrategy getEnumByValue(String value) {
            for (Ctrlstrategy item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 条件字段类型
     */
    public enum ArchType {
        /**
         * Tells whether a condition field is a business field ("1") or an archive field ("2").
         */
        VAR_1("1", "业务字段"),
        VAR_2("2", "档案字段");

        private final String value;
        private final String name;

        ArchType(String value, String name) {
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
        public static ArchType getEnumByValue(String value) {
            for (ArchType item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 条件
     */
    public enum ArchCondition {
        /**
         * The only declared operator is "is empty", code "1"; any other condition code maps to
         * null.
         */
        VAR_1("1", "为空");

        private final String value;
        private final String name;

        ArchCondition(String value, String name) {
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
        public static ArchCondition getEnumByValue(String value) {
            // The scan compares whole strings, so "1 " with a trailing space does not match.
            for (ArchCondition item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * No instances; members are accessed statically.
     */
    private EafcAutovolumeSchemeConstant() {
    }
}
