// Stand-in for the host platform's list plug-in base: the form plug-in hooks plus the hooks a bill list fires.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.MultiFieldsSortEvent;

public class AbstractListPlugin extends AbstractFormPlugin {

    /** Filters of the list query: add custom QFilters, set the order. */
    public void setFilter(SetFilterEvent e) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    /** One cell being formatted (source: its column; format value: Object[]{value} or the operation items). */
    public void packageData(PackageDataEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void setMultiSortFields(MultiFieldsSortEvent evt) {
    }

    /** A hyperlink cell was clicked; cancel to stop the list from opening the bill. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void hyperLinkClick(ListHyperLinkClickEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void listRowClick(ListRowClickEvent evt) {
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    public void expandClick(ListExpandEvent e) {
    }

    /** The rows selected in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** Pk of the list's focused row, or null. */
    public Object getFocusRowPkId() {
        BillList list = ((IListView) getView()).getBillList();
        return list == null ? null : list.getFocusRowPkId();
    }

    /** Queries the list again. */
    protected void reload() {
        BillList list = ((IListView) getView()).getBillList();
        if (list != null) {
            list.refresh();
        }
    }
}
