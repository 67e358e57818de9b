package kd.eafc.common.constant.collect;

/**
 * 四性检测常量
 */
public class InspectConstant {

    /** 检测环节：接收（接收检测 js 项） */
    public static final Integer INSPECT_LINK_RECEIVE = 1;

    /** 检测环节：归档（归档检测 gd 项） */
    public static final Integer INSPECT_LINK_ARCHIVE = 2;

    private InspectConstant() {
    }
}
