// Stand-in for the host platform's chart axis (name, kind, categories, display properties).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Both setCategorys overloads copy their input and turn null into an empty list; describe leaves
 * out props and empty categories.
 */
public class Axis {
    private final String name;
    private final AxisType type;
    private List<String> categorys = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }
    public AxisType getType() { return type; }
    public List<String> getCategorys() { return categorys; }

    public void setCategorys(String[] categorys) {
        this.categorys = categorys == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(categorys));
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys == null ? new ArrayList<String>() : new ArrayList<>(categorys);
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    public Map<String, Object> getProps() { return props; }

    Map<String, Object> describe() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("type", type == null ? null : type.name());
        if (!categorys.isEmpty()) {
            m.put("categorys", categorys);
        }
        return m;
    }
}
