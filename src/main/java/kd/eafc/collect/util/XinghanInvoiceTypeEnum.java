/*
 * Pairs each invoice-type code string with an integer invoice type, and getAWSInoviceType turns a
 * code into its integer by a linear search over the constants.
 */
package kd.eafc.collect.util;

public enum XinghanInvoiceTypeEnum {
    //增值税专用电子发票
    VAT_ELECTRONIC_SPECIAL_INVOICE(2,"028"),
    //增值税专用纸质发票
    VAT_PAPER_SPECIAL_INVOICE(4,"004"),
    //增值税普通电子发票
    VAT_ELECTRONIC_ORDINARY_INVOICE(1,"026"),
    //增值税普通纸质发票
    VAT_PAPER_ORDINARY_INVOICE(3,"007"),
    //纸质发票（卷票）
    PAPER_TICKET(5,"025"),
    //电子普通票
    ELE_ORDINARY_TICKET(26,"10xdp"),
    //电子专用票
    ELE_SPECIAL_TICKET(27,"08xdp");


    private Integer invoiceType;
    private String inviceTpyeString;


    // 未匹配到类型时返回11
    public static Integer getAWSInoviceType(String inviceTpyeString){
        for (XinghanInvoiceTypeEnum invoiceTypeEnum : XinghanInvoiceTypeEnum.values()) {
            if(invoiceTypeEnum.getInviceTpyeString().equals(inviceTpyeString)){
                return invoiceTypeEnum.getInvoiceType();
            }
        }
        return 11;
    }

    XinghanInvoiceTypeEnum(Integer invoiceType, String inviceTpyeString) {
        this.invoiceType = invoiceType;
        this.inviceTpyeString = inviceTpyeString;
    }

    public int getInvoiceType() {
        return invoiceType;
    }



    /**
     * Setters change the shared enum constant itself, so a change affects every later lookup in
     * the JVM.
     */
    public void setInvoiceType(Integer invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInviceTpyeString() {
        return inviceTpyeString;
    }

    public void setInviceTpyeString(String inviceTpyeString) {
        this.inviceTpyeString = inviceTpyeString;
    }
}
