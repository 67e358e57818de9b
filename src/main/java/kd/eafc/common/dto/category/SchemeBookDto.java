/*
 * Pairs a volume's book number with the total number of books in its period.
 */
package kd.eafc.common.dto.category;

import java.io.Serializable;

/**
 * 案卷册号：本册册号与该周期的总册数
 */
public class SchemeBookDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 册号（补零的数字串） */
    private String bookNum;

    /** 总册数 */
    private int bookTotal;

    /**
     * Held as text so leading zeros survive, e.g. "003" instead of 3.
     */
    public String getBookNum() {
        return bookNum;
    }

    public void setBookNum(String bookNum) {
        this.bookNum = bookNum;
    }

    public int getBookTotal() {
        return bookTotal;
    }

    public void setBookTotal(int bookTotal) {
        this.bookTotal = bookTotal;
    }
}
