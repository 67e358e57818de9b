/*
 * Changes the relation log list so that clicking the fpy_relation_conf_name link opens the linked
 * matching configuration (fpy_match_relation_conf) in a modal, view-only form, in place of the
 * list's default link action.
 */
package kd.eafc.collect.formplugin.relation;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.plugin.AbstractCommonListPlugin;

public class RelationLogListPlugin  extends AbstractCommonListPlugin{

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if ("fpy_relation_conf_name".equals(fieldName)) {
            openConfigPage();
            // Cancelling stops the list's own hyperlink handling for this column.
            args.setCancel(true);
        }
    }


    private void openConfigPage(){
        ListSelectedRow currentRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
        // Loads the full log record of the currently selected row. If it no longer exists, nothing
        // opens; otherwise its fpy_relation_conf reference supplies the configuration's key.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(currentRow.getPrimaryKeyValue(), "fpy_relation_log");
        if(dynamicObject==null) {
            return ;
        }
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setFormId("fpy_match_relation_conf");
        baseShowParameter.setPkId(dynamicObject.getDynamicObject("fpy_relation_conf").getPkValue());
        baseShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(baseShowParameter);
    }

}
