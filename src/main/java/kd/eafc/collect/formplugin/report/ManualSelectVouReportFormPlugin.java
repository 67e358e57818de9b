/*
 * Serves as a report dialog for picking a voucher number or voucher type. The caller supplies
 * CUS_TYPE and optional start number, type, organization, book type and period as show parameters.
 * beforeQuery passes CUS_TYPE on to the query and rebuilds the query's filter list from the search
 * box cache and those parameters. The search box stores its terms in the page cache and refreshes
 * the view. Clicking eafc_btn_ok sends the CUS_TYPE column of the first selected row back to the
 * parent and closes the dialog.
 */
package kd.eafc.collect.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.queryds.ReportFilterField;
import kd.bos.entity.report.queryds.ReportFilterFieldConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.eafc.common.license.LicenseReportPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class ManualSelectVouReportFormPlugin extends LicenseReportPlugin implements SearchEnterListener {

    /**
     * Key of the search box control. It is registered for enter events and is checked in search to
     * pick out this control's events.
     */
    private static final String SEARCHAP = "eafc_searchap";
    /**
     * Page-cache key. search writes the search fields here as JSON text, and beforeQuery reads
     * them back to build a filter.
     */
    private static final String SEARCHAP_CACHE = "SEARCHAP_CACHE";
    /**
     * Key of the report list control, used to read selected rows and to hide or show columns.
     */
    protected static final String REPORTLIST = "reportlistap";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 动态标题
        String caption = getView().getFormShowParameter().getCaption();
        // Copies the caption given in the show parameter into eafc_title, so the heading follows
        // whatever title the caller opened the form with.
        this.getModel().setValue("eafc_title", caption);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 隐藏条件栏
        List<String> hideList = new ArrayList<>();
        hideList.add("filtercontainerap");
        // 条件设置按钮
        hideList.add("configurereport");
        // Hides the filter container and the condition-settings button together, passing the keys
        // as one array.
        this.getView().setVisible(false, hideList.toArray(new String[0]));

        Search search = (Search) this.getView().getControl(SEARCHAP);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("eafc_btn_ok".equals(key)){
            ReportList reportList = (ReportList) this.getView().getControl(REPORTLIST);
            int[] rows = reportList.getEntryState().getSelectedRows();//获取选中行
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String cusType=(String) showParameter.getCustomParam("CUS_TYPE");
            JSONObject map=new JSONObject();
            // The key is first put with a null value, so the parent always gets the CUS_TYPE key,
            // and it stays null when no row is selected.
            map.put(cusType,null);
            if (rows.length>0){
                // Only the first selected row counts. With rows {3, 5}, the value comes from row
                // 3, read from the column whose key equals the CUS_TYPE string.
                map.put(cusType,reportList.getReportModel().getRowData(rows[0]).get(cusType));
            }
            // Data is handed to the parent before the dialog closes.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("eafc_btn_ok");
        Search search = (Search) this.getView().getControl(SEARCHAP);
        // The plugin is its own enter listener, so pressing enter in the search box calls search
        // on this class.
        search.addEnterListener(this);
    }


    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        String cusType=(String) showParameter.getCustomParam("CUS_TYPE");
        // Forwards CUS_TYPE into the query's custom parameters. The list data plugin reads it
        // there to choose between the per-type and per-number queries.
        queryParam.getCustomParam().put("CUS_TYPE",cusType);
        List<String> hideFields = Arrays.asList("eafc_voucher_type","eafc_vouchernum");
        String searchCache = this.getView().getPageCache().get(SEARCHAP_CACHE);
        List<String> FilterFields = new ArrayList<String>();
        // When the dialog picks a type, hideFields.get(1) is eafc_vouchernum, so the number column
        // is hidden.
        if(cusType.equals("eafc_voucher_type")){
            hideColumns(hideFields.get(1));
        }

        List<QFilter> filters = new ArrayList<>();
        // 根据搜索框缓存的字段和值构建查询条件
        QFilter filterSearch = null;
        // The cache holds a JSON array of objects, each with a fieldName array and a value array.
        // Each field name gets an "in" filter on its object's values, and all of them are ORed
        // into one filter. For example, fields [eafc_vouchernum, eafc_voucher_type] with values
        // ["A1"] give (eafc_vouchernum in A1) OR (eafc_voucher_type in A1).
        if (StringUtil.isNotBlank(searchCache)) {
            JSONArray array = JSON.parseArray(searchCache);
            for (int i = 0; i < array.size(); i++) {
                JSONObject jsonObj = array.getJSONObject(i);
                JSONArray fieldNames = jsonObj.getJSONArray("fieldName");

                for (int j = 0; j < fieldNames.size(); j++) {
                    String fieldName = fieldNames.getString(j);
                    JSONArray jsonArray = jsonObj.getJSONArray("value");

                    // Each value element is cast to String, so the cached values must be strings.
                    List<String> values = jsonArray.stream().map(item -> (String) item).collect(Collectors.toList());

                    if (filterSearch == null) {
                        filterSearch = new QFilter(fieldName, "in", values);
                    } else {
                        filterSearch = filterSearch.or(fieldName, "in", values);
                    }
                }
            }
        }
        // Drops any filter on the number or type property from the query's own filter list,
        // editing that list in place. The search filter and the parameter filters below are then
        // appended to the same list.
        List<String> filterFields = Arrays.asList("eafc_vouchernum", "eafc_voucher_type");
        FilterInfo filterInfo = queryParam.getFilter();
        List<QFilter> qFilters = filterInfo.getQFilters();
        filterFields.forEach(column -> {
            List<QFilter> collect = qFilters.stream().filter(data -> {
                return column.equals(data.getProperty());
            }).collect(Collectors.toList());
            if (!collect.isEmpty()) {
                qFilters.removeAll(collect);
            }
        });

        if (filterSearch != null) {
            qFilters.add(filterSearch);
        }
        // These custom parameters come from the caller; each one adds a condition only when it is
        // present.
        String startnum=(String) showParameter.getCustomParam("startnum");
        String type=(String) showParameter.getCustomParam("type");
        Long orgId=(Long) showParameter.getCustomParam("eafc_arcorg");
        Long bookTypeId=(Long) showParameter.getCustomParam("eafc_book_type");
        String periodStr=(String) showParameter.getCustomParam("eafc_period");
        // A start number keeps only vouchers whose number is strictly greater than it.
        if(StringUtils.isNotBlank(startnum)){
            qFilters.add(new QFilter("eafc_vouchernum", ">", startnum));
        }
        if(StringUtils.isNotBlank(type)){
            qFilters.add(new QFilter("eafc_voucher_type", "=", type));
        }
        // A zero organization or book-type id means no filter on that field; the Long is unboxed
        // for the comparison.
        if(orgId!=0){
            qFilters.add(new QFilter("eafc_arcorg", "=", orgId));
        }
        if(bookTypeId!=0){
            qFilters.add(new QFilter("eafc_book_type", "=", bookTypeId));
        }
        // The period string is parsed to a date. The two dates returned for its month then bound
        // eafc_period inclusively, index 0 as the lower bound and index 1 as the upper.
        if(StringUtil.isNotBlank(periodStr)){
            Date period = DateUtils.stringToDate(periodStr);
            Date[] endDateMonth = DateUtils.getStartAndEndDateMonth(period);
            qFilters.add(new QFilter("eafc_period", ">=", endDateMonth[0]));
            qFilters.add(new QFilter("eafc_period", "<=", endDateMonth[1]));
        }
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        ReportFilterFieldConfig reportFilterFieldConfig = queryParam.getReportFilterFieldConfig();
        List<ReportFilterField> reportFilterFields = reportFilterFieldConfig.getReportFilterFields();
        ReportFilterField reportFilterField = reportFilterFields.get(0);
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);

    }

    @Override
    public void search(SearchEnterEvent evt) {
        evt.getFieldNames();
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // 搜索框事件
        if (SEARCHAP.equals(key)) {

            List<Map<String, Object>> searchFields = evt.getSearchFields();
            // A null field list stores null, and beforeQuery treats a blank cache as having no
            // search filter.
            this.getPageCache().put(SEARCHAP_CACHE, searchFields == null ? null : JSON.toJSONString(searchFields));

            ReportList reportList = (ReportList) this.getView().getControl(REPORTLIST);
            // The refresh makes the report query again, so beforeQuery picks up the cache written
            // just above.
            this.getView().refresh();
        }

    }
    /**
     * 单个字段隐藏列(通过字面)
     *
     * @param fields
     */
    public void hideColumns(String... fields) {
        // Delegates with isHide set to true, hiding every column whose field key is listed.
        hideColumns(Arrays.asList(fields), true);// 隐藏 字段列
    }

    /**
     * 隐藏或显示列
     *
     * @param fields
     * @param isHide
     */
    public void hideColumns(List<String> fields, boolean isHide) {
        // Walks the report list's columns and sets the hidden flag only on ReportColumn entries
        // whose field key is in fields. Other column types and unlisted fields keep their state,
        // so passing false shows listed columns again.
        ReportList reportList = (ReportList) this.getView().getControl(REPORTLIST);
        reportList.getColumns().forEach(column -> {

            if (column instanceof ReportColumn) {
                ReportColumn rcol = (ReportColumn) column;
                if (fields.contains(rcol.getFieldKey())) {// 若字段列含自己的字段，则按isHide设置隐藏
                    rcol.setHide(isHide);
                }
            }
        });
    }
}
