/*
 * Carries the eight text fields that identify an uploaded file: archive code, account book number
 * and name, period, batch, business type, file name and file MD5. It converts them between three
 * forms: this API model, a new platform DynamicObject of entity "fpy_get_file_id_model", and a
 * fastjson JSONObject. The JSON keys equal the field names, so convertToJSONObject and
 * convertToDto carry all eight values across. toDynamicObject maps each value to a property named
 * "fpy_" plus the lower-cased field name.
 */
package kd.eafc.collect.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;

@ApiModel
public class GetFileIdDto implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiParam("archivesCode")
    private String archivesCode;
    @ApiParam("accountBookNo")
    private String accountBookNo;
    @ApiParam("accountBookName")
    private String accountBookName;
    @ApiParam("period")
    private String period;
    @ApiParam("batchNumber")
    private String batchNumber;
    @ApiParam("businessType")
    private String businessType;
    @ApiParam("fileName")
    private String fileName;
    @ApiParam("fileMd5")
    private String fileMd5;

    /**
     * No no-argument constructor is declared, so every instance is built with all eight values;
     * convertToDto relies on this order of arguments.
     */
    public GetFileIdDto(String archivesCode, String accountBookNo, String accountBookName, String period, String batchNumber, String businessType, String fileName, String fileMd5) {
        this.archivesCode = archivesCode;
        this.accountBookNo = accountBookNo;
        this.accountBookName = accountBookName;
        this.period = period;
        this.batchNumber = batchNumber;
        this.businessType = businessType;
        this.fileName = fileName;
        this.fileMd5 = fileMd5;
    }

    public String getArchivesCode() {
        return archivesCode;
    }

    public void setArchivesCode(String archivesCode) {
        this.archivesCode = archivesCode;
    }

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

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    // 转换为DynamicObject对象
    public DynamicObject toDynamicObject() {
        // The object is only created and filled here; it is not saved.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_get_file_id_model");
        dynamicObject.set("fpy_archivescode", this.getArchivesCode());
        dynamicObject.set("fpy_accountbookno", this.getAccountBookNo());
        dynamicObject.set("fpy_accountbookname", this.getAccountBookName());
        dynamicObject.set("fpy_period", this.getPeriod());
        dynamicObject.set("fpy_batchnumber", this.getBatchNumber());
        dynamicObject.set("fpy_businesstype", this.getBusinessType());
        dynamicObject.set("fpy_filename", this.getFileName());
        dynamicObject.set("fpy_filemd5", this.getFileMd5());
        return dynamicObject;
    }

    /**
     * 将当前对象转换为JSONObject
     * @return 转换后的JSONObject
     */
    public JSONObject convertToJSONObject() {
        // A null field is put as a null value under its key, not left out.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("archivesCode", this.getArchivesCode());
        jsonObject.put("accountBookNo", this.getAccountBookNo());
        jsonObject.put("accountBookName", this.getAccountBookName());
        jsonObject.put("period", this.getPeriod());
        jsonObject.put("batchNumber", this.getBatchNumber());
        jsonObject.put("businessType", this.getBusinessType());
        jsonObject.put("fileName", this.getFileName());
        jsonObject.put("fileMd5", this.getFileMd5());
        return jsonObject;
    }

    /**
     * 将JSONObject对象转换为GetFileIdDto对象
     * @param jsonObject 要转换的JSONObject对象
     * @return 转换后的GetFileIdDto对象
     */
    public static GetFileIdDto convertToDto(JSONObject jsonObject) {
        // getString returns null for a missing key, and fastjson turns a non-string value into its
        // text, so a missing key becomes a null field rather than an error.
        String archivesCode = jsonObject.getString("archivesCode");
        String accountBookNo = jsonObject.getString("accountBookNo");
        String accountBookName = jsonObject.getString("accountBookName");
        String period = jsonObject.getString("period");
        String batchNumber = jsonObject.getString("batchNumber");
        String businessType = jsonObject.getString("businessType");
        String fileName = jsonObject.getString("fileName");
        String fileMd5 = jsonObject.getString("fileMd5");
        // The arguments must follow the constructor's order, because all eight are Strings and a
        // swap would still compile.
        GetFileIdDto fileIdDto = new GetFileIdDto(archivesCode, accountBookNo, accountBookName, period, batchNumber, businessType, fileName, fileMd5);
        return fileIdDto;
    }
}
