// Stand-in for the host platform's entry grid: shows an entry of the form's model; selection and listeners from AbstractGrid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EntryGrid extends AbstractGrid {

    /** The rows the grid shows (from the model's entry with this key) and the grid state. */
    public Map<String, Object> getEntryData() {
        Map<String, Object> data = new LinkedHashMap<>();
        List<Object> rows = new ArrayList<>();
        if (view != null && view.getModel() != null) {
            DynamicObjectCollection entry = view.getModel().getEntryEntity(key);
            if (entry != null) {
                rows.addAll(entry);
            }
        }
        data.put("rows", rows);
        data.put("state", getEntryState().getState());
        return data;
    }
}
