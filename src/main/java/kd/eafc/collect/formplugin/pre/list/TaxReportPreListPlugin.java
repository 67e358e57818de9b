/*
 * Configures the tax declaration archive list. The base plugin receives nine business columns (tax
 * code and name, business and declare dates, declare status, tax period, type, voucher org) and
 * eight archive columns including expiry time.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 纳税申报表-归档列表插件
 */
public class TaxReportPreListPlugin extends AbstractPreListPlugin {

    @Override
    protected List<String> getBussinessColumn() {
        return Lists.newArrayList("eafc_tax_code", "eafc_tax_name", "eafc_business_date", "eafc_voucherorgnumber","eafc_voucherorgname", "eafc_declare_date", "eafc_declare_status","eafc_tax_period","eafc_type");
    }

    @Override
    protected List<String> getArchiveColumn() {
        return Lists.newArrayList("eafc_file_code", "eafc_file_sign", "eafc_file_way", "eafc_entity_status", "eafc_encrypt_type", "eafc_storage_period", "eafc_open_log","eafc_fexpire_time");
    }
}
