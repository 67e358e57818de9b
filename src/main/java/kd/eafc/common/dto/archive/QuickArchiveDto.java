/*
 * Carries the state of one one-click archiving run: the registration bill (number, key and loaded
 * object), whether files or volumes are archived, the business type code and date, the ids to
 * archive, the ids that failed checks, and an overall success flag. Callers fill it in as the run
 * goes on. The two failure lists have no setters, so entries are added to them through their
 * getters.
 */
package kd.eafc.common.dto.archive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一键归档的一次执行：归档登记单、归档对象（案卷或文件）及执行结果
 */
public class QuickArchiveDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 归档登记单号（批次号） */
    private String billNo;

    /** 归档登记单主键 */
    private Long recordId = 0L;

    /** 归档登记单 */
    private DynamicObject record;

    /** 归档对象类型：RECORD_TYPE_FILE 按件 / RECORD_TYPE_VOLUME 按卷 */
    private String recordType;

    /** 归档的业务类型编码 */
    private String recordBusNum;

    /** 登记日期 */
    private Date recordDate;

    /** 归档的案卷 */
    private List<Long> volumeIds = new ArrayList<>();

    /** 归档的文件 */
    private List<Long> fileIds = new ArrayList<>();

    /** 检查未通过的案卷 */
    private final List<Long> failVolumeIds = new ArrayList<>();

    /** 检查未通过的文件 */
    private final List<Long> failFileIds = new ArrayList<>();

    /** 是否执行成功 */
    private boolean success;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * Starts at 0L, not null, so reading it before it is set gives 0.
     */
    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public DynamicObject getRecord() {
        return record;
    }

    public void setRecord(DynamicObject record) {
        this.record = record;
    }

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public String getRecordBusNum() {
        return recordBusNum;
    }

    public void setRecordBusNum(String recordBusNum) {
        this.recordBusNum = recordBusNum;
    }

    public Date getRecordDate() {
        return recordDate;
    }

    public void setRecordDate(Date recordDate) {
        this.recordDate = recordDate;
    }

    public List<Long> getVolumeIds() {
        return volumeIds;
    }

    /**
     * Replaces the whole list; a null argument is stored as null, and getVolumeIds then returns
     * null.
     */
    public void setVolumeIds(List<Long> volumeIds) {
        this.volumeIds = volumeIds;
    }

    public List<Long> getFileIds() {
        return fileIds;
    }

    public void setFileIds(List<Long> fileIds) {
        this.fileIds = fileIds;
    }

    /**
     * Returns the live list; the field is final and has no setter, so adding through this getter
     * is the only way to record a failed volume.
     */
    public List<Long> getFailVolumeIds() {
        return failVolumeIds;
    }

    public List<Long> getFailFileIds() {
        return failFileIds;
    }

    /**
     * Stays false until setSuccess(true) is called.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
