/*
 * Parameter bean describing one inspection request: batch number, org and book-type ids, stage,
 * method, capture source, log handle, inspector and target archive ids. Only getDataSource does
 * work, turning the stored code into a display label; every other value is stored and returned
 * unchanged.
 */
package kd.eafc.collect.model.inspect;

/**
 * inspectSchema has package-level access, so classes in this package can read and write it without
 * going through the accessors.
 */
public class InspectInfo {
    /**
     * 检测批次号
     * */
    private String batchNo;
    /**
     * 全宗id
     * */
    private Long org;
    /**
     * 档案类型id
     * */
    private Long bookTypeId;

    /**
     * 检测环节
     * */
    private Integer inspectLink;

    /**
     * 检测方法
     * */
    String inspectSchema;

    /**
     * 档案类型
     * */
    private String recordType;

    /**
     * 捕获方式
     * */
    private String dataSource;

    /**
     * 日志id
     * */
    private Object logId;

    /**
     * 批次名称
     * */
    private String dataType;

    /**
     * 检测人
     * */
    private String inspectUser;
    /*
    * 检测档案id
    * */
    private String inspectIds;

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public String getInspectUser() {
        return inspectUser;
    }

    public void setInspectUser(String inspectUser) {
        this.inspectUser = inspectUser;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Integer getInspectLink() {
        return inspectLink;
    }

    public void setInspectLink(Integer inspectLink) {
        this.inspectLink = inspectLink;
    }

    public String getInspectSchema() {
        return inspectSchema;
    }

    public void setInspectSchema(String inspectSchema) {
        this.inspectSchema = inspectSchema;
    }

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    /**
     * Maps the raw capture-source code to a label: "1", "2" and "3" each give a fixed Chinese
     * label, and null or any other value, for example "4", gives an empty string. Because the
     * setter stores the raw code, feeding this getter's result back into setDataSource does not
     * restore the original value: setting "2" then reading yields the label, and setting that
     * label then reading yields "".
     */
    public String getDataSource() {
        if ("1".equals(this.dataSource)){
            return "在线接收";
        }
        if ("2".equals(this.dataSource)){
            return "离线采集";
        }
        if ("3".equals(this.dataSource)){
            return "手工编辑";
        }
        return "";
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * logId is typed Object, so callers must cast it back to whatever type they stored.
     */
    public Object getLogId() {
        return logId;
    }

    public void setLogId(Object logId) {
        this.logId = logId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getInspectIds() {
        return inspectIds;
    }

    public void setInspectIds(String inspectIds) {
        this.inspectIds = inspectIds;
    }
}
