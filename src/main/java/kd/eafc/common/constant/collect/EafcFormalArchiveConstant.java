/*
 * Binds the formal archive entity key to its metadata type and lists its bill states: staged "A",
 * submitted "B" and audited "C". DT is resolved from the metadata cache when the class
 * initializes, which reading DT triggers. ENTITY is a compile-time constant and the nested enum is
 * its own class, so neither needs that lookup.
 */
package kd.eafc.common.constant.collect;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 正式档案（fpy_formal_archive）常量
 */
public class EafcFormalArchiveConstant {

    /** 实体标识 */
    public static final String ENTITY = "fpy_formal_archive";

    /** 实体类型（首次使用时从元数据取） */
    public static final MainEntityType DT = EntityMetadataCache.getDataEntityType(ENTITY);

    /**
     * 单据状态（billstatus）
     */
    public enum Billstatus {
        /**
         * Codes are single letters compared case-sensitively, so "a" does not resolve to VAR_A.
         */
        VAR_A("A", "暂存"),
        VAR_B("B", "已提交"),
        VAR_C("C", "已审核");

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

    private EafcFormalArchiveConstant() {
    }
}
