/*
 * Supplies six bank reconciliation business column keys (account, journal balance, statement
 * balance and their difference) and eight archive column keys to its parent list plugin.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.google.common.collect.Lists;

import java.util.List;

public class BankReconciliationPreListPlugin extends AbstractPreListPlugin{
    /**
     * Lists.newArrayList builds a new list on each call, so a caller may change it without
     * affecting later calls.
     */
    @Override
    protected List<String> getBussinessColumn() {
        return Lists.newArrayList(
                "eafc_bank_account_name",
                "eafc_opening_bank",
                "eafc_bank_account",
                "eafc_journal_balance",
                "eafc_statement_balance",
                "eafc_diff_balance"
        );
    }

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
