/*
 * Form plugin for a page with a filter container, a tab control switching among three bill lists,
 * and three buttons. initialize points the filter container at eafc_base_bill and registers this
 * class for filter setup and search clicks. registerListener adds the list, tab and button
 * listeners, after which click(EventObject) routes each button by control key. A search applies
 * the date and data-status filters to the list that belongs to the current tab, and selecting a
 * tab redraws that tab's list. The buttons call the collect FileHandleService upload and
 * startAnalysis operations with fixed sample parameters, or list the methods of a class whose name
 * is typed into a field.
 */
package kd.eafc.collect.formplugin.receivelog;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.eafc.common.util.ClazzUtil;
import kd.eafc.common.util.FileUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class TestFormPlugin extends AbstractFormPlugin
		implements FilterContainerInitListener, AfterSearchClickListener, AfterBindDataListener, BeforeBindDataListener,TabSelectListener {
	private static final String BILLLISTAP = "eafc_billlistap";


	@Override
	public void initialize() {
		super.initialize();
		FilterContainer filterContainer = this.getControl("eafc_filtercontainerap");
		if (null != filterContainer) {
			filterContainer.setBillFormId("eafc_base_bill");
			// Scheme sharing is turned off; the two listeners added next make filterContainerInit
			// and click(SearchClickEvent) run for this container.
			filterContainer.setNeedShareScheme(false);
			filterContainer.addFilterContainerInitListener(this);
			filterContainer.addAfterSearchClickListener(this);


		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only eafc_billlistap gets the bind-data listeners; the tab listener and each button's
		// click listener are added only when that control exists on the form.
		BillList list = this.getControl(BILLLISTAP);
		if (null != list) {
			list.addBeforeBindDataListener(this);
			list.addAfterBindDataListener(this);
		}

		FilterContainer filterContainer = this.getControl("eafc_filtercontainerap");
		Tab tab = (Tab)this.getControl("eafc_tabap");
		if (null != tab)
			tab.addTabSelectListener(this);

		Button upload = this.getControl("eafc_upload");
		if (upload != null){
			upload.addClickListener(this);
		}

		Button start = this.getControl("eafc_start");
		if (start != null){
			start.addClickListener(this);
		}

		Button methodBtn = this.getControl("eafc_get_method");
		if (methodBtn != null){
			methodBtn.addClickListener(this);
		}
	}




	@Override
	public void afterCreateNewData(EventObject e) {
		BillList list = this.getControl(BILLLISTAP);
	}
	@Override
	public void afterBindData(AfterBindDataEvent afterBindDataEvent) {

	}
	@Override
	public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {

	}
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BillList list = this.getControl(BILLLISTAP);
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}
	//最底层组织过滤参数
	private QFilter filterInit() {
		return new QFilter("org", "=", "100000");
	}
	@Override
	public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
		List<FilterColumn> columnList = filterContainerInitEvent.getCommonFilterColumns();
		List<FilterColumn> schemeList = filterContainerInitEvent.getSchemeFilterColumns();
		Iterator<FilterColumn> filterColumnIterator = columnList.iterator();
		while (filterColumnIterator.hasNext()) {
			FilterColumn filterColumn = filterColumnIterator.next();
			String fieldName = filterColumn.getFieldName();
			if (StringUtils.equals(fieldName, "createtime")) {
				filterColumn.setDefaultValue("");
			}
		}
		// 新增过滤字段
		CommonBaseDataFilterColumn statusColumn = new CommonBaseDataFilterColumn();
		statusColumn.setCaption(
				new LocaleString(ResManager.loadKDString("数据状态", "FiltercontainerapFormPlugin_0", "kd.bos.kdec.control.filtercontainerap")));
		statusColumn.setFieldName("eafc_data_stauts");
		statusColumn.setMustInput(true);
		statusColumn.setEntityField(false);
		List<ComboItem> list = Lists.newArrayList();
		ComboItem item0 = new ComboItem(new LocaleString("不限"), "");
		ComboItem item1 = new ComboItem(new LocaleString("待编目"), "5");
		ComboItem item2 = new ComboItem(new LocaleString("已归档"), "6");
		// 赋值操作
		list.add(item0);
		list.add(item1);
		list.add(item2);
		statusColumn.setComboItems(list);
		statusColumn.setType("enum");
		statusColumn.setDefaultValue("");
		columnList.add(statusColumn);
	}







	@Override
	public void click(EventObject evt) {

		super.click(evt);
		// Every registered button arrives here; the key of the control that raised the event picks
		// the branch, and any other key does nothing beyond the base click.
		Control source = (Control) evt.getSource();
		String controlKey = source.getKey();
		RequestContext rqContext = RequestContext.get();

		if ("eafc_upload".equals(controlKey)){
			String dirPath = "C:\\Users\\demo\\Pictures\\财务云归档测试\\测试专用上传模板";
			File dirFile = FileUtils.createNewFile(dirPath);
			// listFiles returns null when the path is not an existing directory; nothing is
			// uploaded then.
			File[] files = dirFile.listFiles();
			if (files == null) {
				return;
			}
			// Only subfolders are processed, and loose files in the root are ignored. The folder
			// name picks a business-type code, and a name outside the switch leaves the code as an
			// empty string, which is still sent with each file of that folder.
			for (File file : files) {
				String businessType = "";
				if (file.isDirectory()){
					switch (file.getName()) {
						case "voucher":
							businessType = "1";
							break;
						case "srcVoucher":
							businessType = "3";
							break;
						case "assetscard":
							businessType = "7";
							break;
						case "ledger":
							businessType = "8";
							break;
						case "detail":
							businessType = "9";
							break;
						case "month":
							businessType = "10";
							break;
						case "quarter":
							businessType = "11";
							break;
						case "annual":
							businessType = "12";
							break;
						case "bankReturn":
							businessType = "13";
							break;
						case "halfYear":
							businessType = "14";
							break;
						case "taxReport":
							businessType = "16";
							break;
						case "bankDeposit":
							businessType = "17";
							break;
						case "cash":
							businessType = "18";
							break;
						case "bankBalance":
							businessType = "19";
							break;
						case "bankStatement":
							businessType = "20";
							break;
						case "invoice":
							businessType = "99";
							break;
						default:{
							break;
						}
					}
					File[] inFiles = file.listFiles();
					// Each plain file in the subfolder becomes its own upload call with a fresh
					// parameter map; folders nested inside it are not descended into.
					for (File inFile : inFiles) {
						if (inFile.isFile()){
							Map<String, Object> paramMap = new HashMap();
							paramMap.put("accountBookNo","Charmander_100001");
							paramMap.put("accountBookName","小火龙");
							paramMap.put("period","2019-02");
							paramMap.put("batchNumber","212353453465465450");
							paramMap.put("businessType", businessType);
							paramMap.put("fileName",inFile.getName());

							try {
								// If encoding fails, this file is skipped and no call goes out
								// for it.
								paramMap.put("filebase64",this.encodeBase64File(inFile));
							} catch (Exception e) {
								e.printStackTrace();
								continue;
							}
							System.out.println("正在上传:" +inFile.getName());
							// The bizservice is called synchronously once per file and its result
							// map is only printed, so a rejected upload does not stop the loop.
							Map<String, Object> rawResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("eafc",
									"collect", "FileHandleService", "upload", new Object[]{paramMap});
							System.out.println(rawResult);
						}
					}
				}

			}

		}else if ("eafc_start".equals(controlKey)){
			// Starts analysis with the same account book, period and batch number that the upload
			// branch sends, so both buttons refer to one batch.
			Map<String, Object> paramMap = new HashMap();
			paramMap.put("accountBookNo","Charmander_100001");
			paramMap.put("accountBookName","小火龙");
			paramMap.put("period","2019-02");
			paramMap.put("batchNumber","212353453465465450");
			paramMap.put("archivist","testuser");
			paramMap.put("dataSource","eas");
			Map<String, Object> rawResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("eafc",
					"collect", "FileHandleService", "startAnalysis", new Object[]{paramMap});
			System.out.println(rawResult);
		}else if ("eafc_get_method".equals(controlKey)){
			this.getView().showSuccessNotification("获取class类的方法名");
			String value = (String)this.getModel().getValue("eafc_class_url");
			// With a blank class name nothing is written back; otherwise the method names from
			// ClazzUtil are joined with " , ", so ["a","b"] becomes "a , b", and shown in
			// eafc_msg.
			if (StringUtils.isNotBlank(value)){
				List<String> methodListByClazzName = ClazzUtil.getMethodListByClazzName(value);
				String msg = String.join(" , ", methodListByClazzName);
				this.getModel().setValue("eafc_msg",msg);
			}

		}
	}
	/**
	 * Reads the whole file into one buffer sized from its length and returns a single Base64
	 * string of four characters per three bytes, rounded up; e.g. a 300-byte file yields 400
	 * characters, so memory use grows with file size.
	 */
	public String encodeBase64File(File file) throws Exception{
        InputStream inputFile = Files.newInputStream(file.toPath());
        byte[] buffer = new byte[(int)file.length()];
        inputFile.read(buffer);
        inputFile.close();
        String retStr = Base64.encodeBase64String(buffer);
        return retStr;
	}


	// 设置过滤器
	@Override
	public void click(SearchClickEvent searchClickEvent) {
		// The current tab selects the list: eafc_tab_voucher maps to eafc_billlistap,
		// eafc_tab_bill to eafc_billlistap1, and any other tab to eafc_billlistap2.
		String currentTab = ((Tab)this.getControl("eafc_tabap")).getCurrentTab();
		// 获取当前列表
		String key = "eafc_tab_voucher".equals(currentTab) ? "eafc_billlistap" : ("eafc_tab_bill".equals(currentTab) ?  "eafc_billlistap1" : "eafc_billlistap2");
		BillList list = this.getControl(key);
		// Only the createtime and eafc_data_stauts filters go into the client filter; one absent
		// from the search is left out rather than added as null.
		List<QFilter> qFiltersClient = new ArrayList<>();

		// 获取过滤条件值(日期过滤器)
		QFilter qFilterApprove = searchClickEvent.getQFilter("createtime");
		if (qFilterApprove != null) {
			qFiltersClient.add(qFilterApprove);
		}

		// 获取过滤条件值(数据状态)
		QFilter qFilterStatus = searchClickEvent.getQFilter("eafc_data_stauts");
		if (qFilterStatus != null) {
			qFiltersClient.add(qFilterStatus);
		}

		list.setClientQueryFilterParameter(new FilterParameter(qFiltersClient, null));

		// The fast-search filters are set separately as the list's query filter, and updateView
		// then redraws only the chosen list.
		list.setQueryFilterParameter(new FilterParameter(searchClickEvent.getFastQFilters(), null));
		this.getView().updateView(key);
	}


	/**
	 * 方法描述：执行操作结束后（刷新操作）
	 *
	 * @param afterDoOperationEventArgs
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Only the refresh operation is handled, and it clears the selection of eafc_billlistap
		// and reloads it, whichever tab is showing.
		if (StringUtils.equals("refresh", afterDoOperationEventArgs.getOperateKey())) {
			BillList billList = this.getControl(BILLLISTAP);
			if (billList != null) {
				billList.clearSelection();
				billList.refresh();
			}
		}
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		// Uses the same tab-to-list mapping as the search handler, so a tab switch redraws exactly
		// the list a search on that tab would filter.
		String key = "eafc_tab_voucher".equals(tabKey) ? "eafc_billlistap" : ("eafc_tab_bill".equals(tabKey) ? "eafc_billlistap1" : "eafc_billlistap2");
		BillList list = this.getControl(key);
		this.getView().updateView(key);
	}
}
