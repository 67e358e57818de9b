// Stand-in for the host platform's grid base: selected rows, grid state, row/hyperlink/pager/package-data listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;

/**
 * Keeps a grid's selection and paging state and its listeners. Both selectRows forms that take one
 * row replace the whole selection. When the focus row is not negative and the model's property for
 * the grid's key is an entry property, that row becomes the entry's current row. packageData
 * passes the event through each listener in turn, then returns the event's format value.
 */
public class AbstractGrid extends Control {
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    protected final List<PagerClickListener> pagerClickListeners = new ArrayList<>();
    protected final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    protected final GridState entryState = new GridState();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addPagerClickListener(PagerClickListener listener) {
        pagerClickListeners.add(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int row, boolean clearOthers) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        entryState.selectedRows = rows == null ? new int[0] : rows.clone();
        entryState.focusRow = focusRow;
        show("selectedRows", entryState.selectedRows);
        // the focused row of an entry grid is the entry's current row
        if (focusRow >= 0 && getView() != null && getView().getModel() != null
                && getView().getModel().getProperty(getKey()) instanceof kd.bos.entity.property.EntryProp) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    public GridState getEntryState() {
        return entryState;
    }

    /** Stand-in: a user clicks a row (it becomes the selected row). */
    public void fireRowClick(int row) {
        selectRows(row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** Stand-in: a user clicks a hyperlink cell. */
    public void fireHyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    /** Stand-in: a user pages the grid. */
    public void firePagerClick(int pageIndex, int pageRows) {
        for (PagerClickListener l : new ArrayList<>(pagerClickListeners)) {
            l.pagerClick(new PagerClickEvent(this, pageIndex, pageRows));
        }
    }

    /** Formats one cell for display through the package-data listeners. */
    public Object packageData(PackageDataEvent e) {
        for (Consumer<PackageDataEvent> l : new ArrayList<>(packageDataListeners)) {
            l.accept(e);
        }
        return e.getFormatValue();
    }

    public static class GridState {
        private int[] selectedRows = new int[0];
        private int focusRow = -1;
        private int currentPageIndex = 1;
        private int pageRows = 20;

        public int[] getSelectedRows() { return selectedRows; }
        public int getFocusRow() { return focusRow; }
        public int getCurrentPageIndex() { return currentPageIndex; }
        public void setCurrentPageIndex(int currentPageIndex) { this.currentPageIndex = currentPageIndex; }
        public int getPageRows() { return pageRows; }
        public void setPageRows(int pageRows) { this.pageRows = pageRows; }

        public Map<String, Object> getState() {
            Map<String, Object> state = new LinkedHashMap<>();
            state.put("selRows", selectedRows);
            state.put("focusRow", focusRow);
            state.put("pageIndex", currentPageIndex);
            state.put("pageRows", pageRows);
            return state;
        }
    }
}
