// Stand-in for the host platform's event of a chart element clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ChartClickEvent extends EventObject {
    private final String seriesName;
    private final String name;
    private final Object value;

    public ChartClickEvent(Object source, String seriesName, String name, Object value) {
        super(source == null ? "" : source);
        this.seriesName = seriesName;
        this.name = name;
        this.value = value;
    }

    public String getSeriesName() { return seriesName; }
    public String getName() { return name; }
    public Object getValue() { return value; }
}
