/*
 * Holds the cache key under which the mapping from business organisation to archive organisation
 * is stored locally.
 */
package kd.eafc.common.constant.custom.cache;

/**
 * 缓存键常量
 */
public class CacheTypeConstant {

    /** 本地缓存：业务组织与档案组织的映射 */
    public static final String EAFC_LOCAL_SYSET_ORGMAPP_CACHE = "EAFC_LOCAL_SYSET_ORGMAPP_CACHE";

    private CacheTypeConstant() {
    }
}
