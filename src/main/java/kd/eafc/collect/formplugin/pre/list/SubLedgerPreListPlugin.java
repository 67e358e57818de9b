/*
 * Configures the detail ledger archive list, giving the base plugin subject and voucher org
 * business columns plus seven archive columns, which leave out expiry time.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 明细账-归档列表插件
 */
public class SubLedgerPreListPlugin extends AbstractPreListPlugin {


    @Override
    protected List<String> getBussinessColumn() {
        return Lists.newArrayList("eafc_subjcode", "eafc_subjname", "eafc_voucherorgnumber", "eafc_voucherorgname");
    }

    @Override
    protected List<String> getArchiveColumn() {
        return Lists.newArrayList("eafc_file_code", "eafc_file_sign", "eafc_file_way", "eafc_entity_status", "eafc_encrypt_type", "eafc_storage_period", "eafc_open_log");
    }
}
