/*
 * Binds the invoice archive entity key to its metadata type and declares the data-status and
 * archive-form codes used on that entity. DT is fetched from the metadata cache during class
 * initialization, which reading DT triggers. ENTITY is a compile-time constant and the nested
 * enums are separate classes, so using them does not run that lookup. Each enum resolves a stored
 * code by exact string match.
 */
package kd.eafc.common.constant.base;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 发票档案（eafc_invoice）常量
 */
public class EafcInvoiceConstant {

    /** 实体标识 */
    public static final String ENTITY = "eafc_invoice";

    /** 实体类型（首次使用时从元数据取） */
    public static final MainEntityType DT = EntityMetadataCache.getDataEntityType(ENTITY);

    /**
     * 数据状态（eafc_data_stauts）
     */
    public enum DataStauts {
        /**
         * Only archived, code "5", is declared; the other data-status codes listed in the base
         * bill's enum return null here.
         */
        VAR_5("5", "已归档");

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
            // A null or unmatched code falls through the loop to the null return, with no
            // exception.
            for (DataStauts item : values()) {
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
         * Same codes and names as the base bill's EntityStatus, but a separate type, so constants
         * of the two enums are never equal.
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

    private EafcInvoiceConstant() {
    }
}
