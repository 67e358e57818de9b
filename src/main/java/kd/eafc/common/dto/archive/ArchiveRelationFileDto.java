/*
 * Collects the keys of the files in one volume, and the keys of the bills, invoices, bank receipts
 * and custom business data linked to them, with each kind in its own insertion-ordered set. There
 * are no setters, and every getter returns its live set, so callers fill the sets in place. A key
 * added twice is kept once, in its first position.
 */
package kd.eafc.common.dto.archive;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 案卷内的文件及其关联档案的主键
 */
public class ArchiveRelationFileDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 案卷内的文件（凭证或其他业务的基础单据） */
    private final Set<Object> voucherOrOtherIds = new LinkedHashSet<>();

    /** 关联的单据 */
    private final Set<Object> billIds = new LinkedHashSet<>();

    /** 关联的发票 */
    private final Set<Object> invoiceIds = new LinkedHashSet<>();

    /** 关联的银行回单 */
    private final Set<Object> bankIds = new LinkedHashSet<>();

    /** 关联的自定义业务数据 */
    private final Set<Object> cusBusIds = new LinkedHashSet<>();

    public Set<Object> getVoucherOrOtherIds() {
        return voucherOrOtherIds;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public Set<Object> getInvoiceIds() {
        return invoiceIds;
    }

    public Set<Object> getBankIds() {
        return bankIds;
    }

    public Set<Object> getCusBusIds() {
        return cusBusIds;
    }
}
