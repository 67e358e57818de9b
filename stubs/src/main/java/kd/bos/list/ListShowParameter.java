// Stand-in for the host platform's show parameter of a list (which entity to list, with which filter).
package kd.bos.list;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import stubs.host.FormView;

/**
 * Loading this class registers ListView with the stubs' FormView as the view for list show
 * parameters, a hook the host's class lacks.
 */
public class ListShowParameter extends FormShowParameter {
    static {
        // a list opens in a list view
        FormView.registerViewFactory(ListShowParameter.class, ListView::new);
    }

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean showQuickFilter = true;
    private boolean lookUp;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter == null ? new ListFilterParameter() : listFilterParameter;
    }

    public boolean isShowQuickFilter() {
        return showQuickFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }
}
