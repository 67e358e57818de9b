// Stand-in for the host platform's event of text entered in a search box (the text and the fields searched).
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {
    private final String text;
    private final List<String> fieldNames;

    public SearchEnterEvent(Object source, String text, List<String> fieldNames) {
        super(source == null ? "" : source);
        this.text = text;
        this.fieldNames = fieldNames == null ? new ArrayList<String>() : fieldNames;
    }

    public String getText() { return text; }
    public List<String> getFieldNames() { return fieldNames; }

    /** One entry per searched field: its field name(s) and the entered text. */
    public List<Map<String, Object>> getSearchFields() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String field : fieldNames) {
            Map<String, Object> m = new LinkedHashMap<>();
            List<String> names = new ArrayList<>();
            names.add(field);
            m.put("fieldName", names);
            List<String> values = new ArrayList<>();
            values.add(text);
            m.put("value", values);
            list.add(m);
        }
        return list;
    }
}
