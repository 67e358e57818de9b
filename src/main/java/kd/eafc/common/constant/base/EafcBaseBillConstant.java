/*
 * Holds the base archive bill's entity key, its metadata type and one enum per coded field. Each
 * enum pairs the string code stored in the field with a Chinese display name. DT is fetched from
 * the metadata cache when the class initializes, and only reading DT triggers that. ENTITY is a
 * compile-time constant and each nested enum is its own class, so using them does not run the
 * lookup. A stored code becomes a constant through getEnumByValue, which scans values() in
 * declaration order and compares codes with String.equals.
 */
package kd.eafc.common.constant.base;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 档案基础单据（eafc_base_bill）常量
 */
public class EafcBaseBillConstant {

    /** 实体标识 */
    public static final String ENTITY = "eafc_base_bill";

    /** 实体类型（首次使用时从元数据取） */
    public static final MainEntityType DT = EntityMetadataCache.getDataEntityType(ENTITY);

    /**
     * 数据状态（eafc_data_stauts）
     */
    public enum DataStauts {
        /**
         * Codes are not contiguous: 6, 7, 8 and 10 have no constant here, so getEnumByValue("6")
         * yields null rather than a neighbouring state.
         */
        VAR_1("1", "异常"),
        VAR_2("2", "待提交"),
        VAR_3("3", "已组卷"),
        VAR_4("4", "归档中"),
        VAR_5("5", "已归档"),
        VAR_9("9", "已删除"),
        /**
         * Code "11" is compared as a whole string, so a lookup of "11" finds this constant and
         * never VAR_1, and "1" never finds this one.
         */
        VAR_11("11", "归档失败——数据检测"),
        VAR_12("12", "待完善");

        /**
         * The code as stored on the record; getEnumByValue compares against this field, while name
         * is only for display.
         */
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
            // values() hands back a fresh copy of the constants array on each call, and the loop
            // stops at the first equal code; since every code in this enum is distinct, at most
            // one constant can match.
            for (DataStauts item : values()) {
                // equals is called on the constant's own code, so a null argument fails every
                // comparison and the method returns null instead of throwing. "01" and " 1" also
                // fail, because no trimming or numeric parsing takes place.
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 单据状态（billstatus）
     */
    public enum Billstatus {
        /**
         * Only the staged code "A" is declared here, so any other billstatus value read from a
         * record maps to null through getEnumByValue.
         */
        VAR_A("A", "暂存");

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
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 归档形态（eafc_entity_status）
     */
    public enum EntityStatus {
        /**
         * Archive form: "1" is electronic and "2" is paper. The invoice and bill-log constant
         * classes declare enums with these same codes.
         */
        VAR_1("1", "电子"),
        VAR_2("2", "纸质");

        private final String value;
        private final String name;

        EntityStatus(String value, String name) {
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
        public static EntityStatus getEnumByValue(String value) {
            for (EntityStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 开放状态（eafc_open_log）
     */
    public enum OpenLog {
        /**
         * Open state uses "1" for open and "2" for controlled; no other code resolves.
         */
        VAR_1("1", "开放"),
        VAR_2("2", "控制");

        private final String value;
        private final String name;

        OpenLog(String value, String name) {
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
        public static OpenLog getEnumByValue(String value) {
            for (OpenLog item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 签署状态（eafc_sign_status）；"0"/空为未签署
     */
    public enum SignStatus {
        /**
         * Unsigned has no constant, so looking up "0" or an empty string returns null. A null
         * result therefore covers both the unsigned case and codes that are simply unknown.
         */
        VAR_1("1", "已签署"),
        VAR_2("2", "无需签署");

        private final String value;
        private final String name;

        SignStatus(String value, String name) {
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
        public static SignStatus getEnumByValue(String value) {
            for (SignStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 组卷检查状态（eafc_volcheck_status）
     */
    public enum VolcheckStatus {
        /**
         * Only two states exist; a value that is not set maps to null, not to VAR_1.
         */
        VAR_1("1", "未检查"),
        VAR_2("2", "已检查");

        private final String value;
        private final String name;

        VolcheckStatus(String value, String name) {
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
        public static VolcheckStatus getEnumByValue(String value) {
            for (VolcheckStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 保管期限（eafc_storage_period）
     */
    public enum StoragePeriod {
        /**
         * The code is an ordinal string, not a number of years. The year count appears only in the
         * display name: for example, code "2" carries the name 30年.
         */
        VAR_1("1", "10年"),
        VAR_2("2", "30年"),
        VAR_3("3", "永久");

        private final String value;
        private final String name;

        StoragePeriod(String value, String name) {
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
        public static StoragePeriod getEnumByValue(String value) {
            for (StoragePeriod item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 密级（eafc_encrypt_type）
     */
    public enum EncryptType {
        /**
         * Codes 1 to 5 follow the level order of the names, from public to top secret. Every code
         * is a single digit, so comparing codes as strings gives the same order as comparing them
         * as numbers.
         */
        VAR_1("1", "公开"),
        VAR_2("2", "内部"),
        VAR_3("3", "秘密"),
        VAR_4("4", "机密"),
        VAR_5("5", "绝密");

        private final String value;
        private final String name;

        EncryptType(String value, String name) {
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
        public static EncryptType getEnumByValue(String value) {
            for (EncryptType item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * The class carries only static constants and nested enums, and this private constructor stops
     * it from being instantiated outside the class.
     */
    private EafcBaseBillConstant() {
    }
}
