/*
 * Holds the parameters of a start call. The organisation code, period, batch number, archivist and
 * source system are @NotBlank, while the organisation name and the unit dimension code and name
 * are optional. UploadReqModel carries the same organisation, period and batchNumber fields under
 * the same @NotBlank rules. The class is Serializable with a fixed serialVersionUID, and toString
 * lists all fields for logs.
 */
package kd.eafc.collect.openapi.v2.model;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * description: 启动请求参数
 *
 */
@ApiModel
public class StartReqModel implements Serializable {

    /**
     * A fixed id keeps serialized forms readable while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "法人/核算组织编码,在ERP系统【唯一值】注：星瀚是核算组织编码、星空是核算组织编码、EAS是财务组织唯一、二级核算单位组织编码", required = true)
    private String accountBookNo;
    @ApiParam(value = "核算组织名称：星空是核算组织名称、EAS是财务组织唯一")
    private String accountBookName;
    /**
     * This field has no constraint, so a null passes validation and toString prints it as 'null'.
     */
    @ApiParam(value = "机构/问题编码，用于归档组织下区分不同归档单元的维度，如：账簿类型、账簿")
    private String institutionIssuesNo;
    @ApiParam(value = "机构/问题名称")
    private String institutionIssuesName;
    @NotBlank
    @ApiParam(value = "期属", required = true)
    private String period;
    @NotBlank
    @ApiParam(value = "上传批次号", required = true)
    private String batchNumber;
    @NotBlank
    @ApiParam(value = "归档操作人", required = true)
    private String archivist;
    @NotBlank
    @ApiParam(value = "来源系统", required = true)
    private String dataSource;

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

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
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

    /**
     * Prints all eight fields in declaration order; for example, with batchNumber "B01" and no
     * name set, the output contains batchNumber='B01' and accountBookName='null'.
     */
    @Override
    public String toString() {
        return "StartReqModel{" +
                "accountBookNo='" + accountBookNo + '\'' +
                ", accountBookName='" + accountBookName + '\'' +
                ", institutionIssuesNo='" + institutionIssuesNo + '\'' +
                ", institutionIssuesName='" + institutionIssuesName + '\'' +
                ", period='" + period + '\'' +
                ", batchNumber='" + batchNumber + '\'' +
                ", archivist='" + archivist + '\'' +
                ", dataSource='" + dataSource + '\'' +
                '}';
    }
}
