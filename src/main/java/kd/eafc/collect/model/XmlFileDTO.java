package kd.eafc.collect.model;

/**
 * One <file> of a data item's file-list: the name the file was uploaded under, its original
 * name and its MD5.
 */
public class XmlFileDTO {

    // 上传文件名
    private String name;

    // 原始文件名
    private String srcName;

    // 文件MD5
    private String fileMd5;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSrcName() {
        return srcName;
    }

    public void setSrcName(String srcName) {
        this.srcName = srcName;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }
}
