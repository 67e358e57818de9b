/*
 * Runs the vol-picker script for its effect, then drives ManualSelectVouReportListDataPlugin
 * directly, one column at a time, and compares the values in row order. The custom parameter
 * CUS_TYPE picks the column the plugin reports, and any filters passed become the query's
 * QFilters.
 */
package kd.eafc.collect.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import stubs.Scripts;

/** The manual-volume picker (licensed report, data behind the gate): voucher words and numbers still free for a volume. */
class ManualSelectVouReportListDataPluginTest {

    /**
     * Builds a query parameter that holds only CUS_TYPE and the given filters, queries the plugin
     * with it and drains the data set into a list. With no filters, the filter list is empty
     * rather than null.
     */
    static List<String> column(String cusType, String field, QFilter... filters) throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        Map<String, Object> custom = new HashMap<>();
        custom.put("CUS_TYPE", cusType);
        param.setCustomParam(custom);
        FilterInfo filter = new FilterInfo();
        filter.setQFilters(new ArrayList<>(Arrays.asList(filters)));
        param.setFilter(filter);
        ManualSelectVouReportListDataPlugin plugin = new ManualSelectVouReportListDataPlugin();
        // The same parameter object is set on the plugin and also passed to query, so code that
        // reads either one sees identical settings.
        plugin.setQueryParam(param);
        DataSet rows = plugin.query(param, null);
        List<String> values = new ArrayList<>();
        while (rows.hasNext()) {
            values.add(rows.next().getString(field));
        }
        return values;
    }

    @Test
    void listsFreeVoucherWordsAndNumbers() throws Throwable {
        // Only the script's effect is used; the lines it returns are ignored.
        Scripts.run("vol-picker", Collections.<String, Object>emptyMap());

        assertEquals(Arrays.asList("收", "记"), column("eafc_voucher_type", "eafc_voucher_type"));
        // numbers after the chosen start, of the chosen word
        assertEquals(Arrays.asList("记-2", "记-3"), column("eafc_vouchernum", "eafc_vouchernum",
                new QFilter("eafc_vouchernum", ">", "记-1"), new QFilter("eafc_voucher_type", "=", "记")));
    }
}
