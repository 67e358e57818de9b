package kd.eafc.common.plugin;

import java.util.ArrayList;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 档案采集列表插件基类：the user's saved column layout of the list (list fields control columns),
 * which plug-ins clear and build again when the columns depend on the page.
 */
public abstract class AbstractCommonListPlugin extends AbstractListPlugin {

    /**
     * 列表控件
     */
    protected static final String BILL_LIST_KEY = "billlistap";

    /**
     * 列表对应的单据实体（权限实体）：the list's bill form, or the view's entity outside a list
     */
    protected String getEntityId() {
        if (getView() instanceof IListView) {
            String billFormId = ((IListView) getView()).getBillFormId();
            if (StringUtils.isNotBlank(billFormId)) {
                return billFormId;
            }
        }
        return getView() == null ? null : getView().getEntityId();
    }

    /**
     * 过滤列 F7 的过滤条件（过滤面板中基础资料列的可选范围）
     */
    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    /**
     * 列表列设置的用户配置键：the list form and its bill form, e.g.
     * "bos_list_eafc_voucher_listFieldsControlColumns"; null without a view.
     */
    protected String getListFieldsControlColumnsKey() {
        if (getView() == null) {
            return null;
        }
        String formId = getView().getFormShowParameter().getFormId();
        String billFormId = null;
        Control control = getView().getControl(BILL_LIST_KEY);
        if (control instanceof BillList) {
            billFormId = ((BillList) control).getBillFormId();
        }
        return StringUtils.defaultString(formId) + "_" + StringUtils.defaultString(billFormId) + "_listFieldsControlColumns";
    }

    /**
     * 清除列表列设置：the user's saved layout and the columns on the list control, so that the
     * plug-in builds them again.
     */
    protected void clearListSetting() {
        String key = getListFieldsControlColumnsKey();
        if (StringUtils.isNotBlank(key) && StringUtils.isNumeric(RequestContext.get().getUserId())) {
            UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), key, null);
        }
        Control control = getView() == null ? null : getView().getControl(BILL_LIST_KEY);
        if (control instanceof BillList) {
            ((BillList) control).setListFieldsControlColumns(new ArrayList<>());
        }
    }
}
