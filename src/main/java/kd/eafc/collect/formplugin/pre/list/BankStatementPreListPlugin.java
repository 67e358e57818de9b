/*
 * Supplies eight bank statement business column keys (account, trade date, debit and credit
 * amounts and counts, currency) and eight archive column keys to its parent list plugin.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.google.common.collect.Lists;

import java.util.List;

public class BankStatementPreListPlugin extends AbstractPreListPlugin{
    @Override
    protected List<String> getBussinessColumn() {
        return Lists.newArrayList(
                "eafc_bank_account",
                "eafc_account_name",
                "eafc_trade_date",
                "eafc_debit_amount",
                "eafc_credit_amount",
                "eafc_debit_num",
                "eafc_credit_num",
                "eafc_currency"
        );
    }

    /**
     * These archive keys are the same as those of the reconciliation and asset card lists.
     */
    @Override
    protected List<String> getArchiveColumn() {
        return Lists.newArrayList(
                "eafc_file_code",
                "eafc_file_sign",
                "eafc_file_way",
                "eafc_entity_status",
                "eafc_encrypt_type",
                "eafc_storage_period",
                "eafc_open_log",
                "eafc_fexpire_time");
    }
}
