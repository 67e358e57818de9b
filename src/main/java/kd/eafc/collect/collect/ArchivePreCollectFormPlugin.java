/*
 * Drives a pre-collection form that gathers archive entry rows and turns them into a saved
 * collection task of entity eafc_archive_info. Lifecycle events set the defaults: collect type
 * "2", the classification and a batch number. Property-change events re-check the management
 * standard for the archive org, book type and classification, and validate voucher numbers, case
 * numbers and book numbers row by row. The collect button copies the header and the entry rows
 * into a new task and saves it. Before saving, "PZ" classifications outside mode "3" also get
 * their voucher ranges checked and verified by the sync service, and the saved key is passed to a
 * modal eafc_archive_collect form. Events share state through the page cache: the batch suffix,
 * the serialized category scheme, the row and field being picked, and the quit flag read when the
 * page closes.
 */
package kd.eafc.collect.collect;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.archive.MsgDto;
import kd.eafc.collect.service.ArchiveCollectSyncService;
import kd.eafc.collect.service.impl.ArchiveCollectSyncServiceImpl;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.CategorySchemeRow;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.query.QueryFilterReplaceField;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 档案采集
 *
 */
public class ArchivePreCollectFormPlugin extends AbstractCommonFormPlugin {

	/**
	 * Written to only in getNewBatchNo, where it records the latest batch number found for today.
	 */
	private static final Log logger = LogFactory.getLog(ArchivePreCollectFormPlugin.class);

