/*
 * Carries one archive request entry: the record id, the category, the period and the organisation,
 * plus optional report type, currency, unit dimension code, bill ids and source system. Instances
 * are gathered in ArchiveReqModel.params. The @ApiParam annotations on fields, getters and setter
 * parameters describe each value to the open API layer. @NotBlank marks the fields that a Bean
 * Validation pass rejects when they are null, empty or only whitespace.
 */
package kd.eafc.collect.openapi.v2.model;

import java.util.List;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * description: 归档请求体模型
 *
 */
@ApiModel
public class ArchiveReqItemModel {

    @ApiParam(value = "EAS归档记录id，唯一标识", required = true)
    private String recordId;

    @ApiParam(value = "三级门类", required = true)
    @NotBlank
    private String businessType;

    @ApiParam(value = "期间", required = true)
    @NotBlank
    private String period;

    @ApiParam(value = "组织", required = true)
    @NotBlank
    private String accountBookNo;

    @ApiParam(value = "报表类型")
    private String reportType;

    @ApiParam(value = "币别")
    private String currency;

    @ApiParam(value = "机构/问题编码，用于归档组织下区分不同归档单元的维度，如：账簿类型、账簿")
    private String institutionIssuesNo;

    /**
     * Bill identifiers are held as a list here, while DeleteReqModel uses the same name for one
     * comma-separated string.
     */
    @ApiParam(value = "单据唯一标识")
    private List<String>  billids;

    @ApiParam(value = "来源系统")
    private String dataSource;

    /**
     * Builds a log form in which string fields are quoted as they are, so a null shows as 'null';
     * billids uses the list's own toString, for example billids=[a, b], or billids=null when
     * unset.
     */
    @Override
    public String toString() {
        return "ArchiveReqItemModel{" +
                "recordId='" + recordId + '\'' +
                ", businessType='" + businessType + '\'' +
                ", period='" + period + '\'' +
                ", accountBookNo='" + accountBookNo + '\'' +
                ", reportType='" + reportType + '\'' +
                ", currency='" + currency + '\'' +
                ", institutionIssuesNo='" + institutionIssuesNo + '\'' +
                ", billids=" + billids +
                ", dataSource='" + dataSource + '\'' +
                '}';
    }

    @ApiParam(value = "报表类型")
    public String getReportType() {
        return reportType;
    }

    public void setReportType(@ApiParam(value = "报表类型") String reportType) {
        this.reportType = reportType;
    }

    @ApiParam(value = "币别")
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(@ApiParam(value = "币别") String currency) {
        this.currency = currency;
    }

    @ApiParam(value = "EAS归档记录id，唯一标识", required = true)
    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(@ApiParam(value = "EAS归档记录id，唯一标识", required = true) String recordId) {
        this.recordId = recordId;
    }

    @ApiParam(value = "三级门类")
    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(@ApiParam(value = "三级门类") String businessType) {
        this.businessType = businessType;
    }

    @ApiParam(value = "期间")
    public String getPeriod() {
        return period;
    }

    public void setPeriod(@ApiParam(value = "期间") String period) {
        this.period = period;
    }

    @ApiParam(value = "组织", required = true)
    public String getAccountBookNo() {
        return accountBookNo;
    }

    public void setAccountBookNo(@ApiParam(value = "组织", required = true) String accountBookNo) {
        this.accountBookNo = accountBookNo;
    }

    @ApiParam(value = "来源系统")
    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(@ApiParam(value = "来源系统") String dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The list is returned and stored by reference, so a caller's later changes to it show up in
     * this model.
     */
    @ApiParam(value = "单据唯一标识")
    public List<String> getBillids() {
        return billids;
    }

    public void setBillids(@ApiParam(value = "单据唯一标识") List<String> billids) {
        this.billids = billids;
    }

    @ApiParam(value = "机构/问题编码，用于归档组织下区分不同归档单元的维度，如：账簿类型、账簿")
    public String getInstitutionIssuesNo() {
        return institutionIssuesNo;
    }

    public void setInstitutionIssuesNo(@ApiParam(value = "机构/问题编码，用于归档组织下区分不同归档单元的维度，如：账簿类型、账簿") String institutionIssuesNo) {
        this.institutionIssuesNo = institutionIssuesNo;
    }
}
