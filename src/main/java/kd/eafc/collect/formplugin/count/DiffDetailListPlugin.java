/*
 * Narrows a difference-detail list using values passed in when the list is opened, and stops the
 * organization common filter from preselecting a value. filterContainerInit clears the default of
 * the org.id column. setFilter then reads the custom show parameters and adds one QFilter for each
 * value that was supplied. The business type filter is the only one added every time; when no type
 * is passed it falls back to type 1.
 */
package kd.eafc.collect.formplugin.count;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.eafc.collect.helper.EafcBusinessTypeHelper;

public class DiffDetailListPlugin extends AbstractListPlugin {

    public DiffDetailListPlugin() {
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Columns are matched by field name, so every other common filter column keeps its
        // default.
        for(FilterColumn commonFilterColumn:commonFilterColumns){
            String fieldName = commonFilterColumn.getFieldName();
            if ("org.id".equals(fieldName)){
                commonFilterColumn.setDefaultValue(null);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        //核对状态
        String dataStatus= (String) showParameter.getCustomParam("dataStatus");
        // Only status value "2" adds a filter. The three conditions are joined with or inside one
        // QFilter, so a row is kept when any of the three status fields equals "0".
        if (dataStatus!=null&&"2".equals(dataStatus)){
            QFilter qFilter = new QFilter("eafc_should_status","=","0");
            qFilter.or(new QFilter("eafc_execute_status","=","0"));
            qFilter.or(new QFilter("eafc_receive_status","=","0"));
            e.addCustomQFilter(qFilter);
        }

        //数据时间
        String dataTime= (String) showParameter.getCustomParam("dataTime");
        if (dataTime!=null){
            // The period must equal the passed string exactly.
            QFilter qFilter = new QFilter("eafc_period","=",dataTime);
            e.addCustomQFilter(qFilter);
        }

        //档案机构
        String arcOrgIdStr= (String) showParameter.getCustomParam("arcOrgIds");
        if (arcOrgIdStr!=null){
            // The ids arrive as one underscore-separated string, for example "101_102" becomes
            // [101L, 102L] for an in filter. A piece that is not a number makes Long.valueOf throw
            // NumberFormatException.
            String[] arcOrgIds = arcOrgIdStr.split("_");
            List<Long> ids = Arrays.stream(arcOrgIds).map(Long::valueOf).collect(Collectors.toList());
            QFilter qFilter = new QFilter("eafc_arcorg.id","in",ids);
            e.addCustomQFilter(qFilter);
        }

        //账套
        String bookTypeIdStr= (String) showParameter.getCustomParam("bookTypeIds");
        if (bookTypeIdStr!=null){
            // Uses the same underscore-separated id format as the archive organization parameter
            // above.
            String[] bookTypeIds = bookTypeIdStr.split("_");
            List<Long> ids = Arrays.stream(bookTypeIds).map(Long::valueOf).collect(Collectors.toList());
            QFilter qFilter = new QFilter("eafc_book_type.id","in",ids);
            e.addCustomQFilter(qFilter);
        }

        //业务类型
        Integer businessType = (Integer) showParameter.getCustomParam("businessType");
        if (businessType==null){
            businessType=1;
        }
        // The helper turns the type number into a record id, because the filter compares against
        // eafc_business.id.
        Long businessTypeId = EafcBusinessTypeHelper.getBusinessTypeId(businessType);
        QFilter qFilter = new QFilter("eafc_business.id","=",businessTypeId);
        e.addCustomQFilter(qFilter);
    }

}
