// Stand-in for the host platform's chart series base (name, kind, data, colour, display properties).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a series' name, kind, data, colour and properties; setData copies its input into a fresh
 * list, with null giving an empty one; describe reports only name, kind and data.
 */
public class Series {
    private final String name;
    private ChartType type;
    private List<Object> data = new ArrayList<>();
    private String itemColor;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Series(String name, ChartType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }
    public ChartType getType() { return type; }
    public void setType(ChartType type) { this.type = type; }
    public List<Object> getData() { return data; }

    public void setData(Number[] values) {
        data = values == null ? new ArrayList<Object>() : new ArrayList<Object>(Arrays.asList(values));
    }

    public void setData(List<?> values) {
        data = values == null ? new ArrayList<Object>() : new ArrayList<Object>(values);
    }

    public String getItemColor() { return itemColor; }
    public void setItemColor(String itemColor) { this.itemColor = itemColor; }

    public void setAnimationDuration(int millis) {
        props.put("animationDuration", millis);
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    public Map<String, Object> getProps() { return props; }

    Map<String, Object> describe() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("type", type == null ? null : type.name());
        m.put("data", data);
        return m;
    }
}
