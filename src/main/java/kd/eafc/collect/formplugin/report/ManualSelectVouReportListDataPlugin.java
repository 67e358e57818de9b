/*
 * Supplies the rows for the voucher selection report from eafc_voucher, limited to data status
 * VAR_2 and ANDed with the report query's filters. The CUS_TYPE custom parameter, set by the form
 * plugin, picks the shape: a number list sorted by number, or one row per distinct voucher type.
 * Any other value, or none, makes query return null.
 */
package kd.eafc.collect.formplugin.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.constant.base.EafcBaseBillConstant;

import org.apache.commons.lang3.StringUtils;

public class ManualSelectVouReportListDataPlugin extends AbstractReportListDataPlugin {
    /**
     * 按 CUS_TYPE 查询凭证数据
     *
     * @param queryParam 正在执行本次查询的参数
     * @param o          扩展参数
     * @return 结果数据集
     * @throws Throwable 后台抛出的异常
     *
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        Map<String, Object> customParam = queryParam.getCustomParam();
        // A missing CUS_TYPE defaults to an empty string, which matches neither branch, so null is
        // returned.
        String cusType = (String) customParam.getOrDefault("CUS_TYPE","");
        DataSet dataSet=null;
        if("eafc_voucher_type".equals(cusType)){
            dataSet=getVoucherDataType();
        }else if("eafc_vouchernum".equals(cusType)){
            dataSet=getVoucherDataNum();
        }
        return dataSet;

    }

    private DataSet getVoucherDataNum() {
        // Reads the filter list that the form plugin's beforeQuery edited, so the search and
        // caller conditions apply here.
        FilterInfo filter = this.getQueryParam().getFilter();
        List<QFilter> qFilters = filter.getQFilters();
        List<QFilter> filters=new ArrayList<>();
        // 只查询指定数据状态的凭证
        filters.add(new QFilter("eafc_data_stauts", "=",EafcBaseBillConstant.DataStauts.VAR_2.getValue()));
        filters.addAll(qFilters);
        // The selected fields are joined with commas into one select string, and the rows are
        // sorted by voucher number ascending.
        DataSet dataSet = ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher", StringUtils.join(getBillClumn(), ","),
                filters.toArray(new QFilter[0])).orderBy(new String[]{"eafc_vouchernum asc"});

        return dataSet;
    }

    private DataSet getVoucherDataType() {
        FilterInfo filter = this.getQueryParam().getFilter();
        List<QFilter> qFilters = filter.getQFilters();
        List<QFilter> filters=new ArrayList<>();
        // 只查询指定数据状态的凭证
        filters.add(new QFilter("eafc_data_stauts", "=",EafcBaseBillConstant.DataStauts.VAR_2.getValue()));
        filters.addAll(qFilters);
        // Grouping by eafc_voucher_type collapses rows to one per type. For example, vouchers of
        // types A, A, B give rows A and B, sorted ascending.
        DataSet dataSet = ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher", StringUtils.join(getBillClumn(), ","),
                filters.toArray(new QFilter[0])).groupBy(new String[]{"eafc_voucher_type"}).finish().orderBy(new String[]{"eafc_voucher_type asc"});

        return dataSet;
    }
    private List<String> getBillClumn() {
        // The same three fields are selected by both queries.
        return Lists.newArrayList("eafc_voucher_type", "eafc_vouchernum","eafc_data_stauts");
    }

}
