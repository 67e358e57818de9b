package kd.eafc.common.enumz;

/**
 * 分布式缓存的分区
 */
public enum CacheDbEnum {

    /** 档案公共 */
    EAFC,
    /** 档案采集 */
    COLLECT
}
