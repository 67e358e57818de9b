// Stand-in for the host platform's card entry (an entry shown as cards): selected rows, per-row child visibility, cell clicks.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class CardEntry extends EntryGrid {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** Shows or hides child controls of one card. */
    public void setChildVisible(boolean visible, int row, String... childKeys) {
        for (String childKey : childKeys) {
            show("visible." + childKey + "[" + row + "]", visible);
        }
    }

    /** Stand-in: a user clicks a field of a card (double for a double click). */
    public void fireCellClick(String fieldKey, int row, boolean twice) {
        selectRows(row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            if (twice) {
                l.cellDoubleClick(new CellClickEvent(this, fieldKey, row));
            } else {
                l.cellClick(new CellClickEvent(this, fieldKey, row));
            }
        }
    }
}
