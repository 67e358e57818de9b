/*
 * Maps each archive file entity to the volume form it is bound into, and looks up a mapping by
 * file entity. Several file entities share one volume form, so the mapping works in one direction
 * only.
 */
package kd.eafc.common.enums;

/**
 * 档案（文件）实体与其案卷表单的对应关系
 */
public enum FileVolumeRelEnum {

    /**
     * Vouchers have their own volume form; ledgers, journals and asset cards share one, the four
     * report periods share another, and bills, receipts, invoices, statements, reconciliations and
     * tax returns share a fourth.
     */
    VOUCHER("eafc_voucher", "eafc_voucher_volume_vou"),
    LEDGER("eafc_ledger", "eafc_voucher_volume_acc"),
    SUBLEDGER("eafc_subledger", "eafc_voucher_volume_acc"),
    JOURNAL_CASH("eafc_journal_cash", "eafc_voucher_volume_acc"),
    JOURNAL_DEPOSIT("eafc_journal_deposit", "eafc_voucher_volume_acc"),
    ASSETSCARD("eafc_assetscard", "eafc_voucher_volume_acc"),
    REPORT_MONTH("eafc_report_month", "eafc_voucher_volume_rep"),
    REPORT_QUARTER("eafc_report_quarter", "eafc_voucher_volume_rep"),
    REPORT_HALF_YEAR("eafc_report_half_year", "eafc_voucher_volume_rep"),
    REPORT_YEAR("eafc_report_year", "eafc_voucher_volume_rep"),
    BILL("eafc_bill", "eafc_voucher_volume_qt"),
    BANK_RECEIPT("eafc_bank_receipt", "eafc_voucher_volume_qt"),
    INVOICE("eafc_invoice", "eafc_voucher_volume_qt"),
    BANK_STATEMENT("eafc_bank_statement", "eafc_voucher_volume_qt"),
    BANK_RECONCILIATION("eafc_bank_reconciliatio", "eafc_voucher_volume_qt"),
    TAX_DECLARATION("eafc_tax_declaration", "eafc_voucher_volume_qt");

    private final String fileFormId;
    private final String volumeFormId;

    FileVolumeRelEnum(String fileFormId, String volumeFormId) {
        this.fileFormId = fileFormId;
        this.volumeFormId = volumeFormId;
    }

    public String getFileFormId() {
        return fileFormId;
    }

    public String getVolumeFormId() {
        return volumeFormId;
    }

    /**
     * 按档案实体查找；找不到返回 null
     */
    public static FileVolumeRelEnum getEnumByFileFormId(String fileFormId) {
        // Linear scan over the 16 constants; a null or unknown id matches none and returns null,
        // because equals is called on the constant's id.
        for (FileVolumeRelEnum item : values()) {
            if (item.fileFormId.equals(fileFormId)) {
                return item;
            }
        }
        return null;
    }
}
