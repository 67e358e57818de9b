// Stand-in for the host platform's args to add control metadata while a form loads.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {
    private final List<Map<String, Object>> items = new ArrayList<>();

    public LoadCustomControlMetasArgs(Object source) {
        super(source == null ? "" : source);
    }

    public List<Map<String, Object>> getItems() { return items; }
}
