package kd.eafc.collect.model;

/**
 * A file node handed to recognition: name, URL in the file service, size in bytes and suffix.
 * When no suffix was given it is taken from the file name ("a.PDF" gives "PDF").
 */
public class NodeFileDto {

    private String fileName;

    private String fileUrl;

    private Long fileSize;

    private String fileSuffix;

    public NodeFileDto() {
    }

    public NodeFileDto(String fileName, String fileUrl, Long fileSize, String fileSuffix) {
        this.fileName = fileName;
        this.fileUrl = fileUrl;
        this.fileSize = fileSize;
        this.fileSuffix = fileSuffix;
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

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileSuffix() {
        if ((fileSuffix == null || fileSuffix.isEmpty()) && fileName != null && fileName.lastIndexOf('.') >= 0) {
            return fileName.substring(fileName.lastIndexOf('.') + 1);
        }
        return fileSuffix;
    }

    public void setFileSuffix(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    @Override
    public String toString() {
        return "NodeFileDto{fileName='" + fileName + "', fileUrl='" + fileUrl + "', fileSize=" + fileSize
                + ", fileSuffix='" + getFileSuffix() + "'}";
    }
}
