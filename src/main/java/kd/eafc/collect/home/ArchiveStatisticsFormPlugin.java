/*
 * Builds an archive statistics chart: it counts base bills and invoices per business type,
 * filtered by archive organisation, book type and a creation-date range, and draws the counts as
 * two overlapping bar series. A three-item date listbox writes the start and end date fields and
 * reloads. Each field change also reloads through initData, which runs getCurrentQfilter, queries
 * and groups the counts, and hands three index-aligned lists to drawCustomChart. The F7 pickers
 * for organisation and book type are limited to permitted ids, and the permitted-organisation map
 * is kept in the page cache.
 */
package kd.eafc.collect.home;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ChartType;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

/**
 * @Description 归档情况统计表单插件
 */
public class ArchiveStatisticsFormPlugin extends AbstractCommonFormPlugin implements ListboxClickListener, BeforeF7SelectListener {
    /**
     * The three preset ids must equal the item ids created in addListBoxItem, because listboxClick
     * compares the clicked item id against them.
     */
    private static final String TODAY = "1";

    private static final String YESTERDAY = "2";

    private static final String LAST_30_DAYS = "3";

    /**
     * Page-cache key under which getOrgMap stores the Base64-serialised permission map, so it is
     * computed once per page and then reused.
     */
    private static final String CACHE_PERM_ORGIDS = "CACHE_PERM_ORGIDS";

    /**
     * 不参与统计的业务编码
     */
    private static final List<String> OTHER_LIST = Arrays.asList("BGQC", "JDYJS", "XHQC", "YJQC");

