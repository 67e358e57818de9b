// Stand-in for the host platform's import context (entity imported into, options chosen by the user, rows read).
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class ImportContext {
    private final String billFormId;
    private final Map<String, Object> option = new LinkedHashMap<>();
    private final List<JSONObject> rows = new ArrayList<>();

    public ImportContext(String billFormId, Map<String, Object> option, List<JSONObject> rows) {
        this.billFormId = billFormId;
        if (option != null) {
            this.option.putAll(option);
        }
        if (rows != null) {
            this.rows.addAll(rows);
        }
    }

    public String getBillFormId() {
        return billFormId;
    }

    /** Import options, e.g. "importtype" (new / override / overridenew). */
    public Map<String, Object> getOption() {
        return option;
    }

    public List<JSONObject> getRows() {
        return rows;
    }
}
