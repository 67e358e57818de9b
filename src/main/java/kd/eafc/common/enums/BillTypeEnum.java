/*
 * Names the pages that can open a sub-list; each constant's name field holds the constant's own
 * name, so getName() and name() agree.
 */
package kd.eafc.common.enums;

/**
 * 子列表页面类型：整理/归档页签中嵌入的列表以自定义参数 CUS_TYPE 传入，子列表据此判断由哪个页面打开
 */
public enum BillTypeEnum {

    /** 档案盒上下架页面 */
    BoxOnOffForm("BoxOnOffForm"),
    /** 凭证整理（组卷）页面 */
    VoucherTidyDyForm("VoucherTidyDyForm");

    private final String name;

    BillTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
