/*
 * Drives a preview form that lists one row per business type of the chosen category in
 * eafc_statistics_entry and embeds the matching "_pre" list in the eafc_list container. Rows are
 * rebuilt from the category on new data, on the toolbar refresh item and on category change. Each
 * such rebuild caches every row's index per bill entity. Clicking a row shows that entity's list
 * and stores its page id under "pageId". On each progress-bar tick, statistic reads the filters
 * from that list's page cache, gets counts from the shared cache or StatisticService, and writes
 * them into the row for that list's entity. Counts therefore appear only after a list has been
 * shown.
 */
package kd.eafc.collect.formplugin.pre;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ControlTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.formplugin.pre.service.StatisticCount;
import kd.eafc.collect.formplugin.pre.service.StatisticService;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述: 事前预览
 */
public class PreFileEditStaticFormPlugin extends AbstractFormPlugin implements RowClickEventListener, ProgresssListener {
	
	// 事前预览列表打开时做PageCache
	private static final String ORG_LIST_PAGE_CACHE = "pageId";
	/**
	 * Holds the index of the last clicked statistics row as a string.
	 */
	private static final String CURRENT_THIRD_TYPE_CACHE = "tyep_cache";
	/**
	 * Prefix for the shared-cache key under which count results are stored.
	 */
	private static final String STATISTIC_FILTER_CACHE = "statistic_cache";
	/**
	 * Prefix of page-cache keys such as "buss_index_cache_eafc_bill", mapping an entity to its row
	 * index. initStatisticsEntry writes these keys and statistic reads them.
	 */
	private static final String BUSS_INDEX_CACHE = "buss_index_cache";

