// Stand-in for the host platform's base-data field editor (single or multi-select): its F7 picker fires beforeF7Select, opens the picker list and takes the picked row.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /**
     * Stand-in: a user opens the picker of this field (row -1 for a header field). Listeners may cancel or add
     * filters; the picker list of the base-data entity is then shown, and the row picked there (returned as a
     * ListSelectedRowCollection when it closes) is set into the field.
     */
    public ListShowParameter fireF7(final int row) {
        IDataEntityProperty property = getProperty();
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        if (property instanceof BasedataProp) {
            param.setBillFormId(((BasedataProp) property).getBaseEntityId());
        } else if (property instanceof MulBasedataProp) {
            param.setBillFormId(((MulBasedataProp) property).getBaseEntityId());
        }
        param.setLookUp(true);
        param.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, property, row, param);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        if (param.getListFilterParameter() == null) {
            param.setListFilterParameter(new ListFilterParameter());
        }
        param.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        final String fieldKey = key;
        param.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent evt) {
                Object data = evt.getReturnData();
                if (data instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) data).isEmpty()) {
                    ListSelectedRow picked = ((ListSelectedRowCollection) data).get(0);
                    if (row < 0) {
                        BasedataEdit.this.view.getModel().setValue(fieldKey, picked.getPrimaryKeyValue());
                    } else {
                        BasedataEdit.this.view.getModel().setValue(fieldKey, picked.getPrimaryKeyValue(), row);
                    }
                }
            }
        }, "f7_" + fieldKey));
        view.showForm(param);
        return param;
    }
}
