/*
 * Hosts two embedded lists of archive records, one per tab page, created before the form binds
 * data. The first tab lists status values 1 to 3 and the second lists 4 to 6. Each embedded list
 * is tagged with a CUS_TYPE flag, which RecordSaveListPlugin reads to hide its download button on
 * the second tab. Each list also carries a status filter map and a close callback, so closing an
 * embedded list also closes this host form.
 */
package kd.eafc.collect.formplugin.rs;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * <p>
 * 归档日志页面列表plugin
 * </p>
 */
public class RecordLogListFormPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(RecordLogListFormPlugin.class);


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object source = e.getSource();


	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);


	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Both tabs are filled on every bind, each with its own status set.
		this.showRsRecord("eafc_tabpageap1", new String[]{"1", "2", "3"});
		this.showRsRecord("eafc_tabpageap2", new String[]{"4", "5", "6"});
	}

	/**
	 * 在指定页签中嵌入按状态过滤的归档记录列表
	 */
	private void showRsRecord(String tipNum, String[] statusArr) {
		// Opens the generic list form for eafc_record_save inside the tab container. The negative
		// left and right margins pull the list to the container edges; the title, quick filter and
		// lookup mode are turned off.
		ListShowParameter lsp = new ListShowParameter();
		StyleCss css = new StyleCss();
		css.setMarginLeft("-10px");
		css.setMarginRight("-10px");
		lsp.getOpenStyle().setInlineStyleCss(css);
		lsp.getOpenStyle().setShowType(ShowType.InContainer);
		lsp.setFormId("bos_list");
		lsp.setShowTitle(false);
		lsp.setShowQuickFilter(false);
		lsp.setLookUp(false);
		lsp.setBillFormId("eafc_record_save");

		ListFilterParameter listFilterParameter = lsp.getListFilterParameter();
		List<QFilter> qFilters = listFilterParameter.getQFilters();
		// The status filter uses "in", so the list holds only records whose eafc_status is one of
		// the given values.
		qFilters.add(new QFilter("eafc_status", "in", statusArr));
		lsp.setCaption("");

		Map<String, Object> params = lsp.getCustomParams();
		// The tab key picks the type flag: the first tab gets the DJ flag and any other key gets
		// the FG flag.
		if("eafc_tabpageap1".equals(tipNum)) {
			params.put("CUS_TYPE", "CUS_TYPE_RECORD_LOG_LIST_DJ");
		}else {
			params.put("CUS_TYPE", "CUS_TYPE_RECORD_LOG_LIST_FG");
		}
		Map<String, Object[]> filterMap = new HashMap<>();
		filterMap.put("eafc_status", statusArr);
		params.put("CUS_FILTER", filterMap);
		// The target key places the list in the named tab page instead of opening a separate
		// window.
		lsp.getOpenStyle().setTargetKey(tipNum);
		lsp.setCloseCallBack(new CloseCallBack(this, "CUS_CLOSE_BACK_RECORD_LOG_LIST_CHILD"));
		getView().showForm(lsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// Only the close of an embedded list, identified by this action id, closes the host view.
		if ("CUS_CLOSE_BACK_RECORD_LOG_LIST_CHILD".equals(actionId)) {
			getView().close();
		}
	}


}
