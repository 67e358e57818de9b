package kd.eafc.collect.common.constant;

/**
 * @description: 请求参数常量类
 */
public class CustomPageParams {

    // 批次号
    public static final String BATCH_NO = "BATCH_NO";

}
