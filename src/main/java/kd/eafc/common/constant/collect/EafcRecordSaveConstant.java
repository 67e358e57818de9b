/*
 * Binds the archive registration entity key to its metadata type. It declares the codes for
 * archiving status, archiving dimension, the overall check result, each individual check, and the
 * archiving mode. DT is loaded when the class initializes, which only reading DT triggers. Every
 * enum stores a string code with a display name and resolves codes with the same linear,
 * exact-match getEnumByValue. The check enums share "1" for pass and most also use "2" for fail,
 * yet they are separate types, so a constant of one never equals a constant of another.
 */
package kd.eafc.common.constant.collect;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 归档登记（eafc_record_save）常量
 */
public class EafcRecordSaveConstant {

    /** 实体标识 */
    public static final String ENTITY = "eafc_record_save";

    /** 实体类型（首次使用时从元数据取） */
    public static final MainEntityType DT = EntityMetadataCache.getDataEntityType(ENTITY);

    /**
     * 归档状态（eafc_status）
     */
    public enum Status {
        /**
         * Six statuses, "1" to "6". "6" marks partial success and is a code of its own beside
         * success ("2") and failure ("3").
         */
        VAR_1("1", "待归档"),
        VAR_2("2", "归档成功"),
        VAR_3("3", "归档失败"),
        VAR_4("4", "归档中"),
        VAR_5("5", "已停止"),
        VAR_6("6", "部分成功");

        private final String value;
        private final String name;

        Status(String value, String name) {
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
        public static Status getEnumByValue(String value) {
            // The loop stops at the first equal code; a null input never equals a stored code and
            // ends in the null return.
            for (Status item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 归档维度
     */
    public enum Dimension {
        /**
         * Chooses archiving by volume ("1") or by item ("2"); no other dimension resolves.
         */
        VAR_1("1", "按卷"),
        VAR_2("2", "按件");

        private final String value;
        private final String name;

        Dimension(String value, String name) {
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
        public static Dimension getEnumByValue(String value) {
            for (Dimension item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 四性检测结果（eafc_inspect）
     */
    public enum Inspect {
        /**
         * Overall check result. Its codes match those of the four individual check enums that
         * declare both pass and fail, so a getValue from any of them looks up the equivalent
         * constant here.
         */
        VAR_1("1", "通过"),
        VAR_2("2", "不通过");

        private final String value;
        private final String name;

        Inspect(String value, String name) {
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
        public static Inspect getEnumByValue(String value) {
            // Whole-string match; an unset result yields null rather than either constant.
            for (Inspect item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 完整性检测
     */
    public enum InspectCompleteness {
        /**
         * Completeness result: "1" is pass and "2" is fail; a record without a result gives null
         * from getEnumByValue.
         */
        VAR_1("1", "通过"),
        VAR_2("2", "不通过");

        private final String value;
        private final String name;

        InspectCompleteness(String value, String name) {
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
        public static InspectCompleteness getEnumByValue(String value) {
            for (InspectCompleteness item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 安全性检测
     */
    public enum InspectSafety {
        /**
         * Safety result with the same pass/fail codes; it is compared by code through getValue,
         * not by constant identity, across check types.
         */
        VAR_1("1", "通过"),
        VAR_2("2", "不通过");

        private final String value;
        private final String name;

        InspectSafety(String value, String name) {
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
        public static InspectSafety getEnumByValue(String value) {
            for (InspectSafety item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 真实性检测
     */
    public enum InspectTrust {
        /**
         * Authenticity result; "2" means the check did not pass, and any other code, null
         * included, resolves to null.
         */
        VAR_1("1", "通过"),
        VAR_2("2", "不通过");

        private final String value;
        private final String name;

        InspectTrust(String value, String name) {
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
        public static InspectTrust getEnumByValue(String value) {
            for (InspectTrust item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 可用性检测
     */
    public enum InspectUsability {
        /**
         * Usability result, using the same two codes as the other check enums.
         */
        VAR_1("1", "通过"),
        VAR_2("2", "不通过");

        private final String value;
        private final String name;

        InspectUsability(String value, String name) {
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
        public static InspectUsability getEnumByValue(String value) {
            for (InspectUsability item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 格式检测
     */
    public enum InspectForm {
        /**
         * The format check declares only pass, so a failure code such as "2" resolves to null, the
         * same as a missing value.
         */
        VAR_1("1", "通过");

        private final String value;
        private final String name;

        InspectForm(String value, String name) {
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
        public static InspectForm getEnumByValue(String value) {
            for (InspectForm item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 病毒检测
     */
    public enum InspectVirus {
        /**
         * The virus check also declares only pass, so getEnumByValue("2") returns null.
         */
        VAR_1("1", "通过");

        private final String value;
        private final String name;

        InspectVirus(String value, String name) {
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
        public static InspectVirus getEnumByValue(String value) {
            for (InspectVirus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 归档方式（eafc_line_type）
     */
    public enum LineType {
        /**
         * Mode "3" is its own code for online plus offline, not a combination of "1" and "2"; the
         * codes are compared as strings, not as bit flags.
         */
        VAR_1("1", "在线"),
        VAR_2("2", "离线"),
        VAR_3("3", "在线+离线");

        private final String value;
        private final String name;

        LineType(String value, String name) {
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
        public static LineType getEnumByValue(String value) {
            // Scans the three modes in declaration order; an unknown or null code gives null.
            for (LineType item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * No instances; every member is a static constant or a nested enum type.
     */
    private EafcRecordSaveConstant() {
    }
}