	@Override
	public void registerListener(EventObject e) {
		// Toolbar item clicks are routed to itemClick.
		this.addItemClickListeners("eafc_toolbarap");
		EntryGrid grid = (EntryGrid)getControl("eafc_statistics_entry");
		// The grid and progress bar get listeners only if they exist on the form.
		if (grid != null) {
			grid.addRowClickListener(this);
		}
		ProgressBar bar = (ProgressBar)getView().getControl("eafc_pro_statistic");
		if (bar != null) {
			bar.addProgressListener(this);
 		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// If a category is already set on the new data, the rows are built before the bar starts.
		initCategory();
		
		// 启动进度条
		ProgressBar bar = (ProgressBar)getView().getControl("eafc_pro_statistic");
		// onProgress, which refreshes the counts, can only run once the bar has been started.
		bar.start();
		
	}

	public void onProgress(ProgressEvent paramProgressEvent) {
		try {
			// Any exception stops the bar, so the counts stop refreshing until the bar is started
			// again.
			statistic();
		} catch (Exception e) {
			getView().showErrorNotification("统计终止，原因：程序内部出现错误，" + e.getMessage());
			ProgressBar bar = (ProgressBar)getView().getControl("eafc_pro_statistic");
			bar.stop();
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		EntryGrid cardEntry = (EntryGrid)getControl("eafc_statistics_entry");
		int count = getModel().getEntryRowCount("eafc_statistics_entry");
		// The first row is selected only when rows exist, which avoids selecting on an empty grid.
		if (count > 0) {
			cardEntry.selectRows(0);
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
			case "eafc_baritemap":{
				// The refresh item deletes and recreates all rows from the current category.
				initCategory();
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public void entryRowClick(RowClickEvent evt) {
		String key = ((Control)evt.getSource()).getKey();
		switch(key) {
			case "eafc_statistics_entry":{
				int rowIndex = evt.getRow();
				String billentity = (String)getModel().getValue("eafc_billentity", rowIndex);
				// Rows with a blank entity do nothing. Otherwise the row index is remembered and
				// the list for that entity replaces the embedded one.
				if (StringUtil.isNotBlank(billentity)) {
					getPageCache().put(CURRENT_THIRD_TYPE_CACHE, Integer.toString(rowIndex));
					showBillList(billentity);
				}
				break;
			}
			default:
				break;
		}
		
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		
		switch (fieldKey) {
			case "eafc_category":{
				DynamicObject type = (DynamicObject)e.getChangeSet()[0].getNewValue();
				// Clearing the category removes every statistics row. Any other value rebuilds the
				// rows for that category.
				if (type == null) {
					getModel().deleteEntryData("eafc_statistics_entry");
					break;
				}
				// The cast assumes the category's primary key is a Long.
				long categoryId = (long)type.getPkValue();
				initStatisticsEntry(categoryId);
			
				break;
				
			}
			default:
				break;
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		switch (actionId) {
			case "show_list":{
				// The form closes only when the embedded list returns a String. Any other return
				// data leaves it open.
				if (evt.getReturnData() instanceof String) {
					getView().close();
				}
				break;
			}
			default:
				break;
		}
	}
	
	public void statistic() {
		String listPageId = getPageCache().get(ORG_LIST_PAGE_CACHE);
		IFormView view = getView().getView(listPageId);
		// Nothing happens on a tick until a list has been shown and its view can still be found.
		if (view != null) {
			ListView listView = (ListView)view;
			IDataModel model = getModel();
			List<QFilter> qfList = Lists.newArrayList();
			
			//过滤掉“已归档或处理完成”的数据
			qfList.add(new QFilter("eafc_data_stauts", "in", Arrays.asList("1","2","3","4","9")));
			//检查自定义条件
			String customQfStr = listView.getPageCache().get("billlistap_cqfp");
			if (StringUtils.isNotBlank(customQfStr)) {
				FilterParameter customQf = (FilterParameter)ControlTypes.fromJsonStringToObj(customQfStr);
				qfList.addAll(customQf.getQFilters());
			}
			// 检查组织条件
			String mainOrgQfStr = listView.getPageCache().get("billlistap_mo");
			// The value "1" is skipped the same way as a blank value.
			if (StringUtils.isNotBlank(mainOrgQfStr) && !StringUtils.equals(mainOrgQfStr, "1")) {
				QFilter orgQf = QFilter.fromSerializedString(mainOrgQfStr);
				qfList.add(orgQf);
			}
			// 检查特殊条件
			String specialQfStr = listView.getPageCache().get("billlistap_sdpq");
			if (StringUtils.isNotBlank(specialQfStr) && !StringUtils.equals(specialQfStr, "1")) {
				QFilter specialQf = QFilter.fromSerializedString(specialQfStr);
				qfList.add(specialQf);
			}
			
			String billentity = listView.getListModel().getEntityId();
			StatisticCount counts = null;
			// The key joins the entity and qfList.toString(). Two views with the same entity and
			// filters therefore share one result for up to 300 seconds, for example
			// "statistic_cache_eafc_bill_[…]".
			String key = STATISTIC_FILTER_CACHE + "_" + billentity + "_" + qfList.toString();
			String countsStr = CacheHelper.get(CacheDbEnum.EAFC, key);
			if (countsStr != null) {
				counts = JSONObject.parseObject(countsStr, StatisticCount.class);
			} else {
				StatisticService service = new StatisticService();
				// For an entity not listed below, counts stays null, that null result is also
				// cached, and no row is updated.
				switch (billentity) {
					case "eafc_voucher":{
						counts = service.voucher(qfList);
						break;
					}
					case "eafc_bill":{
						counts = service.bill(qfList);
						break;
					}
					case "eafc_bank_receipt": {
						counts = service.bank(qfList);
						break;
					}
					case "eafc_invoice": {
						counts = service.invoice(qfList);
						break;
					}
					case "eafc_ledger": {
						counts = service.ledger(qfList);
						break;
					}
					case "eafc_subledger": {
						counts = service.subLedger(qfList);
						break;
					}
					case "eafc_assetscard": {
						counts = service.assetscard(qfList);
						break;
					}
					case "eafc_journal_deposit": {
						counts = service.journalDeposit(qfList);
						break;
					}
					case "eafc_journal_cash": {
						counts = service.journalCash(qfList);
						break;
					}
					case "eafc_report_month": {
						counts = service.monthReport(qfList);
						break;
					}
					case "eafc_report_quarter": {
						counts = service.quarterReport(qfList);
						break;
					}
					case "eafc_report_half_year": {
						counts = service.halfYearReport(qfList);
						break;
					}
					case "eafc_report_year": {
						counts = service.yearReport(qfList);
						break;
					}
					case "eafc_tax_declaration": {
						counts = service.taxReport(qfList);
						break;
					}
					case "eafc_bank_reconciliatio": {
						counts = service.bankReconciliation(qfList);
						break;
					}
					case "eafc_bank_statement": {
						counts = service.bankStatement(qfList);
						break;
					}
					default:
						break;
				}
				String countsJsonStr = JSONObject.toJSONString(counts);
				
				// 统计结果缓存300秒
				CacheHelper.put(CacheDbEnum.EAFC, key, countsJsonStr, 300);
			}
			
			if (counts != null) {
				// A row index stored for this entity overrides the selected row. For example, if
				// eafc_bill was cached as "2", row 2 is updated even while row 0 is selected.
				int curIndex = model.getEntryCurrentRowIndex("eafc_statistics_entry");
				String indexStr = getPageCache().get(BUSS_INDEX_CACHE + "_" + billentity);
				if (StringUtils.isNotBlank(indexStr)) {
					curIndex = Integer.parseInt(indexStr);
				}
				// Nothing is written if that row is missing or belongs to another entity.
				if (curIndex < 0 || curIndex >= model.getEntryRowCount("eafc_statistics_entry")
						|| !StringUtils.equals(billentity, (String)model.getValue("eafc_billentity", curIndex))) {
					return;
				}
				model.setValue("all_count", counts.getAllCount(), curIndex);
				model.setValue("attach_count", counts.getAttachCount(), curIndex);
				model.setValue("error_count", counts.getErrorCount(), curIndex);
				model.setValue("relation_count", counts.getRelationCount(), curIndex);
				model.setValue("file_count", counts.getFileCount(), curIndex);
				// error_count1 receives the same error count as error_count.
				model.setValue("error_count1", counts.getErrorCount(), curIndex);
			}
				
		}
	}
	
	private void showBillList(String billEntity) {
		String listPageId = getPageCache().get(ORG_LIST_PAGE_CACHE);
		IFormView listView = getView().getView(listPageId);
		// A filter left in the previously shown list's page cache is passed to the new list as the
		// "filter" custom parameter.
		String filter = "";
		if (listView != null) {
			IPageCache pageCache = listView.getPageCache();
			String lastFilter = pageCache.get("filtercontainerap_cachedFilterValues");
			if (StringUtils.isNotBlank(lastFilter)) {
				filter = lastFilter;
			}
		}
		ListShowParameter lsp = new ListShowParameter();
		lsp.setFormId("bos_list");
		// The list form id is the first 21 characters of the entity plus "_pre", for example
		// "eafc_voucher" becomes "eafc_voucher_pre". filterHasBoby uses the same rule, so only
		// rows whose form exists are shown.
		lsp.setBillFormId(StringUtils.substring(billEntity, 0, 21) + "_pre");
		StyleCss css = new StyleCss();
		css.setMarginLeft("-10px");
		css.setMarginRight("-10px");
		lsp.getOpenStyle().setInlineStyleCss(css);
		// The list is drawn inside the eafc_list container, with negative side margins.
		lsp.getOpenStyle().setShowType(ShowType.InContainer);
		lsp.getOpenStyle().setTargetKey("eafc_list");
		lsp.setShowTitle(false);
		Map<String, Object> param = Maps.newHashMap();
		if (StringUtils.isNotBlank(filter)) {
			param.put("filter", filter);
		}
		param.put("entity", billEntity);
		lsp.setCustomParams(param);
		// Closing the list triggers closedCallBack with action "show_list".
		lsp.setCloseCallBack(new CloseCallBack(this, "show_list"));
		getView().showForm(lsp);
		String pageId = lsp.getPageId();
		// The new page id replaces the previous one, so statistic always reads the filters of the
		// list shown most recently.
		getPageCache().put(ORG_LIST_PAGE_CACHE, pageId);
	}
	
	private void initCategory() {
		DynamicObject category = getModel().getDataEntity(false).getDynamicObject("eafc_category");
		if (category != null) {
			long categoryId = (long)category.getPkValue();
			initStatisticsEntry(categoryId);
		}
	}
	
	private void initStatisticsEntry(long categoryId) {
		DynamicObject[] bussinessTypeArr = BusinessDataServiceHelper.load("eafc_business_type", "eafc_billid,eafc_businessname", new QFilter[]{new QFilter("eafc_category_id", "=", categoryId)});
		// Existing rows are deleted before the types are filtered, so a category with no usable
		// types ends with an empty grid.
		getModel().deleteEntryData("eafc_statistics_entry");
		List<DynamicObject> needShow = filterHasBoby(bussinessTypeArr);
		if (needShow.size() > 0) {
			// batchCreateNewEntryRow returns the new row indexes. If two types share a bill id,
			// the later index overwrites the earlier one in the page cache.
			int[] index = getModel().batchCreateNewEntryRow("eafc_statistics_entry", needShow.size());
			for (int i = 0; i < needShow.size(); i++) {
				getModel().setValue("eafc_statistics_type", needShow.get(i).get("eafc_businessname"), index[i]);
				String entity = needShow.get(i).getString("eafc_billid");
				getPageCache().put(BUSS_INDEX_CACHE + "_" + entity, Integer.toString(index[i]));
				getModel().setValue("eafc_billentity", entity, index[i]);
			}
		}
		
		
	}
	
	// 只保留存在对应"_pre"表单元数据的业务类型
	private List<DynamicObject> filterHasBoby(DynamicObject[] bussinessTypeArr) {
		List<DynamicObject> needShow = Lists.newArrayList();
		if (bussinessTypeArr != null && bussinessTypeArr.length > 0) {
   			// Every candidate form number is checked against bos_formmeta in one "in" query
   			// instead of one query per type.
   			List<String> currenTypeAllBill = Arrays.stream(bussinessTypeArr).map(v -> StringUtils.substring(v.getString("eafc_billid"), 0, 21) + "_pre").collect(Collectors.toList());
			DynamicObjectCollection needShowBillColl = QueryServiceHelper.query("bos_formmeta", "number", new QFilter[] {new QFilter("number","in",currenTypeAllBill)});
			Set<String> needShowBill = needShowBillColl.stream().map(v-> v.getString("number")).collect(Collectors.toSet());
			// The loaded order of the types is kept. A null or empty array skips the query and
			// yields an empty list.
			for (int i = 0; i < bussinessTypeArr.length; i++) {
    			if (needShowBill.contains(StringUtils.substring(bussinessTypeArr[i].getString("eafc_billid"), 0, 21) + "_pre")) {
    				needShow.add(bussinessTypeArr[i]);
    			}
			}
		}
		return needShow;
	}

}
