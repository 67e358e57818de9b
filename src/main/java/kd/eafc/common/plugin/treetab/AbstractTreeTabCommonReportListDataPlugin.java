package kd.eafc.common.plugin.treetab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 整理工作台标签页中的报表（取数插件基类）：the report's columns, its sort order applied to a
 * data set, and head filters on aliased columns turned into filters on the real fields.
 *
 * Column keys carry a suffix that tells where the column comes from ("_c" bill field, "_b" head
 * filter on a bill field, "_v" voucher field).
 */
public abstract class AbstractTreeTabCommonReportListDataPlugin extends AbstractReportListDataPlugin {

    private static final String[] COLUMN_SUFFIXES = {"_c", "_b", "_v"};

    private List<ReportColumn> columns;

    /**
     * 报表对应的业务实体（如 eafc_bill）
     */
    protected abstract String getEntityType();

    /**
     * Remembers the report's columns when the platform hands them over.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> result = super.getColumns(columns);
        List<ReportColumn> reportColumns = new ArrayList<>();
        if (result != null) {
            for (AbstractReportColumn column : result) {
                if (column instanceof ReportColumn) {
                    reportColumns.add((ReportColumn) column);
                }
            }
        }
        this.columns = reportColumns;
        return result;
    }

    /**
     * 报表列：the columns the platform handed over, or else the suffixed fields of the report form
     * (custom parameter REPORT_FORM_ID).
     */
    protected List<ReportColumn> getReportColumns(ReportQueryParam queryParam) {
        if (columns != null && !columns.isEmpty()) {
            return columns;
        }
        List<ReportColumn> result = new ArrayList<>();
        Map<String, Object> customParam = queryParam == null ? null : queryParam.getCustomParam();
        Object formId = customParam == null ? null : customParam.get(AbstractTreeTabCommonReportFormPlugin.REPORT_FORM_ID);
        if (formId == null) {
            return result;
        }
        MainEntityType formType = EntityMetadataCache.getDataEntityType(formId.toString());
        for (Map.Entry<String, IDataEntityProperty> field : formType.getAllFields().entrySet()) {
            String key = field.getKey();
            if (suffixOf(key) != null) {
                String caption = field.getValue().getDisplayName() == null ? key : field.getValue().getDisplayName().toString();
                result.add(new ReportColumn(key, field.getValue().getPropertyType() == null ? null
                        : field.getValue().getPropertyType().getSimpleName(), new LocaleString(caption)));
            }
        }
        return result;
    }

    /**
     * 按查询参数的排序信息排序（"a_c desc,b asc"）。A sort field is looked up in the data set as
     * given, then without its column suffix; fields the data set lacks are skipped.
     */
    protected DataSet sortDataSet(ReportQueryParam queryParam, DataSet dataSet) {
        String sortInfo = queryParam == null ? null : queryParam.getSortInfo();
        if (dataSet == null || StringUtils.isBlank(sortInfo)) {
            return dataSet;
        }
        List<String> fieldNames = Arrays.asList(dataSet.getRowMeta().getFieldNames());
        List<String> orders = new ArrayList<>();
        for (String item : sortInfo.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts.length == 0 || StringUtils.isBlank(parts[0])) {
                continue;
            }
            String field = parts[0];
            if (!fieldNames.contains(field)) {
                String suffix = suffixOf(field);
                field = suffix == null ? null : field.substring(0, field.length() - suffix.length());
            }
            if (field == null || !fieldNames.contains(field)) {
                continue;
            }
            String direction = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " desc" : " asc";
            orders.add(field + direction);
        }
        if (orders.isEmpty()) {
            return dataSet;
        }
        return dataSet.orderBy(orders.toArray(new String[0]));
    }

    /**
     * 表头过滤转换：a head filter on an aliased column ("eafc_amount_b") becomes the same
     * comparison on the real field ("eafc_amount"). With removeSuffix false, or for a column that
     * does not end with the suffix, the filter is returned unchanged.
     */
    protected QFilter getFilter(List<ReportColumn> reportColumns, QFilter headFilter, String suffix, boolean removeSuffix) {
        String property = headFilter.getProperty();
        if (!removeSuffix || StringUtils.isBlank(suffix) || property == null || !property.endsWith(suffix)) {
            return headFilter;
        }
        String field = property.substring(0, property.length() - suffix.length());
        return new QFilter(field, headFilter.getCP(), headFilter.getValue());
    }

    private static String suffixOf(String key) {
        for (String suffix : COLUMN_SUFFIXES) {
            if (key != null && key.endsWith(suffix) && key.length() > suffix.length()) {
                return suffix;
            }
        }
        return null;
    }
}
