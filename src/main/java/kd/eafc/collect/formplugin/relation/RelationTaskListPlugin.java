/*
 * Handles a hyperlink column on a task list: clicking a task number opens the log list in a new
 * main tab, filtered to logs of that task. billListHyperLinkClick picks out the column and cancels
 * default link handling, and openLogListPage reads the task record and builds the list parameters.
 */
package kd.eafc.collect.formplugin.relation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.plugin.AbstractCommonListPlugin;

public class RelationTaskListPlugin extends AbstractCommonListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        super.billListHyperLinkClick(args);

        String fieldName = args.getFieldName();
        if ("fpy_task_no".equals(fieldName)) {
            this.openLogListPage();
            // Cancelling only for this column leaves other hyperlink columns to the inherited
            // handling.
            args.setCancel(true);
        }
    }

    private void openLogListPage() {

        ListSelectedRow currentRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
        // The task is reloaded by the selected row's primary key to read its fpy_task_no; if no
        // record is found, nothing opens.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(currentRow.getPrimaryKeyValue(),
                "fpy_relation_task");
        if (dynamicObject == null) {
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setFormId("bos_list");
        lsp.setBillFormId("fpy_relation_log");
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // Logs are matched by equality on fpy_task_no, so every log carrying that task number is
        // listed.
        listFilterParameter.setFilter(new QFilter("fpy_task_no", "=", dynamicObject.getString("fpy_task_no")));
        lsp.setListFilterParameter(listFilterParameter);
        this.getView().showForm(lsp);
    }
}
