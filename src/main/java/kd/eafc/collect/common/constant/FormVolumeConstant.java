/*
 * Two keys, each spelled exactly as its constant name, naming a volume-info parent page id and
 * calling page.
 */
package kd.eafc.collect.common.constant;

public class FormVolumeConstant {
    /**
     * 处理案卷信息填报父页面id
     */
    public static final String FORM_DEAL_VOLUME_ID = "FORM_DEAL_VOLUME_ID";

    /**
     * 处理案卷信息调用页面标识
     */
    public static final String FORM_DEAL_PAGE_NAME = "FORM_DEAL_PAGE_NAME";

}