	private List<String> changeVolEntryPropertyList = Arrays.asList("eafc_org", "eafc_book_type", "eafc_account_year", "eafc_account_month");
	private List<String> changeVolHeadPropertyList = Arrays.asList("eafc_account_year", "eafc_account_month");
	/**
	 * Reset to an empty JSON object in beforeBindData each time data is bound.
	 */
	private static final String CACHE_KEY_VOLUMENO_GENERATE = "CACHE_KEY_VOLUMENO_GENERATE";
	private static final String ARCHIVE_COLLECT_ENTITY = "eafc_archive_info";
	/**
	 * Holds the four-digit sequence suffix after getNewBatchNo computes one, so later calls on the
	 * same page reuse it instead of querying again.
	 */
	private static final String BATCH_NUM_CACHE = "batch_no_cache";
	private static final String COLLECT_BUTTON = "eafc_collect";
	private static final String COLLECT_FORM_ID = "eafc_archive_collect";
	/**
	 * These two keys serve both as entry-grid field names, read with a row index, and as click
	 * targets that open the voucher picker list.
	 */
	private static final String VOUCHER_NUM_START = "eafc_voucher_start";
	private static final String VOUCHER_NUM_END = "eafc_voucher_end";
	private static final String IMPORT_BUTTON = "eafc_import_data";
	private static final String EXIST_VOLUME_SET = "EXIST_VOLUME_SET";
	/**
	 * Page-cache key for the Base64-serialized CategoryScheme; updateCategorySchemeCache writes it
	 * and getCategorySchemeCache reads it.
	 */
	private static final String CATEGORY_SCHEME_CACHE_KEY = "CategoryScheme_CACHE_KEY";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(COLLECT_BUTTON, VOUCHER_NUM_START, VOUCHER_NUM_END, IMPORT_BUTTON);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
		if(customParam != null && customParam.isEmpty()){
		}
		// The custom parameter has to be a Long for this cast; get(0) requires the "PZ" lookup to
		// return at least one id.
		Long businessType = (Long)this.getView().getFormShowParameter().getCustomParam("businessType");
		if(businessType == null){
			businessType = VolumeUtil.getBusinessIdByNumber("PZ").get(0);
		}
		Long businessId = VolumeUtil.getBusinessIdByNumber("PZ").get(0);
		// Mode "2" keeps the plain voucher-number caption; mode "1" is the one where afterAddRow
		// generates case numbers.
		getModel().setValue("eafc_collect_type_radio","2");
		getModel().setValue("eafc_classification", businessType);
		setBatchNo();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs after binding, so the collect-type radio's enabled state matches the standard of
		// the loaded org, book type and classification.
		lockByManager();
	}

	/**
	 * Builds rows of the pre-collect entity's eafc_entryentity item type, each with case number i
	 * and volume number "i/i". All of them are inserted at row 0 in a single batchInsertEntryRow
	 * call rather than one row at a time.
	 */
	private void addBatchEntry() {
		EntryGrid entryentity = getControl("eafc_entryentity");
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("eafc_archive_pre_collect");
		EntryProp entryProp =(EntryProp) mainEntityType.getProperty("eafc_entryentity");

		DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
		DynamicObjectType dynamicObjectType = entryProp.getDynamicCollectionItemPropertyType();
		for(int i =0; i < 300000;i++){
			DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
			dynamicObject.set("eafc_case_no",i);
			dynamicObject.set("eafc_volume_no",i+"/"+i);
			dynamicObjects.add(dynamicObject);
		}
		getModel().batchInsertEntryRow(entryProp, 0, dynamicObjects);


	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String collectType = (String) getModel().getValue("eafc_collect_type_radio");
		RowDataEntity[] dataEntities = e.getRowDataEntities();
		e.getInsertRow();
		for (int i = 0; i < dataEntities.length; i++) {
			RowDataEntity row = dataEntities[i];
			int insertRowIndex = row.getRowIndex();
			Date date = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// Calendar.MONTH is zero-based, so October yields 9 and is stored as "10". Months
			// below ten have no leading zero; click() pads them later.
			String monthStr = calendar.get(Calendar.MONTH)+1+"";
			getModel().setValue("eafc_account_month",monthStr,insertRowIndex);
			if(StringUtils.equals(collectType, "1")) {
				//要案卷归档
				setVolumeNo(insertRowIndex);
			}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		int[] rowIndex = e.getRowIndexs();
		String caseNo = (String)getModel().getValue("eafc_case_no");
		DynamicObject org = (DynamicObject) getModel().getValue("eafc_org");
		DynamicObject businessType = (DynamicObject) getModel().getValue("eafc_classification");
		DynamicObject bookType = (DynamicObject) getModel().getValue("eafc_book_type");
		// If any of org, classification or book type is missing, nothing is released and the
		// delete goes ahead.
		if(org != null && businessType != null && bookType != null) {
			EntryProp entryProp = e.getEntryProp();
			CategoryManagerHelper helper = new CategoryManagerHelper(org.getLong("id"), bookType.getLong("id"));
			CategoryScheme categoryScheme = helper.defaultScheme();
			ManagementStandard manager = categoryScheme.getManagementStandard(businessType.getLong("id"));
			if (manager == null) {
				return;
			}
			for (int index : rowIndex) {
				// Reads eafc_case_no at each deleted index; the header-level caseNo read above
				// takes no part in this.
				manager.removeCacheVolumeNum((String)getModel().getValue("eafc_case_no", index));
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is examined, so a batch change is judged by its
		// first row.
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		String collectType = (String) getModel().getValue("eafc_collect_type_radio");
		// This is a reference comparison: processing stops only when both sides are the same
		// object, or both are null.
		if (changeData.getNewValue() == changeData.getOldValue()) {
			return;
		}
		// A new classification changes the batch prefix, the aggregation level and the scheme row,
		// so all three are refreshed. The batch suffix cached earlier on the page is kept.
		if ("eafc_classification".equals(propertyName)) {
			setBatchNo();
			lockByManager();
			updateCategorySchemeCache();
		} else if ("eafc_book_type".equals(propertyName) || "eafc_org".equals(propertyName)) {
			lockByManager();
			updateCategorySchemeCache();
		} else if ("eafc_voucher_start".equals(propertyName) || "eafc_voucher_end".equals(propertyName) ) {
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			this.validateVoucherNo(rowIndex, propertyName);
		}else if ("eafc_collect_type_radio".equals(propertyName)) {
			TextEdit control = (TextEdit)getControl("eafc_voucher_start");
			String radio = (String)getModel().getValue("eafc_collect_type_radio");
			if(StringUtils.equals(radio,"2")){
				control.setCaption(new LocaleString("凭证号"));
			}else {
				control.setCaption(new LocaleString("凭证号（起始）"));
			}
		} else if ("eafc_case_no".equals(propertyName)) {
			if ("1".equals(collectType)) {
				boolean isBreak = this.checkVolumeRepeat(e);
				if(isBreak) {
					return;
				}
			}
		} else if ("eafc_book_no".equals(propertyName)) {
			if("1".equals(collectType)) {
				boolean isBreak = this.checkBookNumRepeat(e);
				if(isBreak) {
					return;
				}
			}
		}
		if(StringUtils.isNotBlank(propertyName)
				&& changeVolEntryPropertyList.contains(propertyName)){
			if("1".equals(collectType)){
			}
		}
		if(StringUtils.isNotBlank(propertyName)
				&& changeVolHeadPropertyList.contains(propertyName)){
		}
	}

	/**
	 * Returns a fresh empty list on each call, so no custom keys are added.
	 */
	protected List<String> getListenerCustomKeys() {
		return new ArrayList<>();
	}

	/**
	 * 校验是否存在相同册号
	 */
	private boolean checkBookNumRepeat(PropertyChangedArgs e){
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		// The comparison with 0 unboxes the value, so the field must hold a non-null Integer.
		Integer curBookNo = (Integer) getModel().getValue("eafc_book_no", rowIndex);
		if(curBookNo == 0){
			return true;
		}
		Date accountYear = (Date) getModel().getValue("eafc_account_year", rowIndex);
		String accountMonth = (String) getModel().getValue("eafc_account_month", rowIndex);
		DynamicObjectCollection entryCol = getModel().getEntryEntity("eafc_entryentity");
		if(entryCol == null || entryCol.isEmpty()){
			return true;
		}
		DynamicObject businessType = (DynamicObject) getModel().getValue("eafc_classification");
		DynamicObject bookType = (DynamicObject) getModel().getValue("eafc_book_type");
		Date[] startAndEnd = VolumeUtil.getDateYearStartAndEnd(accountYear);
		Date startDate = startAndEnd[0];
		Date endDate = startAndEnd[1];
		CategoryScheme categorySchemeCache = getCategorySchemeCache();
		CategorySchemeRow categorySchemeRow = categorySchemeCache.getCategorySchemeRowByBusId(businessType.getLong("id"));
		// The scheme row turns the year and month into a cycle filter, and the book number is
		// added to it. Entry rows are then matched against that filter in memory, not in the
		// database.
		QFilter strFilter = categorySchemeRow.getCycleStrFilter(accountYear, accountMonth);
		strFilter.and("eafc_book_no", "=", curBookNo);
		// Pairs eafc_month with eafc_account_month and eafc_year with eafc_account_year, so filter
		// fields line up with the entry-row field names.
		List<QueryFilterReplaceField> queryFilterReplaceFields = Arrays.asList(new QueryFilterReplaceField("eafc_month", "eafc_account_month"), new QueryFilterReplaceField("eafc_year", "eafc_account_year"));
		Map<String, QFilter[]> detachFilterMap = QueryUtil.detachFilters(strFilter.toArray(), queryFilterReplaceFields);
		// seq is 1-based and rowIndex is 0-based, so row index 2 excludes seq 3: the edited row is
		// not compared with itself.
		List<DynamicObject> repeatEntrys = entryCol.stream().filter(item -> item.getInt("seq") != rowIndex + 1)
				.filter(entry -> QueryUtil.filterDyObj(detachFilterMap, entry)).collect(Collectors.toList());
		if(repeatEntrys.size() > 0){
			this.getView().showTipNotification("不允许存在相同时期的册号");
			getModel().setValue("eafc_book_no", 0, rowIndex);
		}
		return false;
	}
	/**
	 * 校验案卷号重复性
	 */
	private boolean checkVolumeRepeat(PropertyChangedArgs e) {
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		String volumeNo = (String) getModel().getValue("eafc_case_no", rowIndex);
		if (StringUtils.isNotBlank(volumeNo)) {
			DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
			DynamicObject businessType = (DynamicObject) getModel().getValue("eafc_classification");
			DynamicObject bookType = (DynamicObject) getModel().getValue("eafc_book_type");
			CategoryManagerHelper helper = new CategoryManagerHelper(arcOrg.getLong("id"), bookType.getLong("id"));
			CategoryScheme categoryScheme = helper.defaultScheme();
			ManagementStandard manager = categoryScheme.getManagementStandard(businessType.getLong("id"));
			// The tip reports getVolumeDigit so the user knows the required number of digits.
			if(!manager.isInRange(volumeNo)){
				this.getView().showTipNotification(String.format("案卷号录入不符合要求,请重新输入%s位案卷号!", manager.getVolumeDigit()));
				getModel().setValue("eafc_case_no", "", rowIndex);
				return true;
			}
			this.getPageCache().get(EXIST_VOLUME_SET);
			Set<String> existVolumeSet = manager.getExistVolumeSet();
			DynamicObjectCollection entryCol = getModel().getEntryEntity("eafc_entryentity");
			// Compares by collection position, skipping the edited row's own index.
			for(int i = 0; i < entryCol.size(); i++){
				String caseNo = entryCol.get(i).getString("eafc_case_no");
				if(i != rowIndex && volumeNo.equals(caseNo)) {
					this.getView().showTipNotification("列表中存在重复案卷号,请重新输入!");
					getModel().setValue("eafc_case_no", "", rowIndex);
					return true;
				}
			}
			// Matches tasks with the same archive org and book type, a business type equal to the
			// classification's eafc_category, and this case number in an entry row. Tasks whose
			// status is "3" are left out.
			QFilter commonArcFilter = new QFilter("eafc_arcorg","=",arcOrg.getPkValue())
					.and("eafc_book_type","=",bookType.getPkValue())
					.and("eafc_business_type.id","=",((DynamicObject) businessType.get("eafc_category")).get("id"))
					.and("eafc_archive_info_ent.eafc_case_no","=",volumeNo)
					.and("eafc_task_status","!=","3");
			DynamicObjectCollection queryAchives = 	QueryServiceHelper.query(ARCHIVE_COLLECT_ENTITY,"billno,eafc_batch_no,eafc_archive_info_ent.eafc_case_no,eafc_task_status", commonArcFilter.toArray());
			if(queryAchives != null && queryAchives.size()>0){
				// The query returns one flattened row per entry, so rows are filtered again on the
				// entry case number. The first hit supplies the batch number shown in the tip.
				java.util.Optional<DynamicObject> queryVolumeOpt =  queryAchives.stream()
						.filter(item-> volumeNo.equals(item.getString("eafc_archive_info_ent.eafc_case_no"))).findFirst();
				if(queryVolumeOpt.isPresent()){
					this.getView().showTipNotification(String.format("相同案卷号存在批次号为:%s 但未提交的采集任务",queryVolumeOpt.get().getString("eafc_batch_no")));
					getModel().setValue("eafc_case_no", "", rowIndex);
					return true;
				}
			}
			// existVolumeSet comes from the management standard; a case number found there is
			// rejected even when no open task uses it.
			if(existVolumeSet.contains(volumeNo)){
				this.getView().showTipNotification("存在已归档的案卷号,请重新输入!");
				getModel().setValue("eafc_case_no", "", rowIndex);
				return true;
			}
		}
		return false;
	}

	/**
	 * Aggregation level 1 enables the collect-type radio and level 2 disables it; any other level
	 * leaves it unchanged. A missing classification returns silently, while a missing archive org
	 * or book type shows a tip.
	 */
	private void lockByManager() {
		DynamicObject classification = (DynamicObject) getModel().getValue("eafc_classification");
		if (classification == null) {
			return;
		}
		DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
		DynamicObject bookType = (DynamicObject) getModel().getValue("eafc_book_type");
		if(arcOrg != null && bookType != null){
			CategoryManagerHelper helper = new CategoryManagerHelper(arcOrg.getLong("id"), bookType.getLong("id"));
			CategoryScheme categoryScheme =  helper.defaultScheme();
			ManagementStandard manaStan = categoryScheme.getManagementStandard(classification.getLong("id"));
			if (manaStan == null) {
				return;
			}
			if (manaStan.getAggregLevel() == 1) {
				getView().setEnable(true, "eafc_collect_type_radio");
			} else if (manaStan.getAggregLevel() == 2) {
				getView().setEnable(false, "eafc_collect_type_radio");
			}
		}else {
			this.getView().showTipNotification("没有找到归档组织和机构问题");
		}


	}

	/**
	 * 为指定行补充册号，并更新各期间的册总数
	 */
	private void updateBookNum(int rowIndex) {
		DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
		DynamicObject businessType = (DynamicObject) getModel().getValue("eafc_classification");
		DynamicObject bookType = (DynamicObject) getModel().getValue("eafc_book_type");
		DynamicObjectCollection entryCol = getModel().getEntryEntity("eafc_entryentity");
		if(entryCol.size() == 0){
			return;
		}
		CategorySchemeRow schemeRow = getCategorySchemeCache().getCategorySchemeRowByBusId(businessType.getLong("id"));
		// Rows share a group when their cycle filters render to the same string, so months inside
		// one cycle land together.
		Map<String, List<DynamicObject>> periodEntryMap = entryCol.stream().collect(Collectors.groupingBy(item -> {
			Date year = item.getDate("eafc_account_year");
			String month = item.getString("eafc_account_month");
			QFilter cycleStrFilter = schemeRow.getCycleStrFilter(year, month);
			return cycleStrFilter.toString();
		}));
		Set<String> cycleSet = periodEntryMap.keySet();
		for(String cycle : cycleSet) {
			List<DynamicObject> periodEntrys = periodEntryMap.get(cycle);
			Set<String> periodBookNoSet = periodEntrys.stream()
					.filter(item -> item.getInt("eafc_book_no") != 0)
					.map(item -> item.getInt("eafc_book_no") + "")
					.collect(Collectors.toSet());
			DynamicObject periodEntryFirst = periodEntrys.get(0);
			Date accountYear = (Date) periodEntryFirst.get("eafc_account_year");
			String accountMonth = (String) periodEntryFirst.get("eafc_account_month");
			QFilter cycleStrFilter = schemeRow.getCycleStrFilter(accountYear, accountMonth);
			QFilter qFilter = new QFilter("eafc_arcorg", "=", arcOrg.getPkValue())
					.and("eafc_eafc_book_type", "=", bookType.getPkValue())
					.and("eafc_eafc_business", "=", businessType.getPkValue()).and(cycleStrFilter);
			Set<String> existNums = new HashSet<>();
			Map<Object, DynamicObject> volumeDyObjMap = BusinessDataServiceHelper.loadFromCache("eafc_volume", "eafc_eafc_volume,eafc_volume_stauts,eafc_book", qFilter.toArray());
			if(volumeDyObjMap != null && volumeDyObjMap.size() > 0){
				Set<String> bookSet = volumeDyObjMap.values().stream().map(item -> item.getString("eafc_book")).collect(Collectors.toSet());
				existNums.addAll(bookSet);
			}
			if(periodBookNoSet.size() > 0){
				existNums.addAll(periodBookNoSet);
			}
			// start is initialised to 1 but takes no part in the numbering.
			int bookCount = 0,start = 1;
			if(volumeDyObjMap != null){
				bookCount = volumeDyObjMap.size();
			}
			bookCount += periodEntrys.size();
			for(int i =0; i<periodEntrys.size(); i++){
				DynamicObject periodEntry = periodEntrys.get(i);
				int seq = periodEntry.getInt("seq");
				// Converts the 1-based seq into the 0-based model row index used by getValue and
				// setValue.
				int index = seq - 1;
				Integer eafcBookNo = (Integer) getModel().getValue("eafc_book_no", index);
				if(rowIndex == index && eafcBookNo == 0) {
					String bookNum = CategoryManagerHelper.complementNumNoCover(existNums, 4);
					getModel().setValue("eafc_book_no", bookNum, index);
				}
				getModel().setValue("eafc_book_total", bookCount, index);
			}
		}

	}

	/**
	 * Expects eafc_arcorg and eafc_book_type to be set already. The page id passed to getVolumeNum
	 * is the same one clearPageVolumeNos later gives to removePageCacheVolume when the page
	 * closes.
	 */
	private void setVolumeNo(int insertRowIndex){
		DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
		DynamicObject businessType = (DynamicObject) getModel().getValue("eafc_classification");
		DynamicObject bookType = (DynamicObject) getModel().getValue("eafc_book_type");
		CategoryManagerHelper helper = new CategoryManagerHelper(arcOrg.getLong("id"), bookType.getLong("id"));
		CategoryScheme categoryScheme =  helper.defaultScheme();
		ManagementStandard manager = categoryScheme.getManagementStandard(businessType.getLong("id"));
		if(manager == null){
			this.getView().showTipNotification("当前无管理标准模版,无法生成案卷号");
			return;
		}
		String volumeNo = manager.getVolumeNum(null, this.getView().getPageId());
		getModel().setValue("eafc_case_no", volumeNo, insertRowIndex);

	}

	/**
	 * Builds a key from the three primary keys, the year and the raw month; book type and business
	 * keys are joined without a separator. For pks 1, 2 and 3, year yyyy and month "5" it gives
	 * "1-23--yyyy-5".
	 */
	private String getCacheKeyVolumeNo(DynamicObject org,DynamicObject bookType,DynamicObject businessObj, Date accountYear, String accountMonth){
		return org.getPkValue() + "-" + bookType.getPkValue() + businessObj.getPkValue() + "--"+
				DateUtils.format(accountYear,"yyyy") + "-"+accountMonth;
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		String  key = control.getKey();
		// Classification is dereferenced before the key is checked, so every registered click,
		// import included, needs a classification set.
		String collectType = (String)getModel().getValue("eafc_collect_type_radio");
		DynamicObject classification = (DynamicObject)getModel().getValue("eafc_classification");
		String classificationStr = classification.getString("number");
		String invoiceInOut = (String)getModel().getValue("eafc_source_in_out");
        if(COLLECT_BUTTON.equals(key)){
            // Header fields are copied first; entry items are added only in the "PZ" branch below,
            // so other classifications save a task with no entry items.
            DynamicObject collectInfo = BusinessDataServiceHelper.newDynamicObject(ARCHIVE_COLLECT_ENTITY);
            //赋值collectinfo
            collectInfo.set("eafc_batch_no", getModel().getValue("eafc_batch_no"));
            collectInfo.set("eafc_org",getModel().getValue("eafc_org"));
            collectInfo.set("eafc_arcorg", getModel().getValue("eafc_arcorg"));
            collectInfo.set("eafc_book_type", getModel().getValue("eafc_book_type"));
            collectInfo.set("eafc_business_type", getModel().getValue("eafc_classification"));
            collectInfo.set("eafc_collect_dimension", collectType);
            collectInfo.set("eafc_task_status", '0');
            collectInfo.set("creator", RequestContext.get().getUserId());
            collectInfo.set("createtime", new Date());
            collectInfo.set("modifytime", new Date());
            collectInfo.set("eafc_store_form",getModel().getValue("eafc_store_form"));
            collectInfo.set("eafc_source_in_out",invoiceInOut);
			// Recognition is turned on only for "FP" with invoice recognition enabled, or for "HD"
			// with bank recognition enabled; every other case stores false.
			boolean enableRecog = false;
			boolean enableInvoiceRecog = enableInvoiceRecognition();
			boolean enableBankRecog = enableBankRecognition();
			if("FP".equals(classificationStr) && enableInvoiceRecog){
				enableRecog = true;
			}else if("HD".equals(classificationStr) && enableBankRecog){
				enableRecog = true;
			}

			collectInfo.set("eafc_enable_recog",enableRecog);
			DynamicObjectCollection archiveItems = collectInfo.getDynamicObjectCollection("eafc_archive_info_ent");

            // Voucher-range validation and verification apply only to "PZ" outside mode "3".
            if("PZ".equals(classificationStr)
                    && !"3".equals(collectType)){
                ArchiveCollectSyncService syncService = new ArchiveCollectSyncServiceImpl();
                Date accountYear = (Date)getModel().getValue("eafc_account_year");
                if(accountYear == null){
                    this.getView().showTipNotification("请填入凭证册范围");
                    return ;
                }
                DynamicObjectCollection archiveItemDatas = this.getView().getModel().getEntryEntity("eafc_entryentity");
                if(archiveItemDatas == null || archiveItemDatas.isEmpty()){
                    this.getView().showTipNotification("请填入凭证册范围");
                    return ;
                }

				// yearMonthList feeds the period string. The two string lists catch repeated
				// ranges, and voucherNoRangeMap collects numeric ranges for the overlap check
				// after the loop.
				List<Integer> yearMonthList = new ArrayList<>(archiveItemDatas.size());
				List<String> voucherAlbumStartStrList = new ArrayList<>(8);
                List<String> voucherNoStartStrList = new ArrayList<>(8);

				// 用于验证凭证号区间的map, key: 凭证号前缀 + 日期 + 凭证字, value: 区间list
				Map<String, List<Map<String, Long>>> voucherNoRangeMap = new HashMap<>(8);

                for(int i = 0;i< archiveItemDatas.size();i++){
                    DynamicObject archiveItemData = archiveItemDatas.get(i);
                    // The item is added before the checks on this row. Every early return below
                    // still leaves collectInfo unsaved, because it is saved only after the loop.
                    DynamicObject archiveItem = archiveItems.addNew();
                    Date yearDate = archiveItemData.getDate("eafc_account_year");
                    String monthStr = archiveItemData.getString("eafc_account_month");
                    String voucherWord = archiveItemData.getString("eafc_voucher_word");
                    String volumeNo = archiveItemData.getString("eafc_case_no");
                    Integer bookNo = archiveItemData.getInt("eafc_book_no");
                    archiveItem.set("eafc_account_year", yearDate);
                    archiveItem.set("eafc_account_month", monthStr);
                    archiveItem.set("eafc_voucher_word", voucherWord);
                    archiveItem.set("eafc_case_no", volumeNo);
                    archiveItem.set("eafc_book_no",bookNo);

					// map key
					String rangeKey = DateUtils.format(yearDate, "yyyy").concat(monthStr).concat(voucherWord);

					String voucherStart = archiveItemData.getString("eafc_voucher_start");
					String voucherEnd = archiveItemData.getString("eafc_voucher_end");

					List<Map<String, Long>> rangeList = voucherNoRangeMap.get(rangeKey);
					if(CollectionUtils.isEmpty(rangeList)){
						rangeList = new ArrayList<>();
					}

					// The start value is validated on every row and the end value only in mode
					// "1"; a false result aborts the whole collect.
					boolean validateStartResult = this.validateVoucherNo(i, "eafc_voucher_start");
					boolean validateEndResult = true;
					if("1".equals(collectType)){
						// 如果为编案卷
						validateEndResult = this.validateVoucherNo(i, "eafc_voucher_end");
					}
					if(!validateStartResult || !validateEndResult){
						return;
					}
					archiveItem.set("eafc_voucher_no_start", voucherStart);
					archiveItem.set("eafc_voucher_no_end", voucherEnd);
                    // 编案卷模式：校验案卷号并收集凭证号区间
                    if("1".equals(collectType)){
                        Integer bookTotal = archiveItemData.getInt("eafc_book_total");
                        if(StringUtils.isBlank(volumeNo)){
                            this.getView().showTipNotification("案卷号不能为空");
                            return;
                        }
                        archiveItem.set("eafc_book_total", bookTotal);

						// Only mode "1" records numeric ranges, so the overlap check below only
						// ever sees mode-"1" rows.
						Map<String, Long> voucherRangeMap = new HashMap<>(2);
						Long voucherStartLong = null;
						Long voucherEndLong = null;
						// The returned index marks where the trailing digits begin. For a value
						// where it is 2, such as "JZ0012", the prefix is "JZ" and the parsed
						// number is 12.
						int voucherStartIndex = StringUtil.getVoucherNoStartIndex(voucherStart);
						int voucherEndIndex = StringUtil.getVoucherNoStartIndex(voucherEnd);

						if(voucherStartIndex == -1){
							this.getView().showTipNotification("凭证号起始不符合规则，请以数字结尾作为序号");
							return;
						}
						if(voucherEndIndex == -1){
							this.getView().showTipNotification("凭证号结束不符合规则，请以数字结尾作为序号");
							return;
						}

						String voucherNoPrefix = null;
						if(voucherStartIndex > 0){
							voucherNoPrefix = voucherStart.substring(0, voucherStartIndex);
						}
						// Prepending the start value's prefix keeps ranges with different prefixes
						// in separate lists, so they are never compared with each other. The list
						// is looked up again under the new key.
						if(voucherNoPrefix != null && StringUtils.isNotEmpty(voucherNoPrefix)){
							rangeKey = voucherNoPrefix.concat(rangeKey);
							rangeList = voucherNoRangeMap.containsKey(rangeKey) ? voucherNoRangeMap.get(rangeKey) : new ArrayList<>();
						}
						// Long.parseLong throws for digit runs longer than a long can hold, and
						// that exception is not caught here.
						voucherStartLong = Long.parseLong(voucherStart.substring(voucherStartIndex));
						voucherEndLong = Long.parseLong(voucherEnd.substring(voucherEndIndex));

						voucherRangeMap.put("start", voucherStartLong);
						voucherRangeMap.put("end", voucherEndLong);
						rangeList.add(voucherRangeMap);
						voucherNoRangeMap.put(rangeKey, rangeList);
                    }

                    // 凭证起始号+结束号不能重复
                    String yearStr = DateUtils.format(yearDate, "yyyy");
					// Pads the month to two digits so that yearStr plus monthStr is always six
					// characters, for example "3" becomes "03".
					if(monthStr.length() < 2){
						monthStr = "0".concat(monthStr);
					}
                    // Uniqueness key: four-digit year, two-digit month, voucher word and start
                    // value. For example 2024, "3", "A", "12" gives "202403A12". Mode "2" rejects
                    // a repeated start alone. Mode "1" (checked below) rejects only a repeated
                    // start+end pair.
                    String voucherNoStr = yearStr.concat(monthStr).concat(voucherWord).concat(voucherStart);
					String voucherAlbumStr = voucherNoStr.concat(voucherEnd);
                    if("2".equals(collectType) && voucherNoStartStrList.contains(voucherNoStr)){
                        this.getView().showTipNotification("凭证范围不能重复");
                        return;
                    }
					if("1".equals(collectType) && voucherAlbumStartStrList.contains(voucherAlbumStr)){
						this.getView().showTipNotification("凭证范围不能重复");
						return;
					}
                    // Both lists grow on every row in either mode; each mode checks only its own
                    // list.
                    voucherNoStartStrList.add(voucherNoStr);
					voucherAlbumStartStrList.add(voucherAlbumStr);
					// 加入日期集合
					Integer yearMonth = Integer.parseInt(yearStr.concat(monthStr));
					yearMonthList.add(yearMonth);
					archiveItem.set("eafc_voucher_no_start", voucherStart);
					archiveItem.set("eafc_voucher_no_end",voucherEnd);
                }

				// 验证凭证区间是否有交集
				if(!voucherNoRangeMap.isEmpty()){
					for(Map.Entry<String, List<Map<String, Long>>> entry : voucherNoRangeMap.entrySet()){
						if(entry == null){
							continue;
						}
						List<Map<String, Long>> rangeList = entry.getValue();
						boolean validateSuccess = this.validateVoucherNoRange(rangeList);
						if(!validateSuccess){
							this.getView().showTipNotification("凭证范围不能重复");
							return;
						}
					}
				}
				// 获取日期期间范围
				String datePeriod = "";
				// With one row the period reads "yyyy年03月". With more rows they are sorted and the
				// earliest and latest are joined with "至", even when both fall in the same month.
				if(yearMonthList.size() == 1){
					Integer current = yearMonthList.get(0);
					String currentStr = String.valueOf(current);
					datePeriod = currentStr.substring(0, 4)
							.concat("年")
							.concat(currentStr.substring(4, 6))
							.concat("月");
				}else if(yearMonthList.size() > 1){
					Collections.sort(yearMonthList);
					Integer min = yearMonthList.get(0);
					String minStr = String.valueOf(min);
					Integer max = yearMonthList.get(yearMonthList.size() - 1);
					String maxStr = String.valueOf(max);

					datePeriod = minStr.substring(0, 4)
							.concat("年")
							.concat(minStr.substring(4, 6))
							.concat("月至")
							.concat(maxStr.substring(0, 4).concat("年").concat(maxStr.substring(4, 6).concat("月")));
				}
                // 校验凭证
                MsgDto msgDto = syncService.verifyVoucher(collectInfo);
                boolean flag = msgDto.isFlag();
                if(!flag){
                    this.getView().showTipNotification(msgDto.getMsg());
                    return;
                }
                if("1".equals(collectType)){
                    syncService.createVolumeInfo(collectInfo);
                }
                // 设置日期字段
                collectInfo.set("eafc_data_period_str", datePeriod);
            }
			// 设置任务名称
			String taskName = EafcCollectConstant.getNameMap().get(classificationStr)+"_0件_"+ DateUtils.format(new Date(),"yyyyMMddHHmmss");
            collectInfo.set("eafc_task_name",taskName);
            // The saved object's primary key is what the modal collect form receives. Its close
            // callback uses action id COLLECT_FORM_ID, which closedCallBack does not handle.
            Object[] savedCollectInfo = SaveServiceHelper.save(new DynamicObject[]{collectInfo});
            DynamicObject savedCollectInfoObj = (DynamicObject)savedCollectInfo[0];
            Object  collectInfoPk = savedCollectInfoObj.getPkValue();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(COLLECT_FORM_ID);
            showParameter.setCloseCallBack(new CloseCallBack(this, COLLECT_FORM_ID));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("collectInfoPk", collectInfoPk);
            showParameter.setCustomParam("close","1");
            showParameter.setCustomParam("collectListPageId", this.getView().getFormShowParameter().getCustomParam("collectListPageId"));
            this.getView().showForm(showParameter);
        }else if(VOUCHER_NUM_START.equals(control.getKey()) || VOUCHER_NUM_END.equals(control.getKey())){
			// Opens the voucher list for the selected row; the chosen number is written back in
			// setVoucherNum.
			this.jumpToVoucherNumEditForm(control.getKey());
        } else if(IMPORT_BUTTON.equals(control.getKey())){
			// Opens the platform import form for eafc_voucher, passing the import template name
			// and the import plugin class by name.
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bos_importstart");
			showParameter.setCustomParam("BillFormId","eafc_voucher");
			showParameter.setCustomParam("ListName","凭证引入模板");
			showParameter.setCustomParam("ImportPlugin","kd.eafc.collect.formplugin.pre.excel.VoucherImportPlugin");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
		}

    }

	/**
	 * 采集系统配置项：HANDLE_RECOG_INVOICE
	 */
	public boolean enableInvoiceRecognition(){
		String status = ConfigHelper.getValue("fpy_status_inv");
		if(StringUtils.isNotEmpty(status)){
			return Boolean.valueOf(status);
		}
		return ConfigHelper.getSysConfig("eafc_handle_recog_invoice",((DynamicObject) this.getModel().getValue("eafc_org")).getLong("id"));
	}
	/**
	 * 采集系统配置项：HANDLE_RECOG_BANK
	 */
	public boolean enableBankRecognition(){
		String status = ConfigHelper.getValue("fpy_status_bank");
		if(StringUtils.isNotEmpty(status)){
			return Boolean.valueOf(status);
		}
		return ConfigHelper.getSysConfig("eafc_handle_recog_bank",((DynamicObject) this.getModel().getValue("eafc_org")).getLong("id"));
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.getPageCache().put(CACHE_KEY_VOLUMENO_GENERATE, new JSONObject().toJSONString());
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String isQuit = "1";
		isQuit = this.getPageCache().get("isQuit");
		if(StringUtils.equals(isQuit,"1")){
			e.setCancel(false);
			this.clearPageVolumeNos();
		} else {
			ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("close_confirm_back", this);
			this.getView().showConfirm("退出后本地采集任务将不会保存，是否继续退出？", MessageBoxOptions.YesNo, callBackListener);
			e.setCancel(true);
		}
	}
	/**
	 * Reads eafc_org, not eafc_arcorg, to find the management standard. Nothing is released when
	 * any of the three header fields is missing or no standard exists.
	 */
	private void clearPageVolumeNos() {
		DynamicObject org = (DynamicObject) getModel().getValue("eafc_org");
		DynamicObject businessType = (DynamicObject) getModel().getValue("eafc_classification");
		DynamicObject bookType = (DynamicObject) getModel().getValue("eafc_book_type");
		if(org != null && businessType != null && bookType != null) {
			CategoryManagerHelper helper = new CategoryManagerHelper(org.getLong("id"), bookType.getLong("id"));
			CategoryScheme categoryScheme = helper.defaultScheme();
			ManagementStandard manager = categoryScheme.getManagementStandard(businessType.getLong("id"));
			if (manager == null) {
				return;
			}
			manager.removePageCacheVolume(this.getView().getPageId());
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String result = evt.getResultValue();
		if ("Yes".equals(result)) {
			this.getPageCache().put("isQuit", "1");
			this.clearPageVolumeNos();
			this.getView().close();
		}
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		String actionId = closedCallBackEvent.getActionId();
		if("eafc_vouchernum_interval".equals(actionId)) {
			this.setVoucherNum(closedCallBackEvent);
		}
	}

	/**
	 * Without a classification number the batch field is left unchanged. If getNewBatchNo returns
	 * null, that null is written to the field.
	 */
	private void setBatchNo() {
		DynamicObject businessTypeObj = (DynamicObject)this.getModel().getValue("eafc_classification");
		String businessTypeObjNum = businessTypeObj == null ? "" :  businessTypeObj.getString("number");
		if(StringUtils.isEmpty(businessTypeObjNum)){
			this.getView().showTipNotification("找不到当前分类的三级分类编码，无法生成批次号。");
			return ;
		}
		String newBatchNo = this.getNewBatchNo(businessTypeObjNum);
		this.getModel().setValue("eafc_batch_no", newBatchNo);

	}

	/**
	 * Returns false, after showing a tip, when a non-empty start or end value makes
	 * getVoucherNoStartIndex return -1; otherwise it returns true. Empty values pass.
	 */
	private boolean validateVoucherNo(int rowIndex, String propertyName) {
		BigDecimal voucherStartNum = null;
		BigDecimal voucherEndNum = null;
		try {
			String voucherStartValue = (String)this.getModel().getValue(VOUCHER_NUM_START, rowIndex);
			String voucherEndValue = (String)this.getModel().getValue(VOUCHER_NUM_END, rowIndex);
			// -2 marks an empty value, so it can be told apart from -1, which means the value has
			// no trailing number.
			int voucherStartIndex = -2;
			int voucherEndIndex = -2;
			if(StringUtils.isNotEmpty(voucherStartValue)){
				voucherStartIndex = StringUtil.getVoucherNoStartIndex(voucherStartValue);
				if(voucherStartIndex == -1){
					this.getView().showTipNotification("凭证号只能以数字结尾");
					return false;
				}
			}
			if(StringUtils.isNotEmpty(voucherEndValue)){
				voucherEndIndex = StringUtil.getVoucherNoStartIndex(voucherEndValue);
				if(voucherEndIndex == -1){
					this.getView().showTipNotification("凭证号只能以数字结尾");
					return false;
				}
			}
			String startStr = null;
			String endStr = null;
			if(voucherStartIndex != -2){
				startStr = voucherStartValue.substring(voucherStartIndex);
			}
			if(voucherEndIndex != -2){
				endStr = voucherEndValue.substring(voucherEndIndex);
			}
			if(!StringUtils.isEmpty(startStr)){
				voucherStartNum = new BigDecimal(startStr);
			}
			if(!StringUtils.isEmpty(endStr)){
				voucherEndNum = new BigDecimal(endStr);
			}
		} catch (NumberFormatException e) {

		}
		if(voucherStartNum != null && voucherEndNum != null && voucherStartNum.compareTo(voucherEndNum) > 0){
		}
		return true;

	}

	/**
	 * 验证凭证集合时候重复
	 */
	private boolean validateVoucherNoRange(List<Map<String, Long>> dataRangeList){

		if(dataRangeList == null || dataRangeList.isEmpty()){
			return true;
		}
		for(int i = 0; i < dataRangeList.size(); i++){
			Map<String, Long> outerRangeMap = dataRangeList.get(i);
			if(outerRangeMap == null){
				continue;
			}
			long outerStart = outerRangeMap.get("start");
			long outerEnd = outerRangeMap.get("end");
			for(int j = i + 1; j < dataRangeList.size(); j++){
				Map<String, Long> innerRangeMap = dataRangeList.get(j);
				if(innerRangeMap == null){
					continue;
				}
				long innerStart = innerRangeMap.get("start");
				long innerEnd = innerRangeMap.get("end");
				if((innerStart >= outerStart && innerStart <= outerEnd)
						|| (innerEnd <= outerEnd && innerEnd >= outerStart)
						|| (innerStart <= outerStart && innerEnd >= outerEnd)){
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * 生成新的批次号
	 *
	 * @param businessTypeNum ：最末级分类编码
	 * @return 分类编码+年月日+批次序号
	 */
	private String getNewBatchNo(String businessTypeNum) {
		if(StringUtils.isEmpty(businessTypeNum)){
			this.getView().showTipNotification("找不到三级分类编码");
			return null;
		}
		String todayStr = DateUtils.format(new Date(), "yyyyMMdd");
		String newBatchNum = this.getPageCache().get(BATCH_NUM_CACHE);
		if(StringUtils.isNotEmpty(newBatchNum)){
			return	businessTypeNum.concat(todayStr).concat(newBatchNum);
		}
		Date todayStart = DateUtils.getDayStart(new Date());

		QFilter todayFilter = new QFilter("createtime", ">=", todayStart);
		// Fetches only the most recently created task since the start of today, by createtime
		// descending with a limit of 1.
		DynamicObjectCollection todayArchiveInfo = QueryServiceHelper.query(ARCHIVE_COLLECT_ENTITY, "eafc_batch_no",
				todayFilter.toArray(), "createtime desc", 1);
		String newBatchNo = "";
		// The time-of-day value stays as the suffix when today's latest batch number is empty or
		// four characters or shorter.
		newBatchNum = DateUtils.format(new Date(), "HHmmssSSS");
		if (todayArchiveInfo == null || todayArchiveInfo.isEmpty()) {
			// 当天没有采集记录
			newBatchNum = "0001";

		} else {
			DynamicObject todayFirst = todayArchiveInfo.get(0);
			String oldBatchNo = todayFirst.getString("eafc_batch_no");
			logger.info("文档与采集，旧的批次号:" + oldBatchNo);
			if (!StringUtils.isEmpty(oldBatchNo) && oldBatchNo.length() > 4) {
				// The last four characters must be digits; for a previous number ending in "0007"
				// the next suffix is "0008". An empty padded result means the value outgrew four
				// digits, and the method returns null.
				String oldBatchNumberStr = oldBatchNo.substring(oldBatchNo.length() - 4); // 最后四位
				if (!StringUtils.isEmpty(oldBatchNumberStr)) {
					long oldBatchNumber = Long.parseLong(oldBatchNumberStr);
					newBatchNum = UUID.getFixedNumber(oldBatchNumber + 1, 4);
					if(StringUtils.isEmpty(newBatchNum)){
						this.getView().showTipNotification("批次号生成失败，批次号超过四位数："+ (oldBatchNumber + 1));
						return null;
					}
					this.getPageCache().put(BATCH_NUM_CACHE, newBatchNum);
				}
			}
		}
		newBatchNo = businessTypeNum.concat(todayStr).concat(newBatchNum);
		return newBatchNo;
	}

	/**
	 * 打开凭证列表选择凭证号
	 *
	 * @param fieldName
	 *            凭证号字段
	 */
	private void jumpToVoucherNumEditForm(String fieldName) {
		// Exactly one grid row must be selected. Its row index and the target field key go into
		// the page cache, which setVoucherNum reads when the picker closes. The cache is written
		// before the account-year check, so an early return leaves those values behind.
		EntryGrid entryGrid = this.getControl("eafc_entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows == null || selectRows.length != 1) {
			this.getView().showTipNotification("选中错误");
			return;

		}
		int selectRow = selectRows[0];
		// 缓存回填的字段和行号
		Map<String, String> params = new HashMap<>(3);
		params.put("eafc_entryentity_key", fieldName);
		params.put("eafc_entryentity_row", String.valueOf(selectRow));
		getPageCache().put(params);
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bos_list");
		showParameter.setBillFormId("eafc_voucher_list");
		showParameter.setShowTitle(false);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("600");
		styleCss.setWidth("600");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		DynamicObject dynamicObject = getModel().getEntryRowEntity("eafc_entryentity", selectRow);
		if(dynamicObject.get("eafc_account_year") == null){
			this.getView().showTipNotification("请输入会计年度");
			return;
		}
		List<QFilter> filters = initVoucherFilterList(dynamicObject);
		showParameter.setListFilterParameter(new ListFilterParameter(filters, "eafc_vouchernum"));
		showParameter.setCloseCallBack(new CloseCallBack(this, "eafc_vouchernum_interval"));
		this.getView().showForm(showParameter);

	}

	/**
	 * Filters on voucher type when the row has a voucher word, on two data statuses, and on the
	 * row's accounting month. Month "3" adds 2 months to the first date of the year, and the start
	 * and end of that month bound eafc_period.
	 */
	private List<QFilter> initVoucherFilterList(DynamicObject dynamicObject) {

		List<QFilter> filters = new ArrayList<>(4);
		if (StringUtil.isNotEmpty(dynamicObject.getString("eafc_voucher_word"))) {
			filters.add(new QFilter("eafc_voucher_type", "=", dynamicObject.getString("eafc_voucher_word")));
		}

		filters.add(new QFilter("eafc_data_stauts", "in",
				new String[] { EafcBaseBillConstant.DataStauts.VAR_11.getValue(), EafcBaseBillConstant.DataStauts.VAR_1.getValue() }));

		// 获取会计月份的开始时间和结束时间
		Calendar c = Calendar.getInstance();
		c.setTime(DateUtils.getFirstDateOfYear(dynamicObject.getDate("eafc_account_year")));
		// The month must be a numeric string, or parseInt throws.
		c.add(Calendar.MONTH, Integer.parseInt(dynamicObject.getString("eafc_account_month")) - 1);
		Date date = c.getTime();
		Date[] startAndEndDateByMonth = EafcUtil.getStartAndEndDateByMonth(date);
		filters.add(new QFilter("eafc_period", ">=", startAndEndDateByMonth[0]));
		filters.add(new QFilter("eafc_period", "<=", startAndEndDateByMonth[1]));
		return filters;
	}

	/**
	 * Uses only the first returned row. The chosen voucher's eafc_vouchernum goes into the field
	 * and row cached by jumpToVoucherNumEditForm; a null return leaves the grid untouched.
	 */
	private void setVoucherNum(ClosedCallBackEvent closedCallBackEvent) {

		ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
		if (null != returnData) {
			ListSelectedRow selectedRow = returnData.get(0);
			DynamicObject voucher = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(),
					"eafc_voucher", "eafc_vouchernum");
			Optional.ofNullable(voucher).ifPresent(item -> {
                String filedKey = getPageCache().get("eafc_entryentity_key");
                String selectRow = getPageCache().get("eafc_entryentity_row");
                getModel().setValue(filedKey, item.get("eafc_vouchernum"), Integer.parseInt(selectRow));
			});
		}
	}

	/**
	 * 获取缓存的分类标准
	 */
	private CategoryScheme getCategorySchemeCache(){
		String categorySchemeRowJson = this.getView().getPageCache().get(CATEGORY_SCHEME_CACHE_KEY);
		if(StringUtils.isNotBlank(categorySchemeRowJson)){
			CategoryScheme categoryScheme = CategoryManagerHelper.deserializeToBase64Scheme(categorySchemeRowJson);
			return categoryScheme;
		}
		CategoryScheme categoryScheme = updateCategorySchemeCache();
		if(categoryScheme != null){
			return categoryScheme;
		}
		return null;
	}
	/**
	 * The scheme is built only from org and book type; classification just has to be non-null.
	 * When a field is missing, any previously cached scheme stays in the page cache.
	 */
	private CategoryScheme updateCategorySchemeCache(){
		DynamicObject org = (DynamicObject) this.getModel().getValue("eafc_org");
		DynamicObject businessType = (DynamicObject) this.getModel().getValue("eafc_classification");
		DynamicObject bookType = (DynamicObject) this.getModel().getValue("eafc_book_type");
		if(org != null && businessType != null && bookType != null) {
			CategoryManagerHelper managerHelper = new CategoryManagerHelper(org.getLong("id"), bookType.getLong("id"));
			CategoryScheme categoryScheme = managerHelper.defaultScheme();
			String base64Scheme = CategoryManagerHelper.serializeToBase64Scheme(categoryScheme);
			this.getView().getPageCache().put(CATEGORY_SCHEME_CACHE_KEY, base64Scheme);
			return categoryScheme;
		}
		return null;
	}
}
