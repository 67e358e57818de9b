// Stand-in for the host platform's combo (drop-down) field property.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public ComboProp() {
        this.propertyType = String.class;
        this.defaultValue = "";
    }

    private List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getName() == null ? null : item.getName().getLocaleValue();
            }
        }
        return "";
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof String) {
            return value;
        }
        return String.valueOf(value);
    }
}
