package kd.eafc.collect.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** The invoice sort report lists linked bills on the second tab and unlinked ones elsewhere, never archived ones. */
class InvoiceSortReportListDataPluginTest {

    @Test
    void listsLinkedAndUnlinkedBills() throws Exception {
        List<JSONObject> lines = Scripts.run("pre-invoice-report", Collections.<String, Object>emptyMap());
        assertEquals("D-001", BillSortReportListDataPluginTest.fileCodes(lines, 1));
        // the third tab does not show archived bills here
        assertEquals("D-002,D-003", BillSortReportListDataPluginTest.fileCodes(lines, 2));
    }
}
