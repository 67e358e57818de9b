/*
 * Shows records of the fpy_eafc_diffdetail entity in a list, together with three totals (should,
 * executed, received), filtered by data status, period, archive organisations, book types and
 * business type. The list's getData and updateCountData both build their filters through
 * getQFilter. getQFilter first copies the current model values into the fields dataStatus,
 * dataPeriod, arcOrgIds and bookTypeIds, so a query uses what the form holds at that moment.
 * Changing any of the four filter fields, or pressing the refresh or update toolbar items,
 * rebuilds the list and recomputes the totals. The update item first calls
 * ShouldCollectDataHelper.fetchData. The two F7 pickers are narrowed to permitted ids, and the app
 * permission map is cached in the page cache.
 */
package kd.eafc.collect.formplugin.count;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ComboListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.helper.EafcBusinessTypeHelper;
import kd.eafc.collect.helper.ShouldCollectDataHelper;
import kd.eafc.collect.util.ListColumnUtil;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

/**
 * 差异详情插件
 */
public class DiffDetailAnalysisPlugin extends AbstractFormPlugin implements CreateListColumnsListener, BeforeBindDataListener, BeforeF7SelectListener {

    /**
     * Key of the BillList control. It is used to attach the list listeners and to refresh the
     * view; beforeBindData spells the same key out as a literal.
     */
    private static final String LIST_LABEL_NAME = "billlistap";
    /**
     * Multi-select basedata field keys: their values are read as DynamicObjectCollection rows that
     * carry fbasedataid_id and fbasedataid.number.
     */
    private static final String EAFC_ARCORG_KEY = "data_eafc_arcorg";
    private static final String EAFC_BOOK_TYPE = "data_eafc_book_type";
    /**
     * Page-cache key under which getOrgMap stores its permission map as a Base64 string, so the
     * permission lookup runs at most once per page instance.
     */
    private static final String CACHE_PERM_ORGIDS = "CACHE_PERM_ORGIDS";
    /**
     * Starts at 1 and is replaced only by a businessType custom parameter in afterCreateNewData;
     * it feeds the business type filter, fetchData and the export form.
     */
    private Integer businessType = 1;
    /**
     * Snapshot of the filter inputs, rewritten by setData on every getQFilter call; null or empty
     * means that filter is left out.
     */
    private String dataStatus;
    private String dataPeriod;
    private List<Long> arcOrgIds;
    private List<Long> bookTypeIds;

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks on fpy_toolbarap reach itemClick, and F7 opening on both basedata fields
        // reaches beforeF7Select on this same plugin.
        super.registerListener(e);
        // 注册工具栏点击事件监听
        this.addItemClickListeners("fpy_toolbarap");
        // F7前事件
        BasedataEdit fieldEditArgOrg = this.getView().getControl(EAFC_ARCORG_KEY);
        fieldEditArgOrg.addBeforeF7SelectListener(this);
        BasedataEdit fieldEditBookType = this.getView().getControl(EAFC_BOOK_TYPE);
        fieldEditBookType.addBeforeF7SelectListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The list gets its columns from createListColumns and its data provider from
        // beforeBindData, so both listeners must be attached before the list is bound.
        BillList billList = this.getControl(LIST_LABEL_NAME);
        billList.addCreateListColumnsListener(this);
        billList.addBeforeBindDataListener(this);
        // Sets the data_time editor mask to yyyy-MM so that only a month is picked, matching the
        // yyyy-MM period strings used in the filters and in fetchData.
        HashMap<String, Object> itemMap = new HashMap<>();
        itemMap.put("mask", "yyyy-MM");
        HashMap<String, Object> filedMap = new HashMap<>();
        filedMap.put("item", itemMap);
        this.getView().updateControlMetadata("data_time", filedMap);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A caller may preset the page through custom parameters. Organisation and period are
        // applied only when both are present, while businessType is taken on its own.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter != null) {
            // 档案组织
            Long arcOrgId = (Long) formShowParameter.getCustomParam("arcOrgId");
            // 数据期间
            String dataPeriod = (String) formShowParameter.getCustomParam("dataPeriod");
            // The cast assumes the caller passed an Integer; when the parameter is absent, the
            // current default is kept.
            businessType = formShowParameter.getCustomParam("businessType") != null ? (Integer) formShowParameter.getCustomParam("businessType") : businessType;
            if (arcOrgId != null && StringUtil.isNotEmpty(dataPeriod)) {
                // dataPeriod must be a yyyy-MM string for stringToDate to turn it into the month
                // date that setDataPeriod later formats back.
                this.getModel().setValue("data_time", DateUtils.stringToDate(dataPeriod, "yyyy-MM"));
                // Wrapped in a one-element array because the organisation field holds several
                // values.
                this.getModel().setValue(EAFC_ARCORG_KEY, new Long[]{arcOrgId});
            }
        }
        // Runs whether or not anything was preset, so the three totals and their labels are filled
        // on first display.
        updateCountData();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The same listener serves both fields, so the field key decides which filter applies.
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getKey();
        if (EAFC_ARCORG_KEY.equals(key)) {
            // Only archive organisations in the list that ShouldCollectDataHelper builds for the
            // current user and page can be picked.
            List<Long> currentUserAcrOrgList = ShouldCollectDataHelper.getCurrentUserAcrOrgList(getPageCache(), getView());
            evt.getCustomQFilters().add(new QFilter("id", "in", currentUserAcrOrgList));
        }
        if (EAFC_BOOK_TYPE.equals(key)) {
            List<Object> arcOrgIds = getArcOrgIds();
            // Book types depend on the chosen organisations, so the picker is cancelled with a tip
            // until at least one organisation is selected.
            if (arcOrgIds == null || arcOrgIds.isEmpty()) {
                this.getView().showTipNotification("请选择归档组织");
                evt.setCancel(true);
                return;
            }
            // 过滤符合条件的机构/问题
            Set<Long> orgSet = getOrgMap().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            // The permitted organisations and the selected archive organisations together decide
            // which book type ids the picker may show.
            List<Long> bookTypeIds = BookTypeUtil.getPermBookTypeIds(orgSet, arcOrgIds, -1);
            evt.getCustomQFilters().add(new QFilter("id", "in", bookTypeIds));
        }
    }

    /**
     * 获取所选档案组织列表
     *
     * @return 档案组织列表
     */
    private List<Object> getArcOrgIds() {
        // Returns the raw ids as Object and an empty list when nothing is chosen. setArcOrgIds, in
        // contrast, yields Longs and null.
        DynamicObjectCollection arcorgs = (DynamicObjectCollection) getModel().getValue(EAFC_ARCORG_KEY);
        if (arcorgs == null || arcorgs.isEmpty()) {
            return Collections.emptyList();
        }
        return arcorgs.stream().map(v -> v.get("fbasedataid_id")).collect(Collectors.toList());
    }

    // 获取app机构权限
    private Map<String, List<Long>> getOrgMap() {
        // Keys of the returned map come from PageUtils; callers here use only its values.
        IPageCache pageCache = this.getView().getPageCache();
        String permCacheMapStr = pageCache.get(CACHE_PERM_ORGIDS);
        Map<String, List<Long>> collectPermMap = null;
        // On a cache miss the permission map is computed and stored. Later calls deserialize it,
        // so it reflects permissions as they were at the first call on this page.
        if (StringUtil.isBlank(permCacheMapStr)) {
            //应用权限
            collectPermMap = PageUtils.getPermOrgIdByFormIds("eafc_collect",
                    EafcCollectConstant.getEntityMap().values().toArray(new String[0]),
                    "47150e89000000ac");
            pageCache.put(CACHE_PERM_ORGIDS, SerializationUtils.serializeToBase64(collectPermMap));
        } else {
            // Unchecked cast that depends on this key being written only by the put above.
            collectPermMap = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(permCacheMapStr);
        }
        return collectPermMap;
    }

    /**
     * 工具栏点击事件
     *
     * @param evt evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        //工具栏项标识，参考插件属性配置中扩展项的标识编码
        switch (key) {
            // The list is refreshed even when updateData returns early after showing a tip.
            case "baritem_update":
                updateData();
                refreshData();
                break;
            case "baritem_export":
                showExportForm();
                break;
            case "baritem_refresh":
                refreshData();
                break;
            default:
        }
    }

    /**
     * 刷新列表数据
     */
    private void refreshData() {
        // The list view and the totals are rebuilt one after the other, and each calls getQFilter,
        // so both read the same model values.
        BillList billList = this.getControl(LIST_LABEL_NAME);
        this.getView().updateView(billList.getKey());
        updateCountData();
    }

    private void updateCountData() {
        List<QFilter> filters = getQFilter();
        // Each status column becomes 1 when it equals '1' and 0 otherwise, and these flags are
        // summed per period. For example, three rows in one period with should statuses '1', '1'
        // and '0' give should_count 2.
        DataSet dataSet = QueryServiceHelper.queryDataSet("DiffDetailAnalysisPlugin.countData", "fpy_eafc_diffdetail",
                "eafc_period,eafc_should_status,eafc_execute_status,eafc_receive_status",
                filters.toArray(new QFilter[0]), null).select(
                "eafc_period," +
                        "case when eafc_should_status='1' then 1 else 0 end eafc_should_status," +
                        "case when eafc_execute_status='1' then 1 else 0 end eafc_execute_status," +
                        "case when eafc_receive_status='1' then 1 else 0 end eafc_receive_status").groupBy(new String[]{"eafc_period"}).sum("eafc_should_status", "should_count").sum("eafc_execute_status", "execute_count").sum("eafc_receive_status", "receive_count").finish();
        try {
            // 初始化，避免出现null的情况
            Integer shouldCount = 0;
            Integer executeCount = 0;
            Integer receiveCount = 0;
            // 累加所有分组结果
            Iterator<Row> iterator = dataSet.iterator();
            // Adds up every period group, so with no period filter the totals cover all periods.
            while (iterator.hasNext()) {
                Row row = iterator.next();
                shouldCount += row.getInteger("should_count");
                executeCount += row.getInteger("execute_count");
                receiveCount += row.getInteger("receive_count");
            }
            this.getModel().setValue("should_count", shouldCount);
            this.getModel().setValue("execute_count", executeCount);
            this.getModel().setValue("receive_count", receiveCount);
            // Executed is checked against should, and received is checked against executed. A
            // total is shown grey when the pair is equal and red otherwise.
            String executeCountForeColor = shouldCount.equals(executeCount) ? "#666666" : "red";
            String receiveCountForeColor = receiveCount.equals(executeCount) ? "#666666" : "red";
            HashMap<String, Object> fieldMap = new HashMap<>();
            fieldMap.put("fc", executeCountForeColor);
            this.getView().updateControlMetadata("execute_count", fieldMap);
            HashMap<String, Object> fieldMap2 = new HashMap<>();
            fieldMap2.put("fc", receiveCountForeColor);
            this.getView().updateControlMetadata("receive_count", fieldMap2);
            // With should 10, executed 8 reads as missing and executed 12 as surplus; with
            // executed 8, received 5 reads as missing.
            String executeCountTextForeColor = shouldCount.equals(executeCount) ? "执行总数（数据正常）" :
                    (shouldCount.compareTo(executeCount) > 0) ? "执行总数（数据缺失）" : "执行总数（数据多余）";
            String receiveCountTextForeColor = receiveCount.equals(executeCount) ? "接收总数（数据正常）" :
                    (executeCount.compareTo(receiveCount) > 0) ? "接收总数（数据缺失）" : "接收总数（数据多余）";
            Label label = this.getView().getControl("execute_count_text");
            label.setText(executeCountTextForeColor);
            Label label2 = this.getView().getControl("receive_count_text");
            label2.setText(receiveCountTextForeColor);
        } finally {
            // Closed in finally so the DataSet is released even when reading rows or updating
            // controls throws.
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    // 更新page数据
    private void updateData() {
        // Period, organisations and API configuration are checked in that order; the first one
        // missing shows a tip and stops before any fetch.
        Date dataTime = (Date) this.getModel().getValue("data_time");
        if (dataTime == null) {
            this.getView().showTipNotification("请先选择属期。");
            return;
        }
        DynamicObjectCollection arcorgs = (DynamicObjectCollection) this.getModel().getValue(EAFC_ARCORG_KEY);
        if (arcorgs == null || arcorgs.isEmpty()) {
            this.getView().showTipNotification("请先选择归档组织。");
            return;
        }
        if (!ShouldCollectDataHelper.checkAPIConfig()) {
            this.getView().showTipNotification("没有设置api的相关配置，请先到【电子档案云-系统设置-系统参数配置】中添加。");
            return;
        }
        // The period goes to fetchData as a yyyy-MM string, the same form the list filter uses.
        String period = DateUtils.format(dataTime, "yyyy-MM");
        // 档案组织
        Set<String> arcOrgNumbers = arcorgs.stream().map(v -> v.getString("fbasedataid.number")).collect(Collectors.toSet());
        // 机构/问题
        DynamicObjectCollection bookTypes = (DynamicObjectCollection) this.getModel().getValue(EAFC_BOOK_TYPE);
        // Book types are optional; when none are chosen, an empty set is passed.
        Set<String> bookTypeNumbers = new HashSet<>(1);
        if (bookTypes != null && !bookTypes.isEmpty()) {
            bookTypeNumbers = bookTypes.stream().map(v -> v.getString("fbasedataid.number")).collect(Collectors.toSet());
        }
        // 应用权限内的组织
        Set<Long> orgSet = getOrgMap().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // The chosen organisations are passed both as ids and as numbers, together with the
        // permitted organisation set and the current business type.
        ShouldCollectDataHelper.fetchData(period, getArcOrgIds(), arcOrgNumbers, bookTypeNumbers, orgSet, businessType);
        // Shown only after fetchData returns; an exception from it skips this message.
        this.getView().showSuccessNotification("更新成功。");
    }

    /**
     * 弹出导出窗口
     */
    private void showExportForm() {
        // 配置弹出界面
        ListShowParameter listShowParameter = new ListShowParameter();
        // Opens the standard list form for fpy_eafc_diffdetail as a modal dialog and hands it the
        // current filters as custom parameters.
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setBillFormId("fpy_eafc_diffdetail");
        listShowParameter.setFormId("bos_list");
        String dataStatus = (String) this.getModel().getValue("data_status");
        Date dataTime = (Date) this.getModel().getValue("data_time");
        listShowParameter.setCustomParam("dataStatus", dataStatus);
        listShowParameter.setCustomParam("businessType", businessType);
        // The period parameter is left out when no month is chosen.
        if (dataTime != null) {
            listShowParameter.setCustomParam("dataTime", DateUtils.format(dataTime, "yyyy-MM"));
        }
        // 档案组织
        DynamicObjectCollection arcorgs = (DynamicObjectCollection) this.getModel().getValue(EAFC_ARCORG_KEY);
        if (arcorgs != null && !arcorgs.isEmpty()) {
            // Ids are joined with underscores; for example, ids 101 and 202 become "101_202". When
            // nothing is selected, the parameter is not set.
            String arcOrgIds = arcorgs.stream().map(v -> v.getString("fbasedataid_id")).collect(Collectors.joining("_"));
            listShowParameter.setCustomParam("arcOrgIds", arcOrgIds);
        }
        // 机构/问题
        DynamicObjectCollection bookTypes = (DynamicObjectCollection) this.getModel().getValue(EAFC_BOOK_TYPE);
        if (bookTypes != null && !bookTypes.isEmpty()) {
            String bookTypeIds = bookTypes.stream().map(v -> v.getString("fbasedataid_id")).collect(Collectors.joining("_"));
            listShowParameter.setCustomParam("bookTypeIds", bookTypeIds);
        }
        this.getView().showForm(listShowParameter);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is inspected.
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        if (changeData.getNewValue() == changeData.getOldValue()) {
            return;
        }
        // Any of the four filter fields triggers a full refresh of the list and totals; changes to
        // other properties are ignored here.
        switch (propertyName) {
            case "data_status":
            case "data_time":
            case EAFC_ARCORG_KEY:
            case EAFC_BOOK_TYPE: {
                refreshData();
                break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }

    /**
     * 创建列数据
     *
     * @param args args
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        // Columns are built in code on the list passed in; the number argument places each column.
        List<IListColumn> columns = args.getListColumns();
        ListColumn col0 = ListColumnUtil.createListColumn("eafc_file_id", "ID", 0);
        ListColumn col1 = ListColumnUtil.createListColumn("eafc_period", "会计期间", 1);
        ListColumn col2 = ListColumnUtil.createListColumn("eafc_file_code", "文件编号", 2);
        ListColumn col3 = ListColumnUtil.createListColumn("eafc_file_sign", "文件题名", 3);
        ListColumn col4 = ListColumnUtil.createListColumn("eafc_arcorg", "归档组织", 4);
        ListColumn col5 = ListColumnUtil.createListColumn("eafc_book_type", "机构/问题", 5);
        ListColumn col5Business = ListColumnUtil.createListColumn("eafc_business", "三级门类", 5);
        ComboListColumn col6 = ListColumnUtil.createComboListColumn("eafc_should_status", "应归", 1, 6);
        ComboListColumn col7 = ListColumnUtil.createComboListColumn("eafc_execute_status", "执行", 1, 7);
        ComboListColumn col8 = ListColumnUtil.createComboListColumn("eafc_receive_status", "接收", 1, 8);
        ComboListColumn col9 = ListColumnUtil.createComboListColumn("eafc_describe", "描述", 1, 9);
        columns.add(col0);
        columns.add(col1);
        columns.add(col2);
        columns.add(col3);
        columns.add(col4);
        columns.add(col5);
        columns.add(col5Business);
        columns.add(col6);
        columns.add(col7);
        columns.add(col8);
        columns.add(col9);
    }

    /**
     * 设置列表数据源
     *
     * @param beforeBindDataEvent beforeBindDataEvent
     */
    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
        BillList billList = this.getControl("billlistap");
        // The list reads rows through BillListDataProvider instead of its default provider.
        billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
                BillListDataProvider billListDataProvider = new BillListDataProvider();
                // 设置导出的格式化信息
                billListDataProvider.getQueryResult().setNumberFormatProvider(new NumberFormatProvider(new ArrayList<>(), null));
                args.setListDataProvider(billListDataProvider);
            }
        });
    }


    /**
     * An inner class rather than a static one, so getData can call the plugin's getQFilter and
     * read the live form model.
     */
    public class BillListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Filters are rebuilt for every page request, so paging follows the current filter
            // values.
            List<QFilter> filters = getQFilter();
            // 用 start / limit 的方式分页获取对应的页面数据
            DynamicObject[] fpyEafcDiffdetails = BusinessDataServiceHelper.load("fpy_eafc_diffdetail",
                    "id,eafc_file_id,eafc_period,eafc_file_code,eafc_file_sign,eafc_business,eafc_arcorg,eafc_book_type,eafc_business," +
                            "eafc_should_status,eafc_execute_status,eafc_receive_status",
                    filters.toArray(new QFilter[0]), null, start / limit, limit);
            // When the page has rows, they form the result, and the total is counted in a second
            // query over the same filters.
            if (fpyEafcDiffdetails != null && fpyEafcDiffdetails.length != 0) {
                DynamicObjectCollection data = new DynamicObjectCollection();
                for (DynamicObject fpyEafcDiffdetail : fpyEafcDiffdetails) {
                    data.add(fpyEafcDiffdetail);
                }
                this.getQueryResult().setCollection(data);
                // 重新查询全部数据，以获取 totalRowCount
                DataSet dataSet = QueryServiceHelper.queryDataSet("BillListDataProvider.getData", "fpy_eafc_diffdetail",
                        "id", filters.toArray(new QFilter[0]), null);
                try {
                    // Gives the list the total number of matching ids so that it can draw its
                    // pager.
                    int count = dataSet.select("id").count("id", true);
                    this.getQueryResult().setDataCount(count);
                } finally {
                    if (dataSet != null) {
                        // Closed in finally so the count query is released even if counting
                        // throws.
                        dataSet.close();
                    }
                }
                return data;
            } else {
                // No rows on this page: a query whose filter no stored row meets (id = 0) gives an
                // empty collection with the list's fields, and the total is set to 0.
                DynamicObjectCollection nullData = QueryServiceHelper.query("fpy_eafc_diffdetail",
                        "id,eafc_file_id,eafc_period,eafc_file_code,eafc_file_sign," +
                                "eafc_arcorg.id,eafc_arcorg.name," +
                                "eafc_book_type.id,eafc_book_type.name," +
                                "eafc_business.id,eafc_business.name," +
                                "eafc_should_status,eafc_execute_status,eafc_receive_status",
                        new QFilter[]{new QFilter("id", "=", 0)});
                this.getQueryResult().setCollection(nullData);
                this.getQueryResult().setDataCount(0);

                return nullData;
            }
        }
    }

    /**
     * 获取页面查询数据方法
     *
     * @return filter
     */
    private List<QFilter> getQFilter() {
        // 设置数据
        setData();
        // 过滤数据
        List<QFilter> filters = new ArrayList<>(3);
        // Status "2" keeps rows where any of the three statuses is "0". Any other value adds no
        // status filter.
        if (StringUtil.isNotEmpty(dataStatus) && "2".equals(dataStatus)) {
            QFilter qFilter = new QFilter("eafc_should_status", "=", "0");
            qFilter.or(new QFilter("eafc_execute_status", "=", "0"));
            qFilter.or(new QFilter("eafc_receive_status", "=", "0"));
            filters.add(qFilter);
        }
        // Exact match on the yyyy-MM period string made by setDataPeriod.
        if (StringUtil.isNotEmpty(dataPeriod)) {
            QFilter qFilter = new QFilter("eafc_period", "=", dataPeriod);
            filters.add(qFilter);
        }
        // Null and empty both skip the filter; the setters produce null when nothing is selected.
        if (arcOrgIds != null && !arcOrgIds.isEmpty()) {
            QFilter qFilter = new QFilter("eafc_arcorg.id", "in", arcOrgIds);
            filters.add(qFilter);
        }
        if (bookTypeIds != null && !bookTypeIds.isEmpty()) {
            QFilter qFilter = new QFilter("eafc_book_type.id", "in", bookTypeIds);
            filters.add(qFilter);
        }
        // 业务类型
        Long businessTypeId = EafcBusinessTypeHelper.getBusinessTypeId(businessType);
        filters.add(new QFilter("eafc_business.id","=", businessTypeId));
        return filters;
    }

    /**
     * 设置查询数据
     */
    private void setData() {
        // Refreshes the whole snapshot from the model before the filters are assembled; the four
        // setters are independent of one another.
        setDataStatus();
        setDataPeriod();
        setArcOrgIds();
        setBookTypeIds();
    }

    /**
     * 设置数据状态：2 异常
     */
    public void setDataStatus() {
        // Stores the raw combo value; only "2" changes the filters in getQFilter.
        dataStatus = (String) this.getModel().getValue("data_status");
    }

    /**
     * 设置数据期间
     */
    public void setDataPeriod() {
        // Clearing the month sets dataPeriod to null, which removes the period filter.
        Date time = (Date) this.getModel().getValue("data_time");
        if (time == null) {
            dataPeriod = null;
            return;
        }
        dataPeriod = DateUtils.format(time, "yyyy-MM");
    }

    /**
     * 设置档案组织
     */
    public void setArcOrgIds() {
        // Organisation ids are read as Longs for the in filter; an empty selection gives null
        // rather than an empty list.
        DynamicObjectCollection arcorgs = (DynamicObjectCollection) this.getModel().getValue(EAFC_ARCORG_KEY);
        if (arcorgs == null || arcorgs.isEmpty()) {
            arcOrgIds = null;
        } else {
            arcOrgIds = arcorgs.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList());
        }
    }

    /**
     * 设置机构/问题
     */
    private void setBookTypeIds() {
        // Same pattern for book types: null when none are chosen, otherwise a list of Long ids.
        DynamicObjectCollection bookTypes = (DynamicObjectCollection) this.getModel().getValue(EAFC_BOOK_TYPE);
        if (bookTypes == null || bookTypes.isEmpty()) {
            bookTypeIds = null;
        } else {
            bookTypeIds = bookTypes.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList());
        }
    }
}
