/*
 * A form plugin that relabels a tab page after data binding and, when the user switches tabs,
 * shows a bill list embedded inside the chosen tab page. registerListener subscribes the plugin to
 * the tab's select events, and tabSelected then builds an in-container list for whichever of the
 * two known tab keys was picked.
 */
package kd.eafc.collect.test;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Implementing TabSelectListener lets the plugin pass itself to the tab control as the select
 * handler.
 */
public class VoucherDyTestFormPlugin extends AbstractFormPlugin implements Consumer<SetFilterEvent>, TabSelectListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
		Tab tabap = this.getControl("eafc_tabap");

        TabPage tabpageap = this.getControl("eafc_tabpageap");
        //动态修改tabpage名称
        Button button = this.getControl("eafc_buttonap");
        tabpageap.setText(new LocaleString("待归档"));

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("eafc_tabap");
        // Without this subscription tabSelected is never called, so neither embedded list would
        // appear.
        tab.addTabSelectListener(this);
    }

    @Override
    public void accept(SetFilterEvent evt) {
        List<QFilter> customQfilters = evt.getCustomQFilters();


        int i = customQfilters.size();
    }

	@Override
	public void tabSelected(TabSelectEvent evt) {
		String tabKey = evt.getTabKey();
		// Show the matching bill list inside the selected tab page
		if("eafc_tabpageap1".equals(tabKey)){
			ListShowParameter lsp = new ListShowParameter();
			// Negative left and right margins of 10px stretch the embedded list 20px wider than
			// the tab page's content box.
			StyleCss css = new StyleCss();
			css.setMarginLeft("-10px");
			css.setMarginRight("-10px");
			lsp.getOpenStyle().getConfig();
			lsp.getOpenStyle().setInlineStyleCss(css);
			// InContainer, together with the target key set below, renders the list inside the tab
			// page rather than as a separate window.
			lsp.getOpenStyle().setShowType(ShowType.InContainer);
			lsp.setFormId("bos_list");
			Map<String, Object> params = new HashMap<>();
			// bos_list is a generic list form, and this bill form id decides whose records it
			// shows.
			lsp.setBillFormId("eafc_voucher_volume_vou");
			lsp.setCustomParams(params);
			lsp.getOpenStyle().setTargetKey("eafc_tabpageap1");
			this.getView().showForm(lsp);
		}else if("eafc_tabpageap".equals(tabKey)){
			ListShowParameter lsp = new ListShowParameter();
			StyleCss css = new StyleCss();
			css.setMarginLeft("-10px");
			css.setMarginRight("-10px");
			lsp.getOpenStyle().getConfig();
			lsp.getOpenStyle().setInlineStyleCss(css);
			lsp.getOpenStyle().setShowType(ShowType.InContainer);
			lsp.setFormId("bos_list");
			Map<String, Object> params = new HashMap<>();
			lsp.setBillFormId("eafc_voucher_volume_acc");
			lsp.setCustomParams(params);
			lsp.getOpenStyle().setTargetKey("eafc_tabpageap");
			this.getView().showForm(lsp);
		}
	}
}
