// Stand-in for the host platform's listener of cell clicks.
package kd.bos.form.control.events;

public interface CellClickListener {
    default void cellClick(CellClickEvent e) {
    }

    default void cellDoubleClick(CellClickEvent e) {
    }
}
