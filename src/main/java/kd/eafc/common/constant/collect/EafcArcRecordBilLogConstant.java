/*
 * Defines storage-period, classification and archive-form codes for the bill archiving log, each
 * as an enum of code/display-name pairs with a linear exact-match lookup. The codes and names
 * equal those of the like-named enums in EafcBaseBillConstant, but the types are distinct.
 * Converting between them therefore goes through getValue and getEnumByValue rather than
 * assignment or ==.
 */
package kd.eafc.common.constant.collect;

/**
 * 归档单据日志（eafc_arc_record_bil_log）常量
 */
public class EafcArcRecordBilLogConstant {

    /**
     * 保管期限（eafc_storage_period）
     */
    public enum StoragePeriod {
        /**
         * Codes are ordinals; the retention length lives only in the display name, with "3"
         * standing for permanent.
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
            // Scans all three constants; a null or unknown code falls through the loop to the null
            // return.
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
         * Five levels, with codes 1 to 5 rising in secrecy by name; single-digit codes keep string
         * order equal to level order.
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
            // Exact, case-sensitive match on the stored code; the first equal constant is
            // returned.
            for (EncryptType item : values()) {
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
         * Electronic is "1" and paper is "2"; a blank archive form has no constant and resolves to
         * null.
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
     * No instances; all members are static constants or nested enum types.
     */
    private EafcArcRecordBilLogConstant() {
    }
}
