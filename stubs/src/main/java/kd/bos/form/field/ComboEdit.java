// Stand-in for the host platform's combo field editor (the items it offers).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<ComboItem>() : comboItems;
        List<String> values = new ArrayList<>();
        for (ComboItem item : this.comboItems) {
            values.add(item.getValue());
        }
        show("comboItems", values);
    }

    public List<ComboItem> getComboItems() { return comboItems; }
}
