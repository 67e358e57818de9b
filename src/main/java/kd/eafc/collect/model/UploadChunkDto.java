/*
 * Holds one chunk of a chunked file upload: the chunk total, upload id, chunk size and current
 * index as text, the raw bytes, and the MD5 of the chunk and of the whole file. toDynamicObject
 * copies every field except the bytes into a new "fpy_upload_chunk" object. The JSON form keeps
 * the bytes, so only convertToJSONObject and convertToDto carry the payload.
 */
package kd.eafc.collect.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;

@ApiModel
public class UploadChunkDto implements Serializable {
    /**
     * Numeric values such as total, chunkSize and current are stored as strings and are never
     * parsed here, so no range check applies.
     */
    private static final long serialVersionUID = 1L;

    @ApiParam("total")
    private String total;
    @ApiParam("uploadId")
    private String uploadId;
    @ApiParam("chunkSize")
    private String chunkSize;
    @ApiParam("current")
    private String current;
    @ApiParam("bytes")
    private byte[] bytes;
    @ApiParam("chunkMd5")
    private String chunkMd5;
    @ApiParam("fileMd5")
    private String fileMd5;

    /**
     * The array is stored as given, not copied, so later changes to the caller's array show in
     * this object.
     */
    public UploadChunkDto(String total, String uploadId, String chunkSize, String current, byte[] bytes, String chunkMd5, String fileMd5) {
        this.total = total;
        this.uploadId = uploadId;
        this.chunkSize = chunkSize;
        this.current = current;
        this.bytes = bytes;
        this.chunkMd5 = chunkMd5;
        this.fileMd5 = fileMd5;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(String chunkSize) {
        this.chunkSize = chunkSize;
    }

    public String getCurrent() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    /**
     * This returns the stored array itself, so writes to it change this DTO.
     */
    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public String getChunkMd5() {
        return chunkMd5;
    }

    public void setChunkMd5(String chunkMd5) {
        this.chunkMd5 = chunkMd5;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    // 转换为DynamicObject对象
    public DynamicObject toDynamicObject() {
        // The bytes are not set on the DynamicObject; the payload is lost in this form.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_upload_chunk");
        dynamicObject.set("fpy_total", this.getTotal());
        dynamicObject.set("fpy_uploadid", this.getUploadId());
        dynamicObject.set("fpy_chunksize", this.getChunkSize());
        dynamicObject.set("fpy_current", this.getCurrent());
        dynamicObject.set("fpy_chunkmd5", this.getChunkMd5());
        dynamicObject.set("fpy_filemd5", this.getFileMd5());
        return dynamicObject;
    }

    /**
     * 将当前对象转换为JSONObject
     * @return 转换后的JSONObject
     */
    public JSONObject convertToJSONObject() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("total", this.getTotal());
        jsonObject.put("uploadId", this.getUploadId());
        jsonObject.put("chunkSize", this.getChunkSize());
        jsonObject.put("current", this.getCurrent());
        // The byte array is stored as is; when fastjson writes it as JSON text it is rendered as
        // Base64.
        jsonObject.put("bytes", this.getBytes());
        jsonObject.put("chunkMd5", this.getChunkMd5());
        jsonObject.put("fileMd5", this.getFileMd5());
        return jsonObject;
    }

    /**
     * 将JSONObject对象转换为UploadChunkDto对象
     * @param jsonObject 要转换的JSONObject对象
     * @return 转换后的UploadChunkDto对象
     */
    public static UploadChunkDto convertToDto(JSONObject jsonObject) {
        String total = jsonObject.getString("total");
        String uploadId = jsonObject.getString("uploadId");
        String chunkSize = jsonObject.getString("chunkSize");
        String current = jsonObject.getString("current");
        // getBytes returns a byte[] value unchanged and decodes a Base64 string, so both a
        // JSONObject built in memory and one parsed from text give back the payload.
        byte[] bytes = jsonObject.getBytes("bytes");
        String chunkMd5 = jsonObject.getString("chunkMd5");
        String fileMd5 = jsonObject.getString("fileMd5");
        UploadChunkDto uploadChunkDto = new UploadChunkDto(total, uploadId, chunkSize, current, bytes, chunkMd5, fileMd5);
        return uploadChunkDto;
    }
}
