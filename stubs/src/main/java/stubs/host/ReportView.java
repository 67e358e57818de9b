// Stand-in internals: the page of a report form; runs the report form plug-ins' query hooks and the report's list data plug-in, and shows the DataSet rows in the report list.
package stubs.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * A report form's metadata names its form plug-ins ("plugins"), its data plug-in ("reportDataPlugin") and may list its
 * columns ("reportColumns": field keys); the report
 * list is the control of type ReportList in "controls", else "reportlistap". Each query: beforeQuery on the form
 * plug-ins, getColumns and query on a new data plug-in, the rows into the report list, afterQuery.
 */
public class ReportView extends FormView {
    private ReportQueryParam queryParam;
    private boolean initialised;

    public ReportView(FormShowParameter showParameter) {
        super(showParameter);
    }

    /** Opens a report form as the user's first page, with custom params. */
    public static ReportView open(String formId, Map<String, Object> params) {
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId(formId);
        param.setCustomParams(params);
        return (ReportView) FormView.open(param, null);
    }

    @Override
    protected void bind() {
        super.bind();
        query();
    }

    /** Queries the report again. */
    @Override
    public void refresh() {
        query();
    }

    public ReportQueryParam getQueryParam() {
        if (queryParam == null) {
            queryParam = showParameter instanceof ReportShowParameter
                    ? ((ReportShowParameter) showParameter).getQueryParam() : new ReportQueryParam();
        }
        return queryParam;
    }

    /** Runs the report's query and shows its rows. */
    public void query() {
        ReportQueryParam param = getQueryParam();
        List<AbstractReportFormPlugin> formPlugins = new ArrayList<>();
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractReportFormPlugin) {
                formPlugins.add((AbstractReportFormPlugin) p);
                ((AbstractReportFormPlugin) p).setQueryParam(param);
            }
        }
        if (!initialised) {
            initialised = true;
            JSONArray declared = meta == null ? null : meta.getJSONArray("reportColumns");
            if (declared != null) {
                for (Object key : declared) {
                    reportList().getColumns().add(new ReportColumn(String.valueOf(key), null, new LocaleString(String.valueOf(key))));
                }
            }
            for (AbstractReportFormPlugin p : formPlugins) {
                p.initDefaultQueryParam(param);
            }
        }
        for (AbstractReportFormPlugin p : formPlugins) {
            p.beforeQuery(param);
        }
        DataSet dataSet = null;
        String dataPlugin = meta == null ? null : meta.getString("reportDataPlugin");
        if (dataPlugin != null) {
            AbstractReportListDataPlugin plugin = newDataPlugin(dataPlugin);
            plugin.setQueryParam(param);
            ReportList list = reportList();
            try {
                List<AbstractReportColumn> columns = plugin.getColumns(new ArrayList<>(list.getColumns()));
                if (columns != null) {
                    list.getColumns().clear();
                    list.getColumns().addAll(columns);
                }
                dataSet = plugin.query(param, null);
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException("report query failed: " + dataPlugin, e);
            }
        }
        reportList().showData(dataSet);
        for (AbstractReportFormPlugin p : formPlugins) {
            p.afterQuery(param);
        }
    }

    private ReportList reportList() {
        String key = "reportlistap";
        JSONObject controls = meta == null ? null : meta.getJSONObject("controls");
        if (controls != null) {
            for (Map.Entry<String, Object> c : controls.entrySet()) {
                if ("ReportList".equals(String.valueOf(c.getValue()))) {
                    key = c.getKey();
                }
            }
        }
        return control(key, ReportList.class);
    }

    private static AbstractReportListDataPlugin newDataPlugin(String className) {
        try {
            return (AbstractReportListDataPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create report data plug-in " + className, e);
        }
    }
}
