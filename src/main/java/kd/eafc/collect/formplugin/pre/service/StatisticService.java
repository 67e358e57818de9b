/*
 * Computes counts of collected accounting records, with one public method per record type, each
 * returning a filled StatisticCount. Every method creates its own ORM, counts rows of one entity
 * under the caller's filters, then appends extra conditions to that same list for further counts.
 * The voucher, bill and bank-receipt methods also count records found through link tables, and
 * linked records carrying a file, by chaining DataSet joins. The remaining methods fill only the
 * total and inspection-failure counts. Each method appends to the list passed in, so the list must
 * be mutable, and on return it still holds the inspection filter.
 */
package kd.eafc.collect.formplugin.pre.service;

import java.util.List;

import kd.bos.algo.JoinType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 共同统计服务类
 */
public class StatisticService {

    /**
     * Fills all five counts for eafc_voucher in a fixed order. The attachment filter is added and
     * then removed before the join counts run. The inspection filter is added last and left in
     * place, so any count placed after it would see only rows with eafc_inspect_status '0'.
     */
    public StatisticCount voucher(List<QFilter> qfList) {
        StatisticCount sc = new StatisticCount();

        // One ORM instance serves every query in this call; each queryDataSet runs separately, so
        // the counts are independent reads rather than one snapshot.
        ORM orm = ORM.create();

        // 总记录数
        int count = orm.queryDataSet(getClass().getName(), "eafc_voucher", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAllCount(count);

        // 附件部分
        QFilter attCountQf = new QFilter("eafc_entryfile.eafc_filetype", "=", "2");
        // The filter goes on the end of the list so the removal below can drop it by position.
        // With two caller filters, the list grows to three here.
        qfList.add(attCountQf);
        int attcount = orm.queryDataSet(getClass().getName(), "eafc_voucher", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAttachCount(attcount);
        // remove(int) drops the entry at index size-1, which is the attachment filter just added
        // (three entries back to two). The join counts that follow therefore use only the caller's
        // filters. Removing any other index would keep the file-type condition on every relation
        // count.
        qfList.remove(qfList.size() - 1);

        // 关联部分
        int billRelationCount = orm.queryDataSet(getClass().getName(), "eafc_voucher", "id,eafc_uniqueid", qfList.toArray(new QFilter[0]))
                .join(orm.queryDataSet(getClass().getName(), "eafc_voucher_bill", "eafc_voucher_no", new QFilter[0]), JoinType.INNER)
                .on("eafc_uniqueid", "eafc_voucher_no")
                .select(new String[] {"id"}, new String[] {})
                .finish()
                .count("id", Boolean.FALSE);
        // Same inner-join shape as the bill count above: vouchers whose eafc_uniqueid matches an
        // eafc_voucherno in the invoice link table. The select keeps only the voucher id from the
        // left side, so the count runs on that column.
        int invoiceRelationCount = orm.queryDataSet(getClass().getName(), "eafc_voucher", "id,eafc_uniqueid", qfList.toArray(new QFilter[0]))
                .join(orm.queryDataSet(getClass().getName(), "eafc_voucher_invoice", "eafc_voucherno", new QFilter[0]), JoinType.INNER)
                .on("eafc_uniqueid", "eafc_voucherno")
                .select(new String[] {"id"}, new String[] {})
                .finish()
                .count("id", Boolean.FALSE);
        // Bank-receipt link rows are matched on eafc_voucher_no. The inner join keeps only
        // vouchers that have at least one such row.
        int bankRelationCount = orm.queryDataSet(getClass().getName(), "eafc_voucher", "id,eafc_uniqueid", qfList.toArray(new QFilter[0]))
                .join(orm.queryDataSet(getClass().getName(), "eafc_voucher_bank_receipt", "eafc_voucher_no", new QFilter[0]), JoinType.INNER)
                .on("eafc_uniqueid", "eafc_voucher_no")
                .select(new String[] {"id"}, new String[] {})
                .finish()
                .count("id", Boolean.FALSE);
        // The three link counts are added, not merged. A voucher linked to both bills and invoices
        // adds to both terms; for example, 3 bill, 2 invoice and 1 bank matches give 6.
        int relationCount = billRelationCount + invoiceRelationCount + bankRelationCount;
        sc.setRelationCount(relationCount);

        // 关联有附件数
        int billReHaveFileCount = orm.queryDataSet(getClass().getName(), "eafc_voucher", "id,eafc_uniqueid", qfList.toArray(new QFilter[0]))
                .join(orm.queryDataSet(getClass().getName(), "eafc_voucher_bill", "eafc_voucher_no,eafc_bill_no", new QFilter[0]), JoinType.LEFT)
                .on("eafc_uniqueid","eafc_voucher_no")
                .select(new String[] {}, new String[] {"eafc_bill_no"})
                .finish()
                .join(orm.queryDataSet(getClass().getName(), "eafc_bill", "id,eafc_uniqueid,eafc_entryfile.eafc_filetype as filetype", new QFilter[0]), JoinType.LEFT)
                .on("eafc_bill_no","eafc_uniqueid")
                .select(new String[] {}, new String[] {"id","filetype"})
                .finish()
                .where("filetype = '1'")
                .count("id", Boolean.FALSE);
        // Two-hop left join: each voucher is joined to its invoice link rows, then
        // eafc_invoice_serialno is joined to eafc_invoice.serial_no, keeping the invoice id and
        // download_url. The bill and bank chains test filetype '1' on the target's file entry.
        // This chain instead counts invoice rows whose download_url passes all three inequality
        // tests in the where expression.
        int invoiceReHaveFileCount = orm.queryDataSet(getClass().getName(), "eafc_voucher", "id,eafc_uniqueid", qfList.toArray(new QFilter[0]))
                .join(orm.queryDataSet(getClass().getName(), "eafc_voucher_invoice", "eafc_voucherno,eafc_invoice_serialno", new QFilter[0]), JoinType.LEFT)
                .on("eafc_uniqueid","eafc_voucherno")
                .select(new String[] {}, new String[] {"eafc_invoice_serialno"})
                .finish()
                .join(orm.queryDataSet(getClass().getName(), "eafc_invoice", "id,serial_no,download_url", new QFilter[0]), JoinType.LEFT)
                .on("eafc_invoice_serialno","serial_no")
                .select(new String[] {}, new String[] {"id","download_url"})
                .finish()
                .where("download_url != null and download_url != ' ' and download_url != ''")
                .count("id", Boolean.FALSE);
        // Same chain for bank receipts: voucher to eafc_voucher_bank_receipt by voucher number,
        // then eafc_bankreceiptno to the receipt's eafc_uniqueid, counting receipt ids whose
        // filetype is '1'. As in the bill chain above, rows left without a link or target by the
        // left joins carry no filetype, so the where drops them.
        int bankReHaveFileCount = orm.queryDataSet(getClass().getName(), "eafc_voucher", "id,eafc_uniqueid", qfList.toArray(new QFilter[0]))
                .join(orm.queryDataSet(getClass().getName(), "eafc_voucher_bank_receipt", "eafc_voucher_no,eafc_bankreceiptno", new QFilter[0]), JoinType.LEFT)
                .on("eafc_uniqueid","eafc_voucher_no")
                .select(new String[] {}, new String[] {"eafc_bankreceiptno"})
                .finish()
                .join(orm.queryDataSet(getClass().getName(), "eafc_bank_receipt", "id,eafc_uniqueid,eafc_entryfile.eafc_filetype as filetype", new QFilter[0]), JoinType.LEFT)
                .on("eafc_bankreceiptno","eafc_uniqueid")
                .select(new String[] {}, new String[] {"id","filetype"})
                .finish()
                .where("filetype = '1'")
                .count("id", Boolean.FALSE);
        // Each chain is counted on its own, so a voucher with file-bearing bill and bank links
        // adds to both terms of this sum.
        int relationFileCount = billReHaveFileCount + invoiceReHaveFileCount + bankReHaveFileCount;
        sc.setFileCount(relationFileCount);

        // 检查失败
        QFilter errorCountQf = new QFilter("eafc_inspect_status", "=", "0");
        // This filter is appended and never removed, so the caller's list still holds it after
        // return. A list passed again to any method here would limit every count to
        // eafc_inspect_status '0'.
        qfList.add(errorCountQf);
        // With caller filters A and B, this query runs under A, B and the inspect-status
        // condition. Its rows are therefore a subset of those counted for the total on the same
        // data.
        int errorCount = orm.queryDataSet(getClass().getName(), "eafc_voucher", "id,eafc_inspect_status", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setErrorCount(errorCount);

        return sc;
    }

    /**
     * Follows the voucher flow on eafc_bill, but with two link kinds. The voucher link table is
     * keyed by the bill's eafc_uniqueid, and eafc_bill_invoice is keyed by the bill's own id.
     */
    public StatisticCount bill(List<QFilter> qfList) {
        StatisticCount sc = new StatisticCount();

        ORM orm = ORM.create();

        // 总记录数
        int count = orm.queryDataSet(getClass().getName(), "eafc_bill", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAllCount(count);

        // 附件部分
        QFilter attCountQf = new QFilter("eafc_entryfile.eafc_filetype", "=", "2");
        // Appended at the end so the positional remove below drops exactly this entry before the
        // join counts.
        qfList.add(attCountQf);
        int attcount = orm.queryDataSet(getClass().getName(), "eafc_bill", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAttachCount(attcount);
        qfList.remove(qfList.size() - 1);

        // 关联部分
        int relationCount = orm.queryDataSet(getClass().getName(), "eafc_bill", "id,eafc_uniqueid", qfList.toArray(new QFilter[0]))
                .join(orm.queryDataSet(getClass().getName(), "eafc_voucher_bill", "eafc_bill_no", new QFilter[0]), JoinType.INNER)
                .on("eafc_uniqueid", "eafc_bill_no")
                .select(new String[] {"id"}, new String[] {})
                .finish()
                .count("id", Boolean.FALSE);
        // Joins on the bill's id rather than eafc_uniqueid, because eafc_bill_invoice holds
        // eafc_billid. The relation total below adds this count to the voucher-link count; for
        // example, 4 + 1 = 5.
        int invoiceRelationCount = orm.queryDataSet(getClass().getName(), "eafc_bill", "id", qfList.toArray(new QFilter[0]))
                .join(orm.queryDataSet(getClass().getName(), "eafc_bill_invoice", "eafc_billid", new QFilter[0]), JoinType.INNER)
                .on("id", "eafc_billid")
                .select(new String[] {"id"}, new String[] {})
                .finish()
                .count("id", Boolean.FALSE);
        sc.setRelationCount(relationCount + invoiceRelationCount);

        // 关联有附件数
        int relationFileCount = orm.queryDataSet(getClass().getName(), "eafc_bill", "id,eafc_uniqueid", qfList.toArray(new QFilter[0]))
                .join(orm.queryDataSet(getClass().getName(), "eafc_voucher_bill", "eafc_voucher_no,eafc_bill_no", new QFilter[0]), JoinType.LEFT)
                .on("eafc_uniqueid","eafc_bill_no")
                .select(new String[] {}, new String[] {"eafc_voucher_no"})
                .finish()
                .join(orm.queryDataSet(getClass().getName(), "eafc_voucher", "id,eafc_uniqueid,eafc_entryfile.eafc_filetype as filetype", new QFilter[0]), JoinType.LEFT)
                .on("eafc_voucher_no","eafc_uniqueid")
                .select(new String[] {}, new String[] {"id","filetype"})
                .finish()
                .where("filetype = '1'")
                .count("id", Boolean.FALSE);
        // Bill to eafc_bill_invoice by id, then eafc_invoiceid to eafc_invoice.id. The voucher
        // method matches invoices by serial number instead. Counts invoices whose download_url
        // passes the where tests.
        int invoiceReHaveFileCount = orm.queryDataSet(getClass().getName(), "eafc_bill", "id", qfList.toArray(new QFilter[0]))
                .join(orm.queryDataSet(getClass().getName(), "eafc_bill_invoice", "eafc_billid,eafc_invoiceid", new QFilter[0]), JoinType.LEFT)
                .on("id","eafc_billid")
                .select(new String[] {}, new String[] {"eafc_invoiceid"})
                .finish()
                .join(orm.queryDataSet(getClass().getName(), "eafc_invoice", "id,download_url", new QFilter[0]), JoinType.LEFT)
                .on("eafc_invoiceid","id")
                .select(new String[] {}, new String[] {"id","download_url"})
                .finish()
                .where("download_url != null and download_url != ' ' and download_url != ''")
                .count("id", Boolean.FALSE);
        // The voucher-chain term reaches eafc_voucher through eafc_voucher_bill's voucher number
        // and keeps only rows with filetype '1'. It is added to the invoice-chain term above.
        sc.setFileCount(relationFileCount + invoiceReHaveFileCount);

        // 检查失败
        QFilter errorCountQf = new QFilter("eafc_inspect_status", "=", "0");
        // Appended last and left in the caller's list, as in voucher; no count follows it.
        qfList.add(errorCountQf);
        int errorCount = orm.queryDataSet(getClass().getName(), "eafc_bill", "id,eafc_inspect_status", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setErrorCount(errorCount);

        return sc;
    }

    /**
     * Bank receipts use only the voucher link table, so the relation and file counts come from one
     * query each. The attachment filter is added and removed by position exactly as in voucher.
     */
    public StatisticCount bank(List<QFilter> qfList) {
        StatisticCount sc = new StatisticCount();

        ORM orm = ORM.create();

        // 总记录数
        int count = orm.queryDataSet(getClass().getName(), "eafc_bank_receipt", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAllCount(count);

        // 附件部分
        QFilter attCountQf = new QFilter("eafc_entryfile.eafc_filetype", "=", "2");
        qfList.add(attCountQf);
        int attcount = orm.queryDataSet(getClass().getName(), "eafc_bank_receipt", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAttachCount(attcount);
        qfList.remove(qfList.size() - 1);

        // 关联部分
        int bankRelationCount = orm.queryDataSet(getClass().getName(), "eafc_bank_receipt", "id,eafc_uniqueid", qfList.toArray(new QFilter[0]))
                .join(orm.queryDataSet(getClass().getName(), "eafc_voucher_bank_receipt", "eafc_bankreceiptno", new QFilter[0]), JoinType.INNER)
                .on("eafc_uniqueid", "eafc_bankreceiptno")
                .select(new String[] {"id"}, new String[] {})
                .finish()
                .count("id", Boolean.FALSE);
        // Inner join on eafc_bankreceiptno means only receipts with at least one voucher link row
        // are counted.
        sc.setRelationCount(bankRelationCount);

        // 关联有附件数
        int bankReHaveFileCount = orm.queryDataSet(getClass().getName(), "eafc_bank_receipt", "id,eafc_uniqueid", qfList.toArray(new QFilter[0]))
                .join(orm.queryDataSet(getClass().getName(), "eafc_voucher_bank_receipt", "eafc_voucher_no,eafc_bankreceiptno", new QFilter[0]), JoinType.LEFT)
                .on("eafc_uniqueid","eafc_bankreceiptno")
                .select(new String[] {}, new String[] {"eafc_voucher_no"})
                .finish()
                .join(orm.queryDataSet(getClass().getName(), "eafc_voucher", "id,eafc_uniqueid,eafc_entryfile.eafc_filetype as filetype", new QFilter[0]), JoinType.LEFT)
                .on("eafc_voucher_no","eafc_uniqueid")
                .select(new String[] {}, new String[] {"id","filetype"})
                .finish()
                .where("filetype = '1'")
                .count("id", Boolean.FALSE);
        // Computed by the chain above: receipt to link row by eafc_bankreceiptno, then
        // eafc_voucher_no to the voucher's eafc_uniqueid, counting voucher ids whose filetype is
        // '1', not receipt ids.
        sc.setFileCount(bankReHaveFileCount);

        // 检查失败
        QFilter errorCountQf = new QFilter("eafc_inspect_status", "=", "0");
        // Stays in the caller's list after return, like the other inspection filters.
        qfList.add(errorCountQf);
        int errorCount = orm.queryDataSet(getClass().getName(), "eafc_bank_receipt", "id,eafc_inspect_status", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setErrorCount(errorCount);

        return sc;
    }

    /**
     * This method and every one after it fill only the total and failure counts. The attachment,
     * relation and file counts keep whatever values the StatisticCount constructor gives them.
     */
    public StatisticCount invoice(List<QFilter> qfList) {
        StatisticCount sc = new StatisticCount();

        ORM orm = ORM.create();

        // 总记录数
        int count = orm.queryDataSet(getClass().getName(), "eafc_invoice", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAllCount(count);

        // 检查失败
        QFilter errorCountQf = new QFilter("eafc_inspect_status", "=", "0");
        // Appended after the total is taken, so the total uses only the caller's filters, and the
        // caller's list keeps this entry.
        qfList.add(errorCountQf);
        int errorCount = orm.queryDataSet(getClass().getName(), "eafc_invoice", "id,eafc_inspect_status", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setErrorCount(errorCount);

        return sc;
    }

    /**
     * Total and inspection-failure counts for eafc_ledger, using the same two-query pattern as
     * invoice.
     */
    public StatisticCount ledger(List<QFilter> qfList) {
        StatisticCount sc = new StatisticCount();

        ORM orm = ORM.create();

        // 总记录数
        int count = orm.queryDataSet(getClass().getName(), "eafc_ledger", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAllCount(count);

        // 检查失败
        QFilter errorCountQf = new QFilter("eafc_inspect_status", "=", "0");
        // Appended and left in the caller's list, as in every method here.
        qfList.add(errorCountQf);
        int errorCount = orm.queryDataSet(getClass().getName(), "eafc_ledger", "id,eafc_inspect_status", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setErrorCount(errorCount);

        return sc;
    }

    /**
     * Total and inspection-failure counts for eafc_subledger; the caller's filters apply to both
     * queries.
     */
    public StatisticCount subLedger(List<QFilter> qfList) {
        StatisticCount sc = new StatisticCount();

        ORM orm = ORM.create();

        // 总记录数
        int count = orm.queryDataSet(getClass().getName(), "eafc_subledger", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAllCount(count);

        // 检查失败
        QFilter errorCountQf = new QFilter("eafc_inspect_status", "=", "0");
        qfList.add(errorCountQf);
        int errorCount = orm.queryDataSet(getClass().getName(), "eafc_subledger", "id,eafc_inspect_status", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setErrorCount(errorCount);

        return sc;
    }

    /**
     * Total and inspection-failure counts for eafc_assetscard. The second query sees the caller's
     * filters plus eafc_inspect_status '0'.
     */
    public StatisticCount assetscard(List<QFilter> qfList) {
        StatisticCount sc = new StatisticCount();

        ORM orm = ORM.create();

        // 总记录数
        int count = orm.queryDataSet(getClass().getName(), "eafc_assetscard", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAllCount(count);

        // 检查失败
        QFilter errorCountQf = new QFilter("eafc_inspect_status", "=", "0");
        qfList.add(errorCountQf);
        int errorCount = orm.queryDataSet(getClass().getName(), "eafc_assetscard", "id,eafc_inspect_status", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setErrorCount(errorCount);

        return sc;
    }

    /**
     * Total and inspection-failure counts for eafc_journal_deposit, in the same order: total
     * first, then the appended status filter.
     */
    public StatisticCount journalDeposit(List<QFilter> qfList) {
        StatisticCount sc = new StatisticCount();

        ORM orm = ORM.create();

        // 总记录数
        int count = orm.queryDataSet(getClass().getName(), "eafc_journal_deposit", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAllCount(count);

        // 检查失败
        QFilter errorCountQf = new QFilter("eafc_inspect_status", "=", "0");
        qfList.add(errorCountQf);
        int errorCount = orm.queryDataSet(getClass().getName(), "eafc_journal_deposit", "id,eafc_inspect_status", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setErrorCount(errorCount);

        return sc;
    }

    /**
     * Total and inspection-failure counts for eafc_journal_cash, following the two-query pattern
     * above.
     */
    public StatisticCount journalCash(List<QFilter> qfList) {
        StatisticCount sc = new StatisticCount();

        ORM orm = ORM.create();

        // 总记录数
        int count = orm.queryDataSet(getClass().getName(), "eafc_journal_cash", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAllCount(count);

        // 检查失败
        QFilter errorCountQf = new QFilter("eafc_inspect_status", "=", "0");
        qfList.add(errorCountQf);
        int errorCount = orm.queryDataSet(getClass().getName(), "eafc_journal_cash", "id,eafc_inspect_status", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setErrorCount(errorCount);

        return sc;
    }

    /**
     * Total and inspection-failure counts for eafc_report_month. The period comes only from
     * whatever filters the caller passes.
     */
    public StatisticCount monthReport(List<QFilter> qfList) {
        StatisticCount sc = new StatisticCount();

        ORM orm = ORM.create();

        // 总记录数
        int count = orm.queryDataSet(getClass().getName(), "eafc_report_month", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAllCount(count);

        // 检查失败
        QFilter errorCountQf = new QFilter("eafc_inspect_status", "=", "0");
        qfList.add(errorCountQf);
        int errorCount = orm.queryDataSet(getClass().getName(), "eafc_report_month", "id,eafc_inspect_status", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setErrorCount(errorCount);

        return sc;
    }

    /**
     * Total and inspection-failure counts for eafc_report_quarter, with the same filter handling
     * as the monthly report.
     */
    public StatisticCount quarterReport(List<QFilter> qfList) {
        StatisticCount sc = new StatisticCount();

        ORM orm = ORM.create();

        // 总记录数
        int count = orm.queryDataSet(getClass().getName(), "eafc_report_quarter", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAllCount(count);

        // 检查失败
        QFilter errorCountQf = new QFilter("eafc_inspect_status", "=", "0");
        qfList.add(errorCountQf);
        int errorCount = orm.queryDataSet(getClass().getName(), "eafc_report_quarter", "id,eafc_inspect_status", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setErrorCount(errorCount);

        return sc;
    }

    /**
     * Total and inspection-failure counts for eafc_report_half_year.
     */
    public StatisticCount halfYearReport(List<QFilter> qfList) {
        StatisticCount sc = new StatisticCount();

        ORM orm = ORM.create();

        // 总记录数
        int count = orm.queryDataSet(getClass().getName(), "eafc_report_half_year", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAllCount(count);

        // 检查失败
        QFilter errorCountQf = new QFilter("eafc_inspect_status", "=", "0");
        qfList.add(errorCountQf);
        int errorCount = orm.queryDataSet(getClass().getName(), "eafc_report_half_year", "id,eafc_inspect_status", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setErrorCount(errorCount);

        return sc;
    }

    /**
     * Total and inspection-failure counts for eafc_report_year.
     */
    public StatisticCount yearReport(List<QFilter> qfList) {
        StatisticCount sc = new StatisticCount();

        ORM orm = ORM.create();

        // 总记录数
        int count = orm.queryDataSet(getClass().getName(), "eafc_report_year", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAllCount(count);

        // 检查失败
        QFilter errorCountQf = new QFilter("eafc_inspect_status", "=", "0");
        qfList.add(errorCountQf);
        int errorCount = orm.queryDataSet(getClass().getName(), "eafc_report_year", "id,eafc_inspect_status", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setErrorCount(errorCount);

        return sc;
    }

    /**
     * Total and inspection-failure counts for eafc_tax_declaration.
     */
    public StatisticCount taxReport(List<QFilter> qfList) {
        StatisticCount sc = new StatisticCount();

        ORM orm = ORM.create();

        // 总记录数
        int count = orm.queryDataSet(getClass().getName(), "eafc_tax_declaration", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAllCount(count);

        // 检查失败
        QFilter errorCountQf = new QFilter("eafc_inspect_status", "=", "0");
        qfList.add(errorCountQf);
        int errorCount = orm.queryDataSet(getClass().getName(), "eafc_tax_declaration", "id,eafc_inspect_status", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setErrorCount(errorCount);

        return sc;
    }

    /**
     * Total and inspection-failure counts for the bank reconciliation entity; both queries use the
     * entity name string shown below.
     */
    public StatisticCount bankReconciliation(List<QFilter> qfList) {
        StatisticCount sc = new StatisticCount();

        ORM orm = ORM.create();

        // 总记录数
        int count = orm.queryDataSet(getClass().getName(), "eafc_bank_reconciliatio", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAllCount(count);

        // 检查失败
        QFilter errorCountQf = new QFilter("eafc_inspect_status", "=", "0");
        // With an empty caller list, the total counts every row, and this query counts every row
        // whose eafc_inspect_status is '0'.
        qfList.add(errorCountQf);
        int errorCount = orm.queryDataSet(getClass().getName(), "eafc_bank_reconciliatio", "id,eafc_inspect_status", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setErrorCount(errorCount);

        return sc;
    }

    /**
     * Total and inspection-failure counts for eafc_bank_statement. Like the others, it returns a
     * StatisticCount whose other counts are left unset.
     */
    public StatisticCount bankStatement(List<QFilter> qfList) {
        StatisticCount sc = new StatisticCount();

        ORM orm = ORM.create();

        // 总记录数
        int count = orm.queryDataSet(getClass().getName(), "eafc_bank_statement", "id", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setAllCount(count);

        // 检查失败
        QFilter errorCountQf = new QFilter("eafc_inspect_status", "=", "0");
        // Appended after the total query, so only the failure count is narrowed. The caller's list
        // still holds this filter on return.
        qfList.add(errorCountQf);
        int errorCount = orm.queryDataSet(getClass().getName(), "eafc_bank_statement", "id,eafc_inspect_status", qfList.toArray(new QFilter[0]))
                .count("id", Boolean.FALSE);
        sc.setErrorCount(errorCount);

        return sc;
    }

}
