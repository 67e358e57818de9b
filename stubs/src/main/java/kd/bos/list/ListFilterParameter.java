// Stand-in for the host platform's list filter parameter (the filter a list opens with).
package kd.bos.list;

import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter extends FilterParameter {
    private static final long serialVersionUID = 1L;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        super(qFilters, orderBy);
    }
}
