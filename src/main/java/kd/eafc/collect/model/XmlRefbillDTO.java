package kd.eafc.collect.model;

/**
 * One <refbill> of a data item's refbill-list: the related bill's id and document type
 * (voucher, srcVoucher, upperSrcVoucher, upperVoucher, bankReturn, ...). srcBillId is filled by the
 * reader with the billid of the item that lists the relation.
 */
public class XmlRefbillDTO {

    // 关联单据id
    private String billid;

    // 来源单据id
    private String srcBillId;

    // 关联单据类型
    private String doctype;

    public String getBillid() {
        return billid;
    }

    public void setBillid(String billid) {
        this.billid = billid;
    }

    public String getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(String srcBillId) {
        this.srcBillId = srcBillId;
    }

    public String getDoctype() {
        return doctype;
    }

    public void setDoctype(String doctype) {
        this.doctype = doctype;
    }
}
