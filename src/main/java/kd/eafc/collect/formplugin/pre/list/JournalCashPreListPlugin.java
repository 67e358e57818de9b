/*
 * Configures the cash journal archive list by giving the base plugin its business columns
 * (subject, opening bank, voucher org) and eight archive columns, expiry time included.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 现金流水账-归档列表插件
 */
public class JournalCashPreListPlugin extends AbstractPreListPlugin {

    @Override
    protected List<String> getBussinessColumn() {
        return Lists.newArrayList("eafc_subjcode", "eafc_subjname", "eafc_opening_bank", "eafc_voucherorgnumber", "eafc_voucherorgname");
    }

    @Override
    protected List<String> getArchiveColumn() {
        return Lists.newArrayList("eafc_file_code", "eafc_file_sign", "eafc_file_way", "eafc_entity_status", "eafc_encrypt_type", "eafc_storage_period", "eafc_open_log", "eafc_fexpire_time");
    }
}
