/*
 * Holds one company-ledger line of a bank reconciliation: business date, summary, the company
 * payment and receipt differences, and the outstanding reason, all as strings. It has no posting
 * date, unlike the bank-side line. fastjson maps the summary under the key "abstract".
 */
package kd.eafc.collect.model;

import com.alibaba.fastjson.annotation.JSONField;

public class XmlBusJelineDTO {

    //业务日期
    private String businessdate;
    //摘要
    @JSONField(name = "abstract")
    private String fabstract;
    //银行对账差异-减:单位付款(账)
    private String subbankpay;
    //银行对账差异-加:单位收款(账)
    private String addbankreceive;
    //未达或挂帐原因
    private String outstandingreason;

    public String getBusinessdate() {
        return businessdate;
    }

    public void setBusinessdate(String businessdate) {
        this.businessdate = businessdate;
    }

    /**
     * fabstract is read and written under the JSON key "abstract" through its field annotation.
     */
    public String getFabstract() {
        return fabstract;
    }

    public void setFabstract(String fabstract) {
        this.fabstract = fabstract;
    }

    /**
     * The payment and receipt differences are kept as text, with no numeric check.
     */
    public String getSubbankpay() {
        return subbankpay;
    }

    public void setSubbankpay(String subbankpay) {
        this.subbankpay = subbankpay;
    }

    public String getAddbankreceive() {
        return addbankreceive;
    }

    public void setAddbankreceive(String addbankreceive) {
        this.addbankreceive = addbankreceive;
    }

    public String getOutstandingreason() {
        return outstandingreason;
    }

    public void setOutstandingreason(String outstandingreason) {
        this.outstandingreason = outstandingreason;
    }
}
