/*
 * Enumerates business types of archived files, each pairing a numeric code string with a display
 * name. Codes run 1 to 4 and then 7 to 13, with no constant for 5 or 6.
 */
package kd.eafc.collect.common.enums;

/**
 * @ClassName: BusinessTypeEnum
 * @Description: 业务类型枚举
 */
public enum BusinessTypeEnum {
    /**
     * 凭证主文件
     */
    VOUCHER_MASTER_FILE("1","凭证主文件"),
    /**
     * 凭证附件
     */
    VOUCHER_ATTACHMENT("2","凭证附件"),
    /**
     * 单据主文件
     */
    BILL_MASTER_FILE("3","单据主文件"),
    /**
     * 单据附件
     */
    BILL_ATTACHMENT("4","单据附件"),
    /**
     * 固定资产
     */
    FIXED_ASSETS("7","固定资产"),
    /**
     * 总账
     */
    GENERAL_LEDGER("8","总账"),
    /**
     * 明细账
     */
    DETAIL_ACCOUNT("9","明细帐"),
    /**
     * 月报
     */
    MONTHLY_REPORT("10","月报"),
    /**
     * 季报
     */
    QUARTERLY_REPORT("11","季报"),
    /**
     * 年报
     */
    YEARLY_REPORT("12","年报"),
    /**
     * 银行回单
     */
    BANK_RECEIPT("13","银行回单");

    /**
     * The code is kept as a string, for example "10" for the monthly report, so it must be
     * compared as text.
     */
    private String number;//业务类型
    private String name;//业务类型名称

    BusinessTypeEnum(String number,String name){
        this.number = number;
        this.name = name;
    }
    public String getNumber() {
        return number;
    }

    /**
     * Each enum constant is a single shared instance, so this setter changes the code everywhere
     * that constant is used.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    /**
     * Renaming here likewise changes the shared constant for every user in the JVM.
     */
    public void setName(String name) {
        this.name = name;
    }
}
