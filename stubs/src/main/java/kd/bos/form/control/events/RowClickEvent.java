// Stand-in for the host platform's event of a grid row clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source == null ? "" : source);
        this.row = row;
    }

    public int getRow() { return row; }
}
