/*
 * Holds one transaction line of a bank statement: time, type, amount, balance after the trade,
 * counterparty account and name, summary, voucher number and trade serial number, all as strings.
 * fastjson maps each property by name, except the summary, which uses the key "abstract".
 */
package kd.eafc.collect.model;

import com.alibaba.fastjson.annotation.JSONField;

public class XmlBankStatementJelineDTO {
    //交易时间
    private String accounttime;
    //交易类型
    private String tradetype;
    //交易金额
    private String amount;
    //交易后余额
    private String accountbalance;
    //对方银行账号
    private String oppositeaccount;
    //对方户名
    private String oppositename;
    //摘要
    @JSONField(name = "abstract")
    private String fabstract;
    //记账凭证号
    private String voucherNum;
    //交易流水号
    private String tradeid;

    public String getAccounttime() {
        return accounttime;
    }

    public void setAccounttime(String accounttime) {
        this.accounttime = accounttime;
    }

    public String getTradetype() {
        return tradetype;
    }

    public void setTradetype(String tradetype) {
        this.tradetype = tradetype;
    }

    /**
     * Amount and balance are text, so no numeric format or sign rule is enforced here.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAccountbalance() {
        return accountbalance;
    }

    public void setAccountbalance(String accountbalance) {
        this.accountbalance = accountbalance;
    }

    public String getOppositeaccount() {
        return oppositeaccount;
    }

    public void setOppositeaccount(String oppositeaccount) {
        this.oppositeaccount = oppositeaccount;
    }

    public String getOppositename() {
        return oppositename;
    }

    public void setOppositename(String oppositename) {
        this.oppositename = oppositename;
    }

    /**
     * The summary property is fabstract in Java but is read and written under the JSON key
     * "abstract" through its field annotation.
     */
    public String getFabstract() {
        return fabstract;
    }

    public void setFabstract(String fabstract) {
        this.fabstract = fabstract;
    }

    /**
     * Unlike the other lower-case names, this property is camel case, so its JSON key is
     * "voucherNum" and the input must use that exact case.
     */
    public String getVoucherNum() {
        return voucherNum;
    }

    public void setVoucherNum(String voucherNum) {
        this.voucherNum = voucherNum;
    }

    /**
     * The trade serial number is a string, so leading zeros are kept.
     */
    public String getTradeid() {
        return tradeid;
    }

    public void setTradeid(String tradeid) {
        this.tradeid = tradeid;
    }
}
