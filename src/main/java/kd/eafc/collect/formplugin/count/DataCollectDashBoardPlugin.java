/*
 * A dashboard that summarises fpy_eafc_diffdetail records for the chosen year and business type,
 * limited to the archive orgs returned for the current user. initData runs on new data and
 * whenever data_year or data_type changes. It redraws a bar chart of receive and should counts per
 * month, then empties the org grid and the totals. Clicking a bar fills the grid with per-org
 * counts and receive ratios for that month and records the month in data_month. A hyperlink in the
 * grid then opens a difference-detail tab for that org and month.
 */
package kd.eafc.collect.formplugin.count;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.helper.CustomChartDrawHelper;
import kd.eafc.collect.helper.EafcBusinessTypeHelper;
import kd.eafc.collect.helper.ShouldCollectDataHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

/**
 * 数据采集情况汇总
 */
public class DataCollectDashBoardPlugin extends AbstractCommonFormPlugin implements HyperLinkClickListener {

    /**
     * 柱状图控件标识
     */
    private static final String BAR_CHART_LABEL_NAME = "data_collect_barchart";

    /**
     * Turns the four-decimal ratio into a percentage.
     */
    private static final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100);

    @Override
    public void registerListener(EventObject e) {
        // Clicks on the chart control reach click(), which casts the event to ChartClickEvent.
        this.addClickListeners(BAR_CHART_LABEL_NAME);

        //设置表格监听事件
        EntryGrid list = this.getControl("eafc_second_org_entity");
        // The grid hyperlink listener is attached only when the entry control exists on the form.
        if (list != null) {
            list.addHyperClickListener(this);
        }
    }

    @Override
    protected List<String> getListenerCustomKeys() {
        return Collections.emptyList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        // Only the first change in the change set is inspected.
        ChangeData changeData = e.getChangeSet()[0];
        // This is a reference comparison: identical objects, such as both null, skip the reload,
        // while equal but distinct values still trigger it.
        if (changeData.getNewValue() == changeData.getOldValue()) {
            return;
        }
        switch (propertyName) {
            case "data_year":
            case "data_type":
                // A change to either filter rebuilds the chart and clears any month detail.
                initData();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals(BAR_CHART_LABEL_NAME)) {
            // The bar name is one of the yyyy-MM labels built by getNames, and it is used directly
            // as the period filter.
            ChartClickEvent e = (ChartClickEvent) evt;
            String period = e.getName();
            initEntityData(period);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // Rows without an archive org open nothing.
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg", rowIndex);
        if (arcOrg == null) {
            return;
        }
        long arcOrgId = arcOrg.getLong("id");
        // data_month is set only by a bar click and is cleared by initData, so a link clicked
        // before a month is chosen does nothing.
        Date dataMonth = (Date) getModel().getValue("data_month");
        if (dataMonth == null) {
            return;
        }
        String businessTypeStr = (String) getModel().getValue("data_type");
        // The business type defaults to 1 when data_type is empty; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        Integer businessType = 1;
        if (StringUtil.isNotEmpty(businessTypeStr)) {
            businessType = Integer.valueOf(businessTypeStr);
        }
        showDiffAnalysis(arcOrgId, DateUtils.format(dataMonth, "yyyy-MM"), businessType);
    }

    private void showDiffAnalysis(Long arcOrgId, String dataPeriod, Integer businessType) {
        FormShowParameter showParameter = new FormShowParameter();
        // The target tab receives the org id, the period as yyyy-MM and the business type as
        // custom parameters.
        showParameter.setFormId("fpy_eafc_diff_detail_aly");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("arcOrgId", arcOrgId);
        showParameter.setCustomParam("dataPeriod", dataPeriod);
        showParameter.setCustomParam("businessType", businessType);
        //是否展示title
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }

    private List<String> getNames(String year) {
        // Builds the twelve yyyy-MM labels in month order; they serve as chart categories and as
        // the keys used to look up the grouped query rows.
        List<String> names = new ArrayList<>(12);
        names.add(year + "-01");
        names.add(year + "-02");
        names.add(year + "-03");
        names.add(year + "-04");
        names.add(year + "-05");
        names.add(year + "-06");
        names.add(year + "-07");
        names.add(year + "-08");
        names.add(year + "-09");
        names.add(year + "-10");
        names.add(year + "-11");
        names.add(year + "-12");
        return names;
    }

    private void initData() {
        // With no year selected nothing is queried, and the chart and grid keep their current
        // contents.
        Date date = (Date) getModel().getValue("data_year");
        if (date == null) {
            return;
        }
        String year = DateUtils.format(date, "yyyy");

        // data_type must be set here, because toString on a null value would throw.
        Long businessTypeId = EafcBusinessTypeHelper.getBusinessTypeId(getModel().getValue("data_type").toString());
        // Records outside this list of archive org ids are not counted.
        List<Long> currentUserAcrOrgList = ShouldCollectDataHelper.getCurrentUserAcrOrgList(getPageCache(), getView());
        //按期间汇总应收、执行、接收数量
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DataCollectDashBoardPlugin.initData",
                "fpy_eafc_diffdetail", "eafc_period,eafc_should_status,eafc_execute_status,eafc_receive_status",
                new QFilter[]{new QFilter("eafc_period_year", "=", year),
                        new QFilter("eafc_business.id", "=", businessTypeId),
                        new QFilter("eafc_arcorg.id", QCP.in, currentUserAcrOrgList),
                }, null)
                .select("eafc_period,case when eafc_should_status='1' then 1 else 0 end eafc_should_status,case when eafc_execute_status='1' then 1 else 0 end eafc_execute_status,case when eafc_receive_status='1' then 1 else 0 end eafc_receive_status")
                .groupBy(new String[]{"eafc_period"})
                .sum("eafc_should_status", "should_count")
                .sum("eafc_execute_status", "execute_count")
                .sum("eafc_receive_status", "receive_count")
                .finish()
        ) {
            List<String> names = getNames(year);
            //封装查询数据
            Map<String, List<Integer>> rowData = new HashMap<>(12);
            // Each aggregated row holds one period, and its counts are sums of the 0/1 flags
            // produced by the select; for example, should statuses 1, 1 and 0 give a should_count
            // of 2. Each stored list holds receive first, then should.
            for (Row row : dataSet) {
                String period = row.getString("eafc_period");
                Integer receiveCount = row.getInteger("receive_count");
                Integer shouldCount = row.getInteger("should_count");
                rowData.put(period, Arrays.asList(receiveCount, shouldCount));
            }

            //封装承载到图上数据
            List<Number> receiveNums = new ArrayList<>(12);
            List<Number> shouldNums = new ArrayList<>(12);

            for (String name : names) {
                List<Integer> counts = rowData.get(name);
                // Months with no records get 0 in both series, so each list always has twelve
                // entries that line up with names.
                if (counts == null) {
                    receiveNums.add(0);
                    shouldNums.add(0);
                    continue;
                }

                receiveNums.add(counts.get(0));
                shouldNums.add(counts.get(1));
            }
            CustomChart customChart = this.getControl(BAR_CHART_LABEL_NAME);
            // Receive counts are passed before should counts; the helper decides how the two
            // series are drawn.
            CustomChartDrawHelper.drawCustomChart(customChart, names, receiveNums, shouldNums);
            this.getView().updateView(BAR_CHART_LABEL_NAME);
            // Clearing the grid and totals after every chart rebuild stops month detail from an
            // earlier year or type from staying on screen.
            clearEntityData();
        }
    }

    private void clearEntityData() {
        IDataModel model = this.getModel();
        model.deleteEntryData("eafc_second_org_entity");

        model.setValue("should_count", 0);
        model.setValue("execute_count", 0);
        model.setValue("receive_count", 0);
        model.setValue("data_month", null);
    }

    private void initEntityData(String period) {
        if (StringUtil.isEmpty(period)) {
            return;
        }

        FormDataModel model = (FormDataModel) this.getModel();
        // The clicked period is stored as data_month so that a later hyperlink click knows which
        // month to open.
        model.setValue("data_month", DateUtils.stringToDate(period, "yyyy-MM"));
        this.getView().updateView("data_month");
        // Old rows are removed before the new batch is added, so repeated bar clicks do not pile
        // up rows.
        model.deleteEntryData("eafc_second_org_entity");

        Long businessTypeId = EafcBusinessTypeHelper.getBusinessTypeId(getModel().getValue("data_type").toString());
        List<Long> currentUserAcrOrgList = ShouldCollectDataHelper.getCurrentUserAcrOrgList(getPageCache(), getView());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DataCollectDashBoardPlugin.initEntityData",
                "fpy_eafc_diffdetail", "eafc_arcorg.id,eafc_should_status,eafc_execute_status,eafc_receive_status",
                new QFilter[]{new QFilter("eafc_period", "=", period),
                        new QFilter("eafc_business.id", "=", businessTypeId),
                        new QFilter("eafc_arcorg.id", QCP.in, currentUserAcrOrgList)
                }, null)
                .select("eafc_arcorg.id,case when eafc_should_status='1' then 1 else 0 end eafc_should_status,case when eafc_execute_status='1' then 1 else 0 end eafc_execute_status,case when eafc_receive_status='1' then 1 else 0 end eafc_receive_status")
                .groupBy(new String[]{"eafc_arcorg.id"})
                .sum("eafc_should_status", "should_count")
                .sum("eafc_execute_status", "execute_count")
                .sum("eafc_receive_status", "receive_count")
                .finish()) {

            // Running totals across all orgs, written to the header fields once the grid is
            // filled; with no rows they stay 0.
            Integer shouldCount = 0;
            Integer executeCount = 0;
            Integer receiveCount = 0;

            TableValueSetter vs = getTableValueSetter();
            for (Row row : dataSet) {
                Long arcOrgId = row.getLong("eafc_arcorg.id");
                Integer rowShouldCount = row.getInteger("should_count");
                Integer rowExecuteCount = row.getInteger("execute_count");
                Integer rowReceiveCount = row.getInteger("receive_count");
                double receiveRatioValue = 0.0d;
                // 应收数量或接收数量为0时，接收率按0处理
                if ((rowShouldCount != 0) && rowReceiveCount != 0) {
                    // The ratio is rounded to four decimals and then scaled by 100; for example, 2
                    // received out of 3 should gives 0.6667 and then 66.67.
                    receiveRatioValue = BigDecimal.valueOf(rowReceiveCount).divide(BigDecimal.valueOf(rowShouldCount), 4, RoundingMode.HALF_UP)
                            .multiply(ONE_HUNDRED).doubleValue();
                }
                // The text form appends % to the double, so 66.67 shows as 66.67% and a zero ratio
                // shows as 0.0%.
                String receiveRatio = receiveRatioValue + "%";
                // The order of the values must match the field order declared in
                // getTableValueSetter.
                vs.addRow(new Object[]{arcOrgId, rowShouldCount, rowExecuteCount, rowReceiveCount, receiveRatioValue, receiveRatio});

                shouldCount = shouldCount + rowShouldCount;
                executeCount = executeCount + rowExecuteCount;
                receiveCount = receiveCount + rowReceiveCount;
            }

            model.beginInit();
            model.batchCreateNewEntryRow("eafc_second_org_entity", vs);
            model.endInit();
            this.getView().updateView("eafc_second_org_entity");

            this.getModel().setValue("should_count", shouldCount);
            this.getModel().setValue("execute_count", executeCount);
            this.getModel().setValue("receive_count", receiveCount);
        }
    }

    private TableValueSetter getTableValueSetter() {
        // Declares the six entry columns in the order initEntityData fills each row; every column
        // starts with an empty value array.
        TableValueSetter tvs = new TableValueSetter();
        tvs.addField("eafc_arcorg", new Object[0]);
        tvs.addField("row_should_count", new Object[0]);
        tvs.addField("row_execute_count", new Object[0]);
        tvs.addField("row_receive_count", new Object[0]);
        tvs.addField("eafc_receive_ratio_value", new Object[0]);
        tvs.addField("eafc_receive_ratio", new Object[0]);
        return tvs;
    }
}
