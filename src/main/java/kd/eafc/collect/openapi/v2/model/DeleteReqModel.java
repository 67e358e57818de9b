/*
 * Holds the parameters of a delete call. The organisation code, period, archivist and source
 * system are @NotBlank. Unit dimension, bill ids, business type, currency and report type are
 * optional filters. Unlike ArchiveReqItemModel, billids and businessType are single strings that
 * may each hold several comma-joined values. The class is Serializable with a fixed
 * serialVersionUID, and toString exposes every field for logging.
 */
package kd.eafc.collect.openapi.v2.model;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * description: 删除（rest）请求参数
 *
 */
@ApiModel
public class DeleteReqModel implements Serializable {

    /**
     * Keeping the id fixed stops it from being recomputed from the class shape; changing it makes
     * instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "法人/核算组织编码,在ERP系统【唯一值】注：星瀚是核算组织编码、星空是核算组织编码、EAS是财务组织唯一、二级核算单位组织编码", required = true)
    private String accountBookNo;
    @ApiParam(value = "核算组织名称：星空是核算组织名称、EAS是财务组织唯一")
    private String accountBookName;
    @ApiParam(value = "机构/问题编码，用于归档组织下区分不同归档单元的维度，如：账簿类型、账簿")
    private String institutionIssuesNo;
    @ApiParam(value = "机构/问题名称")
    private String institutionIssuesName;
    @NotBlank
    @ApiParam(value = "期属", required = true)
    private String period;
    /**
     * According to its description, a non-empty value makes deletion go by these bill ids and
     * limits businessType to a single type; nothing in this class enforces that pairing.
     */
    @ApiParam(value = "对应xml里的billid，多个用“,”隔开，不为空则以billid来删除")
    private String billids;
    /**
     * Several type codes share one string, for example "8,9" names two types in one request; the
     * field is optional and not validated.
     */
    @ApiParam(value = "1凭证、单据；7固定资产；8总账；9明细账；10月报；11季报；12年报；多个类型用“,”隔开，例：“1,7,8”，若billids不为空则只能传一种类型")
    private String businessType;
    /**
     * Archivist and dataSource are required here, just as in StartReqModel.
     */
    @NotBlank
    @ApiParam(value = "归档操作人", required = true)
    private String archivist;
    @NotBlank
    @ApiParam(value = "来源系统", required = true)
    private String dataSource;
    @ApiParam(value = "币别")
    private String currency;
    @ApiParam(value = "报告类型")
    private String reportType;

    public String getAccountBookNo() {
        return accountBookNo;
    }

    public void setAccountBookNo(String accountBookNo) {
        this.accountBookNo = accountBookNo;
    }

    public String getAccountBookName() {
        return accountBookName;
    }

    public void setAccountBookName(String accountBookName) {
        this.accountBookName = accountBookName;
    }

    public String getInstitutionIssuesNo() {
        return institutionIssuesNo;
    }

    public void setInstitutionIssuesNo(String institutionIssuesNo) {
        this.institutionIssuesNo = institutionIssuesNo;
    }

    public String getInstitutionIssuesName() {
        return institutionIssuesName;
    }

    public void setInstitutionIssuesName(String institutionIssuesName) {
        this.institutionIssuesName = institutionIssuesName;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getBillids() {
        return billids;
    }

    public void setBillids(String billids) {
        this.billids = billids;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getArchivist() {
        return archivist;
    }

    public void setArchivist(String archivist) {
        this.archivist = archivist;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    /**
     * Every field is quoted as it is, so a null prints as 'null' and an empty value prints as '';
     * billids appears as its raw comma-joined string.
     */
    @Override
    public String toString() {
        return "DeleteReqModel{" +
                "accountBookNo='" + accountBookNo + '\'' +
                ", accountBookName='" + accountBookName + '\'' +
                ", institutionIssuesNo='" + institutionIssuesNo + '\'' +
                ", institutionIssuesName='" + institutionIssuesName + '\'' +
                ", period='" + period + '\'' +
                ", billids='" + billids + '\'' +
                ", businessType='" + businessType + '\'' +
                ", archivist='" + archivist + '\'' +
                ", dataSource='" + dataSource + '\'' +
                ", currency='" + currency + '\'' +
                ", reportType='" + reportType + '\'' +
                '}';
    }
}
