/*
 * Holds one file upload. The organisation code, period, batch number, business type and file name
 * are @NotBlank. The file content comes either as base64 text in filebase64 or as a file-server
 * path in filePath, and neither field is validated. toString keeps log lines short by printing the
 * length of the base64 text instead of the text itself. Like the other request models, the class
 * is Serializable with a fixed serialVersionUID.
 */
package kd.eafc.collect.openapi.v2.model;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.eafc.common.util.StringUtil;

/**
 * description: 上传请求参数
 *
 */
@ApiModel
public class UploadReqModel implements Serializable {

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
    @NotBlank
    @ApiParam(value = "上传批次号", required = true)
    private String batchNumber;
    /**
     * The business type is required here, whereas DeleteReqModel leaves businessType optional.
     */
    @NotBlank
    @ApiParam(value = "业务类型", required = true)
    private String businessType;
    @NotBlank
    @ApiParam(value = "文件名称", required = true)
    private String fileName;
    /**
     * Neither this field nor filePath carries a constraint, so validation accepts a request in
     * which both are unset.
     */
    @ApiParam(value = "上传文件base64")
    private String filebase64;

    @ApiParam(value = "苍穹文件服务器文件路径")
    private String filePath;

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

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilebase64() {
        return filebase64;
    }

    public void setFilebase64(String filebase64) {
        this.filebase64 = filebase64;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The base64 payload is replaced by its character count; a 2048-character value prints as
     * filebase64='2048', and a value that StringUtil.isNotBlank rejects prints as filebase64=''.
     * All other fields print as they are.
     */
    @Override
    public String toString() {
        // The ternary yields either an int or a String, and string concatenation turns both into
        // text, so either branch fills the same quoted slot.
        return "UploadReqModel{" +
                "accountBookNo='" + accountBookNo + '\'' +
                ", accountBookName='" + accountBookName + '\'' +
                ", institutionIssuesNo='" + institutionIssuesNo + '\'' +
                ", institutionIssuesName='" + institutionIssuesName + '\'' +
                ", period='" + period + '\'' +
                ", batchNumber='" + batchNumber + '\'' +
                ", businessType='" + businessType + '\'' +
                ", fileName='" + fileName + '\'' +
                ", filebase64='" + (StringUtil.isNotBlank(filebase64) ? filebase64.length() : "") + '\'' +
                ", filePath='" + filePath + '\'' +
                '}';
    }
}