    /**
     * Hooks the date listbox to listboxClick, and both F7 fields to beforeF7Select, which tells
     * them apart by property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Listbox box = getView().getControl("eafc_listboxap");
        box.addListboxClickListener(this);
        ((BasedataEdit) getControl("eafc_arcorg")).addBeforeF7SelectListener(this);
        ((BasedataEdit) getControl("eafc_book_type")).addBeforeF7SelectListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }


    /**
     * Fills the listbox, then applies the same range as the "last 30 days" preset so the preset
     * marked active and the date fields agree when the form first opens.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 日期控件
        addListBoxItem();
        Date currentStartDay = getStartDate();
        Date currentEndDay = getEndDate(null);
        // 最近30天
        setDate(DateUtils.addDays(currentStartDay, -30), currentEndDay);
        // 加载数据
        initData();
    }


    /**
     * Ids other than the three presets leave the dates unchanged, but the data is still reloaded.
     */
    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        String key = listboxEvent.getItemId();
        Date currentStartDay = getStartDate();
        Date currentEndDay = getEndDate(null);
        // "Today" runs from 00:00:00.000 to 23:59:59.999 of the current day.
        if (TODAY.equals(key)) {
            setDate(currentStartDay, currentEndDay);
        } else if (YESTERDAY.equals(key)) {
            // Both bounds are shifted back one day, so the range covers the whole of yesterday.
            setDate(DateUtils.addDays(currentStartDay, -1), DateUtils.addDays(currentEndDay, -1));

        } else if (LAST_30_DAYS.equals(key)) {
            // The start is midnight 30 days before today and the end is the end of today, so 31
            // calendar days, today included, fall in the range.
            setDate(DateUtils.addDays(currentStartDay, -30), currentEndDay);
        }
        // 加载数据
        initData();
    }


    /**
     * Returns midnight of the current day in the default time zone.
     */
    private Date getStartDate() {
        Calendar day = Calendar.getInstance();
        day.setTime(new Date());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    /**
     * Keeps the date part of the given date, or of now when it is null, and moves the time to the
     * last millisecond of that day.
     */
    private Date getEndDate(Date date) {
        Calendar day = Calendar.getInstance();
        if (null == date) {
            day.setTime(new Date());
        } else {
            day.setTime(date);
        }
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        day.set(Calendar.SECOND, 59);
        day.set(Calendar.MILLISECOND, 999);
        return day.getTime();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * Any field change triggers a full reload, including changes to the organisation, book type
     * and date fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        initData();
    }

    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    /**
     * Runs four queries over the same base filters. Two count archived and not-yet-archived bills
     * grouped by business number. Two count the matching invoices, which are stored under the key
     * "FP". The results are then merged in the order of EafcCollectConstant.getNameMap().
     */
    private void initData() {
        List<QFilter> filters = getCurrentQfilter();
        //归档维度
        QFilter archivedFilter = new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        List<QFilter> archivedFilters = new ArrayList<>(3);
        archivedFilters.addAll(filters);
        archivedFilters.add(archivedFilter);

        // The business type's number is aliased to business_type so that getArchiveStatusMap can
        // read the group key and archive_num under fixed names.
        DataSet archivedDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_base_bill",
                "eafc_business.number as business_type", archivedFilters.toArray(new QFilter[]{}), null)
                .groupBy(new String[]{"business_type"}).count("archive_num").finish();
        Map<String, Integer> archivedData = getArchiveStatusMap(archivedDataSet);
        archivedDataSet.close();
        // 增加调阅发票
        DataSet archivedInvoiceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_invoice",
                "id", archivedFilters.toArray(new QFilter[]{}), null);
        int invoiceCount = archivedInvoiceDataSet.count("id", true);
        archivedInvoiceDataSet.close();
        // This overwrites any grouped bill count that also has the business number "FP".
        archivedData.put("FP", invoiceCount);
        // 按三种未归档状态统计
        String[] archiveStatus = new String[]{EafcBaseBillConstant.DataStauts.VAR_2.getValue(), EafcBaseBillConstant.DataStauts.VAR_3.getValue(), EafcBaseBillConstant.DataStauts.VAR_1.getValue()};
        QFilter preArchiveFilter = new QFilter("eafc_data_stauts", "in", archiveStatus);
        List<QFilter> preArchiveFilters = new ArrayList<>(3);
        preArchiveFilters.addAll(filters);
        preArchiveFilters.add(preArchiveFilter);

        DataSet preArchiveDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_base_bill",
                "eafc_business.number as business_type", preArchiveFilters.toArray(new QFilter[]{}), null)
                .groupBy(new String[]{"business_type"}).count("archive_num").finish();
        Map<String, Integer> preArchiveMap = getArchiveStatusMap(preArchiveDataSet);
        preArchiveDataSet.close();
        // 增加调阅发票的未归档条数
        DataSet preArchivedInvoiceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_invoice",
                "id", preArchiveFilters.toArray(new QFilter[]{}), null);
        int invoicePreCount = preArchivedInvoiceDataSet.count("id", true);
        preArchivedInvoiceDataSet.close();
        preArchiveMap.put("FP", invoicePreCount);

        // names, archivedNums and collectedNums are appended together inside one branch, so they
        // always have the same length and order; the chart matches categories to bar values only
        // by position.
        Map<String, String> businessNumMap = EafcCollectConstant.getNameMap();
        List<Number> archivedNums = new ArrayList<>(businessNumMap.size());
        List<Number> collectedNums = new ArrayList<>(businessNumMap.size());
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, String> entry : businessNumMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Entries whose key or display name is empty are skipped entirely, so they get no
            // category and no values.
            if (!(StringUtils.isEmpty(key) || StringUtils.isEmpty(value))) {
                // 跳过不参与统计的业务编码
                if (OTHER_LIST.contains(key)) {
                    continue;
                }
                names.add(value);
                Integer archivedNum = archivedData.get(key);
                // A business type with no matching rows is missing from the map, so 0 is used
                // instead of null, which would fail on unboxing in the addition below.
                if (archivedNum == null) {
                    archivedNum = 0;
                }
                archivedNums.add(archivedNum);
                Integer preArchiveNum = preArchiveMap.get(key);
                if (preArchiveNum == null) {
                    preArchiveNum = 0;
                }
                // The collected count is the archived count plus the not-archived count; for
                // example, 12 archived and 5 pending give a collected bar of 17.
                Integer collectNum = archivedNum + preArchiveNum;
                collectedNums.add(collectNum);
            }
        }
        drawCustomChart(names, archivedNums, collectedNums);
    }

    /**
     * 设置时间
     */
    private void setDate(Date startDate, Date endDate) {
        // Writes the start field first, then the end field.
        getModel().setValue("eafc_startdate", startDate);
        getModel().setValue("eafc_enddate", endDate);
    }

    /**
     * Rebuilds the chart from scratch on every reload. clearData removes the previous series, so
     * repeated reloads do not pile up bars. If the control cannot be found, a tip is shown and
     * nothing is drawn.
     */
    private void drawCustomChart(List<String> names, List<Number> archivedNums, List<Number> collectedNums) {
        BarChart barChart = (BarChart) getControl("eafc_barchartap");

        if (ObjectUtils.isEmpty(barChart)) {
            getView().showTipNotification("找不到图表的标识");
            return;
        }
        barChart.clearData();

        barChart.setShowLegend(true);
        barChart.setShowTooltip(true);
        barChart.setLegendVertical(false);
        barChart.addTooltip("confine", Boolean.TRUE);

        // createCategoryAxis looks up the same chart control itself, and the names set here become
        // the x-axis categories in list order.
        Axis categoryAxis = createCategoryAxis("", true);
        categoryAxis.setCategorys(names.toArray(new String[]{}));
        createValueAxis(barChart, "件", false);


        // 绘制已归档情况
        BarSeries archivedBarSeries = barChart.createBarSeries("已归档");
        // Both series use the same fixed width and a -100% bar gap, so each category shows one
        // column with the two bars drawn in the same place.
        archivedBarSeries.setItemColor("#45DAD1");
        archivedBarSeries.setAnimationDuration(2000);
        archivedBarSeries.setData(archivedNums.toArray(new Number[]{}));
        archivedBarSeries.setType(ChartType.bar);
        // 设置bar宽度
        archivedBarSeries.setBarWidth("48px");
        // bar高亮
        Map<String, Object> emphasis = new HashMap<>(1);
        emphasis.put("focus", "series");
        archivedBarSeries.setPropValue("emphasis", emphasis);
        // 设置重叠
        archivedBarSeries.setPropValue("barGap", "-100%");

        // 绘制已采集情况
        BarSeries collectedBarSeries = barChart.createBarSeries("已采集");
        collectedBarSeries.setItemColor("#40A9FF");
        collectedBarSeries.setAnimationDuration(2000);
        collectedBarSeries.setData(collectedNums.toArray(new Number[]{}));
        collectedBarSeries.setType(ChartType.bar);
        // 设置bar宽度
        collectedBarSeries.setBarWidth("48px");
        // 设置重叠
        collectedBarSeries.setPropValue("barGap", "-100%");
        // 已采集显示在已归档上方
        collectedBarSeries.setPropValue("z", "1");

        // 按坐标轴触发提示，并显示阴影指示器
        barChart.addTooltip("trigger", "axis");
        Map<String, Object> axisPointer = new HashMap<>(1);
        axisPointer.put("type", "shadow");
        barChart.addTooltip("axisPointer", axisPointer);

        // The view is updated before the chart is refreshed so that the client receives the new
        // series and axes.
        getView().updateView("eafc_barchartap");
        barChart.refresh();
    }

    /**
     * Turns grouped rows into a map from business number to count. A null DataSet gives an empty
     * map, and rows without a business number are dropped. The caller closes the DataSet.
     */
    private Map<String, Integer> getArchiveStatusMap(DataSet dataSet) {
        Map<String, Integer> archivedData = new HashMap<>();
        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            String businessType = row.getString("business_type");
            if (StringUtils.isEmpty(businessType)) {
                continue;
            }
            Integer archivedCount = row.getInteger("archive_num");
            archivedData.put(businessType, archivedCount);
        }
        return archivedData;
    }


    /**
     * The organisation picker skips the platform's own rights check (setHasRight) and instead
     * accepts only ids found in the cached permission map, merged across all of its lists. The
     * book-type picker is cancelled with a tip until an organisation is chosen.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();
        String name = property.getName();
        if ("eafc_arcorg".equals(name)) {
            /*过滤有权限的归档组织*/
            FormShowParameter showParameter = evt.getFormShowParameter();
            //设置不过滤权限
            showParameter.setHasRight(true);
            // Every list in the permission map is merged into one set, so duplicate organisation
            // ids collapse.
            Set<Long> orgSet = getOrgMap().values().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            evt.addCustomQFilter(new QFilter("id", "in", orgSet));
        }
        if ("eafc_book_type".equals(name)) {
            /*过滤有权限的账簿类型*/
            DynamicObject curOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
            if (curOrg == null) {
                getView().showTipNotification("请选择归档组织");
                evt.setCancel(true);
                return;
            }
            Set<Long> orgSet = getOrgMap().values().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            // Permitted book types come from the full permitted-organisation set together with the
            // one selected organisation. If the result is an empty list, the picker filters on an
            // empty "in" set.
            List<Long> bookTypeIds = BookTypeUtil.getPermBookTypeIds(orgSet, Collections.singletonList(curOrg.getLong("id")), -1);
            // 添加权限过滤
            evt.getCustomQFilters().add(new QFilter("id", "in", bookTypeIds));
        }
    }

    /**
     * 获取当前权限内的组织
     */
    private Map<String, List<Long>> getOrgMap() {
        // A blank cache entry causes a fresh permission lookup, whose result is then serialised
        // into the page cache; later calls deserialise it instead of querying again.
        IPageCache pageCache = this.getView().getPageCache();
        String permCacheMapStr = pageCache.get(CACHE_PERM_ORGIDS);
        Map<String, List<Long>> collectPermMap = null;
        if (StringUtil.isBlank(permCacheMapStr)) {
            collectPermMap = PageUtils.getPermOrgIdByFormIds("eafc_collect", EafcCollectConstant.getEntityMap().values().toArray(new String[]{}), "47150e89000000ac");
            pageCache.put(CACHE_PERM_ORGIDS, SerializationUtils.serializeToBase64(collectPermMap));
        } else {
            collectPermMap = (Map) SerializationUtils.deSerializeFromBase64(permCacheMapStr);
        }
        return collectPermMap;
    }

    /**
     * The item ids "1", "2" and "3" match TODAY, YESTERDAY and LAST_30_DAYS. "3" is made active to
     * match the range that afterCreateNewData sets.
     */
    private void addListBoxItem() {
        Listbox listBox = getView().getControl("eafc_listboxap");
        ListboxItem listboxItem1 = new ListboxItem("1", "今天");
        ListboxItem listboxItem2 = new ListboxItem("2", "昨天");
        ListboxItem listboxItem3 = new ListboxItem("3", "最近30天");
        List<ListboxItem> itemlist = new ArrayList<>();
        itemlist.add(listboxItem1);
        itemlist.add(listboxItem2);
        itemlist.add(listboxItem3);
        listBox.addItems(itemlist);
        listBox.activeItem("3");
    }

    /**
     * 获取当前过滤条件
     * 为空的条件不加入
     */
    private List<QFilter> getCurrentQfilter() {
        DynamicObject orgInfo = (DynamicObject) getModel().getValue("eafc_arcorg");
        DynamicObject bookTypeInfo = (DynamicObject) getModel().getValue("eafc_book_type");
        QFilter orgFilter = null;
        if (orgInfo != null) {
            orgFilter = new QFilter("eafc_arcorg", "=", orgInfo.getPkValue());
        }
        QFilter bookTypeFilter = null;
        if (bookTypeInfo != null) {
            bookTypeFilter = new QFilter("eafc_book_type", "=", bookTypeInfo.getPkValue());
        }
        // 将结束时间设为当天结束
        Date endDate = (Date) getModel().getValue("eafc_enddate");
        Date endNewDate = getEndDate(endDate);
        // Both bounds are inclusive.
        QFilter dateFilter = new QFilter("createtime", ">=", getModel().getValue("eafc_startdate")).and("createtime", "<=", endNewDate);
        List<QFilter> filters = new ArrayList<>(2);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        if (bookTypeFilter != null) {
            filters.add(bookTypeFilter);
        }
        filters.add(dateFilter);
        return filters;
    }

    private BarSeries createBarSeries(String name, List<Number> values, String color) {
        BarChart customChart = (BarChart) this.getControl("eafc_barchartap");
        BarSeries barSeries = customChart.createBarSeries(name);
        barSeries.setItemColor(color);
        barSeries.setAnimationDuration(2000);
        barSeries.setData(values.toArray(new Number[]{}));
        return barSeries;
    }


    /**
     * An interval of 0 for ticks and labels makes the chart show every category label instead of
     * skipping some when space is short.
     */
    private Axis createCategoryAxis(String name, boolean isX) {
        BarChart customChart = (BarChart) this.getControl("eafc_barchartap");
        Axis axis = null;
        if (isX) {
            axis = customChart.createXAxis(name, AxisType.category);
        } else {
            axis = customChart.createYAxis(name, AxisType.category);
        }

        Map<String, Object> axisTick = new HashMap<>(3);
        axisTick.put("interval", 0);
        // 分隔线
        Map<String, Object> splitLine = new HashMap<>(3);
        splitLine.put("show", Boolean.FALSE);

        Map<String, Object> axisLabel = new HashMap<>();
        axisLabel.put("show", Boolean.TRUE);
        axisLabel.put("interval", 0);
        axisLabel.put("color", "black");

        axis.setPropValue("axisTick", axisTick);
        axis.setPropValue("axisLabel", axisLabel);
        setLineColor(axis, "#999999");

        return axis;
    }

    /**
     * Shows the axis labels but hides its line, major ticks and minor ticks; only dashed
     * light-grey split lines mark the value levels.
     */
    private Axis createValueAxis(Chart chart, String name, boolean isX) {
        Axis axis = null;
        if (isX) {
            axis = chart.createXAxis(name, AxisType.value);
        } else {
            axis = chart.createYAxis(name, AxisType.value);
        }
        // 柱线
        axis.setPropValue("show", Boolean.TRUE);
        Map<String, Object> axisLine = new HashMap<>(3);
        axisLine.put("show", Boolean.FALSE);
        axis.setPropValue("axisLine", axisLine);
        // 刻度线
        Map<String, Object> axisTick = new HashMap<>(3);
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);
        // 副刻度线
        Map<String, Object> minorTick = new HashMap<>(3);
        minorTick.put("show", Boolean.FALSE);
        axis.setPropValue("minorTick", minorTick);
        // 横向刻度线
        Map<String, Object> splitLine = new HashMap<>(3);
        splitLine.put("show", Boolean.TRUE);
        Map<String, Object> lineStyleMap = new HashMap<>(2);
        lineStyleMap.put("color", "#F0F0F0");
        lineStyleMap.put("type", "dashed");
        splitLine.put("lineStyle", lineStyleMap);
        axis.setPropValue("splitLine", splitLine);
        return axis;
    }

    /**
     * Replaces the axis's whole axisLine property, so any other axisLine settings made earlier on
     * this axis are lost.
     */
    private void setLineColor(Axis axix, String color) {
        Map<String, Object> axisLineMap = new HashMap<>(4);
        Map<String, Object> lineStyleMap = new HashMap<>(4);
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

}
