// Stand-in for the host platform's report filter info (the QFilters of the report's filter panel and of its column heads).
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private List<QFilter> qFilters = new ArrayList<>();
    private List<QFilter> headFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    public void setHeadFilters(List<QFilter> headFilters) {
        this.headFilters = headFilters == null ? new ArrayList<>() : headFilters;
    }
}
