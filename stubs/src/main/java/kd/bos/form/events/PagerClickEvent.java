// Stand-in for the host platform's event of a grid pager clicked.
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {
    private final int pageIndex;
    private final int pageRows;

    public PagerClickEvent(Object source, int pageIndex, int pageRows) {
        super(source == null ? "" : source);
        this.pageIndex = pageIndex;
        this.pageRows = pageRows;
    }

    public int getPageIndex() { return pageIndex; }
    public int getPageRows() { return pageRows; }
}
