package kd.eafc.collect.model;

import java.io.Serializable;

/**
 * Header of an archive XML package (the <header> element): the archive flag ("addnew", "delete", ...),
 * the document type, the print template number and the creating system.
 */
public class XmlHeaderDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    // 归档标识：addnew 新增、delete 删除 ...
    private String rearchflag;

    // 单据类型
    private String doctype;

    // 打印模板编码
    private String printtplnumber;

    // 来源系统
    private String creater;

    public String getRearchflag() {
        return rearchflag;
    }

    public void setRearchflag(String rearchflag) {
        this.rearchflag = rearchflag;
    }

    public String getDoctype() {
        return doctype;
    }

    public void setDoctype(String doctype) {
        this.doctype = doctype;
    }

    public String getPrinttplnumber() {
        return printtplnumber;
    }

    public void setPrinttplnumber(String printtplnumber) {
        this.printtplnumber = printtplnumber;
    }

    public String getCreater() {
        return creater;
    }

    public void setCreater(String creater) {
        this.creater = creater;
    }
}
