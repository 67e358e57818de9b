/*
 * Holds one image file of a scan bill as plain fields with getters and setters. The string fields
 * are the image id, name and address. The Integer fields are file type, scan type, scan order and
 * rotation angle. Nothing is checked or defaulted, so any value not set stays null.
 */
package kd.eafc.collect.model.archive;

/**
 * One image file of a scan bill as returned by the imaging system (data.scanOutsideFileVoList).
 */
public class ScanBillInfo {

    // 影像文件id
    private String fileId;

    // 文件名
    private String fileName;

    // 文件地址（下载后为本系统文件地址）
    private String fileUrl;

    // 文件类型
    private Integer ffileType;

    // 扫描类型
    private Integer fscanType;

    // 扫描顺序号
    private Integer fscanOrderNo;

    // 旋转角度
    private Integer fscanFileAngle;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public Integer getFfileType() {
        return ffileType;
    }

    public void setFfileType(Integer ffileType) {
        this.ffileType = ffileType;
    }

    public Integer getFscanType() {
        return fscanType;
    }

    public void setFscanType(Integer fscanType) {
        this.fscanType = fscanType;
    }

    /**
     * The order number is a boxed Integer, so it is null until it is set. Sorting or unboxing it
     * to int without a null check throws NullPointerException.
     */
    public Integer getFscanOrderNo() {
        return fscanOrderNo;
    }

    public void setFscanOrderNo(Integer fscanOrderNo) {
        this.fscanOrderNo = fscanOrderNo;
    }

    public Integer getFscanFileAngle() {
        return fscanFileAngle;
    }

    public void setFscanFileAngle(Integer fscanFileAngle) {
        this.fscanFileAngle = fscanFileAngle;
    }
}
