/*
 * Holds one bank-side line of a bank reconciliation: business and posting dates, summary, the bank
 * receipt and payment differences, and the reason the item is outstanding. All values are kept as
 * strings, unparsed. fastjson maps it by property name, except the summary, which travels under
 * the key "abstract".
 */
package kd.eafc.collect.model;

import com.alibaba.fastjson.annotation.JSONField;

public class XmlBankJelineDTO {
    //业务日期
    private String businessdate;
    //记账日期
    private String postingdate;
    //摘要
    @JSONField(name = "abstract")
    private String fabstract;
    //银行对账差异-加:银行收款(记)
    private String addbusinessreceive;
    //银行对账差异-减:银行付款(记)
    private String subbusinesspay;
    //未达或挂帐原因
    private String outstandingreason;

    public String getBusinessdate() {
        return businessdate;
    }

    public void setBusinessdate(String businessdate) {
        this.businessdate = businessdate;
    }

    public String getPostingdate() {
        return postingdate;
    }

    public void setPostingdate(String postingdate) {
        this.postingdate = postingdate;
    }

    /**
     * A Java field cannot be named abstract, so the field is fabstract and its annotation binds it
     * to the JSON key "abstract".
     */
    public String getFabstract() {
        return fabstract;
    }

    public void setFabstract(String fabstract) {
        this.fabstract = fabstract;
    }

    /**
     * The difference amounts stay as text, so their sign and format are whatever the source
     * supplied.
     */
    public String getAddbusinessreceive() {
        return addbusinessreceive;
    }

    public void setAddbusinessreceive(String addbusinessreceive) {
        this.addbusinessreceive = addbusinessreceive;
    }

    public String getSubbusinesspay() {
        return subbusinesspay;
    }

    public void setSubbusinesspay(String subbusinesspay) {
        this.subbusinesspay = subbusinesspay;
    }

    public String getOutstandingreason() {
        return outstandingreason;
    }

    public void setOutstandingreason(String outstandingreason) {
        this.outstandingreason = outstandingreason;
    }
}
