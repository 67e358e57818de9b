/*
 * Constants for the fpy_match_relation_conf entity: a read-only collection of source-system values
 * that mark a relation as manual, and two single-constant enums for the usage state and the rule
 * type. Each enum resolves a stored code through getEnumByValue.
 */
package kd.eafc.common.constant.collect;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * 智能关联方案（fpy_match_relation_conf）常量
 */
public class FpyMatchRelateConfConstant {

    /**
     * 手工关联的来源（关联关系上的来源系统取这些值时视为手工关联；智能关联写入 "auto"，不在其中）
     */
    public static final Collection<String> MANUAL_SOURCE = Collections.unmodifiableList(Arrays.asList("手工"));

    /**
     * 使用状态（enable）
     */
    public enum Enable {
        /**
         * Only "1" resolves. Every other stored usage-state code comes back as null from
         * getEnumByValue, so a null result only says that the code is not "1".
         */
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
            // Scans values() in declaration order and compares with equals on the stored code.
            // That code is never null, so a null argument returns null without an exception.
            for (Enable item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 规则类型（fpy_ruletype）
     */
    public enum FpyRuletype {
        VAR_1("1", "关联规则");

        private final String value;
        private final String name;

        FpyRuletype(String value, String name) {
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
        public static FpyRuletype getEnumByValue(String value) {
            for (FpyRuletype item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    private FpyMatchRelateConfConstant() {
    }
}
