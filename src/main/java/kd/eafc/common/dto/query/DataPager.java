/*
 * Clamps its inputs when it is built, so every later result stays in range: the page size is at
 * least 1, the total is at least 0 and the page count is at least 1.
 */
package kd.eafc.common.dto.query;

import java.io.Serializable;

/**
 * 分页：按每页条数与总条数计算总页数，以及当前页（从 1 开始）的起始下标和条数
 */
public class DataPager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int pageSize;

    private final int totalCount;

    /** 总页数（没有数据时为 1） */
    private final int htmlPages;

    /** 当前页 */
    private int currentHtmlPages = 1;

    public DataPager(int pageSize, int totalCount) {
        this.pageSize = pageSize <= 0 ? 1 : pageSize;
        this.totalCount = Math.max(totalCount, 0);
        // Ceiling division: 25 items at 10 per page give (25 + 9) / 10 = 3 pages.
        int pages = (this.totalCount + this.pageSize - 1) / this.pageSize;
        this.htmlPages = Math.max(pages, 1);
    }

    /**
     * 设置当前页，超出范围时取首页或末页
     */
    public void setCurrentHtmlPages(int page) {
        // With 3 pages, 0 becomes 1 and 7 becomes 3.
        if (page < 1) {
            page = 1;
        } else if (page > htmlPages) {
            page = htmlPages;
        }
        this.currentHtmlPages = page;
    }

    /**
     * 当前页第一条的下标（从 0 开始）
     */
    public int getCurrStart() {
        return (currentHtmlPages - 1) * pageSize;
    }

    /**
     * 当前页的条数（末页可能不足一页，没有数据时为 0）
     */
    public int getCurrSize() {
        // On page 3 of 25 items at 10 per page, the start is 20 and the size is min(10, 5) = 5;
        // with no items, a start of 0 gives a size of 0.
        return Math.max(0, Math.min(pageSize, totalCount - getCurrStart()));
    }

    public int getHtmlPages() {
        return htmlPages;
    }
}
