// Stand-in for the host platform's list view contract (a form view showing a bill list).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListModel;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();

    ListModel getListModel();

    String getBillFormId();

    /** The list's bill list control. */
    BillList getBillList();

    void clearSelection();
}
