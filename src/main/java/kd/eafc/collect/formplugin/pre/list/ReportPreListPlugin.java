/*
 * Configures the report archive list: the base plugin gets year, type and voucher org as business
 * columns, plus eight archive columns including expiry time.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 报表-归档列表插件
 */
public class ReportPreListPlugin extends AbstractPreListPlugin {

    @Override
    protected List<String> getBussinessColumn() {
        return Lists.newArrayList("eafc_year", "eafc_type", "eafc_voucherorgnumber", "eafc_voucherorgname");
    }

    @Override
    protected List<String> getArchiveColumn() {
        return Lists.newArrayList("eafc_file_code", "eafc_file_sign", "eafc_file_way", "eafc_entity_status", "eafc_encrypt_type", "eafc_storage_period", "eafc_open_log","eafc_fexpire_time");
    }
}
