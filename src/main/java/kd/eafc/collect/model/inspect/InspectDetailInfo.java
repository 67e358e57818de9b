/*
 * Mutable bean holding one archive's result within an inspection batch: the batch and archive it
 * belongs to, a numeric method code plus free-text description for each of four checks, the
 * lifecycle stage, and timestamps. It has no logic; all state lives in private fields reached
 * through plain getters and setters, and nothing checks that the codes stay within the ranges the
 * field comments list.
 */
package kd.eafc.collect.model.inspect;

import java.util.Date;

/**
 * The four method codes and inspectLink are primitive ints, so an instance that was never set
 * reports 0, which lies outside every documented code range, whereas archiveId is boxed and reads
 * null until set.
 */
public class InspectDetailInfo {

    /**
    * 档案id
    * */
    private Integer archiveId;

    /**
     * 检测批次号
     * */
    private String inspectBatchNo;

    /**
    * 档案类型
    * */
    private String dataType;


    /**
    * 可信性检测方法1 预定义2敏感性分析
    * */
    private int inspectTrust;

    /**
     * 可信性检测描述
     * */
    private String trustDesc;

    /**
     * 完整性检测方法1 请求确认2 样本检测
     * */
    private int inspectCompleteness;


    /**
     * 完整性检测描述
     * */
    private String completenessDesc;

    /**
     * 安全性检测方法1 SIP 元信息验证2 档案级哈希验证3 块级哈希验证
     * */
    private int inspectSafety;

    /**
     * 安全性检测描述
     * */
    private String safetyDesc;

    /**
     * 可使用性检测方法1 多数裁决 2 自监督监控
     * */
    private int inspectUsability;

    /**
     * 可使用性检测描述
     * */
    private String usabilityDesc;

    /**
    * 创建时间
    * */
    private Date createTime;

    /**
    * 更新时间
    * */
    private Date updateTime;

    /**
    * 档案所在环节
     * 1申请2-接收3-整理4-保存5-利用
     * */
    private int inspectLink;
    /**
     * 档案编号
     * */
    private String fileCode;

    /**
     * 档案标识
     * */
    private String fileSign;
    /**
     * Returns null until setArchiveId is called, so unboxing the result into an int would throw
     * NullPointerException.
     */
    public Integer getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(Integer archiveId) {
        this.archiveId = archiveId;
    }

    public String getInspectBatchNo() {
        return inspectBatchNo;
    }

    public void setInspectBatchNo(String inspectBatchNo) {
        this.inspectBatchNo = inspectBatchNo;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getInspectTrust() {
        return inspectTrust;
    }

    public void setInspectTrust(int inspectTrust) {
        this.inspectTrust = inspectTrust;
    }

    public String getTrustDesc() {
        return trustDesc;
    }

    public void setTrustDesc(String trustDesc) {
        this.trustDesc = trustDesc;
    }

    public int getInspectCompleteness() {
        return inspectCompleteness;
    }

    public void setInspectCompleteness(int inspectCompleteness) {
        this.inspectCompleteness = inspectCompleteness;
    }

    public String getCompletenessDesc() {
        return completenessDesc;
    }

    public void setCompletenessDesc(String completenessDesc) {
        this.completenessDesc = completenessDesc;
    }

    /**
     * Safety codes run 1 to 3, unlike the other three checks, whose documented codes are 1 and 2;
     * safetyDesc is set separately and is never derived from this code here.
     */
    public int getInspectSafety() {
        return inspectSafety;
    }

    public void setInspectSafety(int inspectSafety) {
        this.inspectSafety = inspectSafety;
    }

    public String getSafetyDesc() {
        return safetyDesc;
    }

    public void setSafetyDesc(String safetyDesc) {
        this.safetyDesc = safetyDesc;
    }

    public int getInspectUsability() {
        return inspectUsability;
    }

    public void setInspectUsability(int inspectUsability) {
        this.inspectUsability = inspectUsability;
    }

    public String getUsabilityDesc() {
        return usabilityDesc;
    }

    public void setUsabilityDesc(String usabilityDesc) {
        this.usabilityDesc = usabilityDesc;
    }

    /**
     * Returns the stored Date instance itself, so a caller that mutates it also changes this
     * object's creation time; setUpdateTime likewise keeps the caller's instance rather than a
     * copy made here.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * The stage code is stored exactly as given, so a value outside 1 to 5 is accepted without
     * complaint.
     */
    public int getInspectLink() {
        return inspectLink;
    }

    public void setInspectLink(int inspectLink) {
        this.inspectLink = inspectLink;
    }

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public String getFileSign() {
        return fileSign;
    }

    public void setFileSign(String fileSign) {
        this.fileSign = fileSign;
    }
}
