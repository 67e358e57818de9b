/*
 * Carries the archive-status answer for one requested record: the record id, a status string and
 * an explanatory message. The ApiModel and ApiParam annotations describe the class and its fields
 * to the open-API layer. The class is Serializable with a fixed serialVersionUID.
 */
package kd.eafc.collect.openapi.v2.data;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * description: 归档状态查询结果（每个请求项一条）
 */
@ApiModel
public class ArchiveRecordDataResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "EAS归档记录id")
    private String recordId;

    /**
     * "1"：存在正式归档数据或校验不通过，"0"：不存在，""：未查询到数据
     */
    @ApiParam(value = "归档状态")
    private String status;

    @ApiParam(value = "说明")
    private String message;

    public ArchiveRecordDataResult() {
    }

    public ArchiveRecordDataResult(String recordId, String status, String message) {
        this.recordId = recordId;
        this.status = status;
        this.message = message;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Prints all three fields, with nulls shown as the text null. For example
        // ArchiveRecordDataResult{recordId='r1', status='0', message='null'}.
        return "ArchiveRecordDataResult{recordId='" + recordId + "', status='" + status + "', message='" + message + "'}";
    }
}
