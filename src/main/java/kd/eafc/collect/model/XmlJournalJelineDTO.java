/*
 * Holds one journal line with every value kept as a plain string, with no parsing, conversion or
 * checking, so dates and amounts come back exactly as they were set. Each field has a matching
 * getter and setter. The JSONField annotation on the summary field makes its JSON key "abstract".
 */
package kd.eafc.collect.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One line of a cash or deposit journal (<jeline>). All values are kept as strings.
 */
public class XmlJournalJelineDTO {

    // 记账日期
    private String postingdate;

    // 业务日期
    private String businessdate;

    // 摘要
    @JSONField(name = "abstract")
    private String fabstract;

    // 借方金额
    private String debitamount;

    // 贷方金额
    private String creditamount;

    // 交易类型
    private String tradetype;

    // 余额
    private String balance;

    // 对方科目
    private String otheraccount;

    public String getPostingdate() {
        return postingdate;
    }

    public void setPostingdate(String postingdate) {
        this.postingdate = postingdate;
    }

    public String getBusinessdate() {
        return businessdate;
    }

    public void setBusinessdate(String businessdate) {
        this.businessdate = businessdate;
    }

    /**
     * abstract is a reserved word in Java, so the summary lives in fabstract. JSON still reads and
     * writes it under the key "abstract" because of the field's annotation.
     */
    public String getFabstract() {
        return fabstract;
    }

    public void setFabstract(String fabstract) {
        this.fabstract = fabstract;
    }

    /**
     * The amounts are strings, so any sum or comparison must parse them first. An unset amount is
     * null, not "0".
     */
    public String getDebitamount() {
        return debitamount;
    }

    public void setDebitamount(String debitamount) {
        this.debitamount = debitamount;
    }

    public String getCreditamount() {
        return creditamount;
    }

    public void setCreditamount(String creditamount) {
        this.creditamount = creditamount;
    }

    public String getTradetype() {
        return tradetype;
    }

    public void setTradetype(String tradetype) {
        this.tradetype = tradetype;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getOtheraccount() {
        return otheraccount;
    }

    public void setOtheraccount(String otheraccount) {
        this.otheraccount = otheraccount;
    }
}
