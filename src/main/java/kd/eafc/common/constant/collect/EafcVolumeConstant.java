/*
 * Holds the entity key and metadata type for eafc_volume, plus five nested enums that pair a
 * stored string code with a display name for the volume status, volume mode, archive form, secrecy
 * level and storage period fields. Each enum works the same way: the constructor stores the pair,
 * the getters expose it, and getEnumByValue turns a stored code back into a constant. DT is set by
 * the static initializer, so the metadata lookup runs when this class is first initialised. ENTITY
 * is a compile-time constant and the nested enums are separate classes, so reading either of them
 * does not start that lookup.
 */
package kd.eafc.common.constant.collect;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 案卷（eafc_volume）常量
 */
public class EafcVolumeConstant {

    /** 实体标识 */
    public static final String ENTITY = "eafc_volume";

    /** 实体类型（首次使用时从元数据取） */
    public static final MainEntityType DT = EntityMetadataCache.getDataEntityType(ENTITY);

    /**
     * 案卷状态（eafc_volume_stauts）
     */
    public enum VolumeStauts {
        /**
         * The codes skip 4 to 6, so getEnumByValue("5") finds nothing and returns null. A stored
         * code must equal one of these strings exactly to resolve.
         */
        VAR_1("1", "新建"),
        VAR_2("2", "已整理"),
        VAR_3("3", "归档中"),
        VAR_7("7", "四性检测异常"),
        VAR_8("8", "已归档"),
        VAR_9("9", "已删除");

        private final String value;
        private final String name;

        VolumeStauts(String value, String name) {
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
        public static VolumeStauts getEnumByValue(String value) {
            // Linear scan over values(), which builds a fresh array on every call. item.value is
            // never null, so a null argument matches nothing and falls through to return null
            // instead of throwing.
            for (VolumeStauts item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 组卷方式（fpy_volume_mode）
     */
    public enum VolumeMode {
        VAR_1("1", "接收自动组卷"),
        VAR_2("2", "智能组卷"),
        VAR_3("3", "扫描组卷");

        private final String value;
        private final String name;

        VolumeMode(String value, String name) {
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
        public static VolumeMode getEnumByValue(String value) {
            for (VolumeMode item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 案卷归档形态（eafc_eafc_eafc_entity_status）
     */
    public enum EafcEafcEntityStatus {
        VAR_1("1", "电子"),
        VAR_2("2", "纸质"),
        VAR_3("3", "电子+纸质");

        private final String value;
        private final String name;

        EafcEafcEntityStatus(String value, String name) {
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
        public static EafcEafcEntityStatus getEnumByValue(String value) {
            for (EafcEafcEntityStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 密级（eafc_eafc_encrypt_type）
     */
    public enum EafcEncryptType {
        /**
         * Declaration order follows the codes "1" to "5", so the ordinals rise in the same order
         * as the stored codes.
         */
        VAR_1("1", "公开"),
        VAR_2("2", "内部"),
        VAR_3("3", "秘密"),
        VAR_4("4", "机密"),
        VAR_5("5", "绝密");

        private final String value;
        private final String name;

        EafcEncryptType(String value, String name) {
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
        public static EafcEncryptType getEnumByValue(String value) {
            for (EafcEncryptType item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 保管期限（eafc_eafc_storage_period）
     */
    public enum EafcStoragePeriod {
        /**
         * Periods are stored as the codes "1" to "3", not as year counts, so "3" stands for the
         * permanent period even though it is the largest code.
         */
        VAR_1("1", "10年"),
        VAR_2("2", "30年"),
        VAR_3("3", "永久");

        private final String value;
        private final String name;

        EafcStoragePeriod(String value, String name) {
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
        public static EafcStoragePeriod getEnumByValue(String value) {
            for (EafcStoragePeriod item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    private EafcVolumeConstant() {
    }
}
