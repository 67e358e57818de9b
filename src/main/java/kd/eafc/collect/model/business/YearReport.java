package kd.eafc.collect.model.business;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * 年报实体
 * */
@DataEntity(value = "eafc_report_year")
public class YearReport extends Base {

    /**
     * 会计组织名称
     *
     */
    @DataEntityProperty(value = "eafc_voucherorgname")
    private String voucherorgname;

    /**
     * 会计组织编码
     *
     */
    @DataEntityProperty(value = "eafc_voucherorgnumber")
    private String voucherorgnumber;

    /**
     * 年报-报表类型编码
     */
    @DataEntityProperty(value = "eafc_type")
    private String reporttype;
    /**
     * 年报-币别
     */
    @DataEntityProperty(value = "eafc_currency")
    private String currency;
    /**
     * 年报-年份
     */
    @DataEntityProperty(value = "eafc_year")
    private String year;
}
