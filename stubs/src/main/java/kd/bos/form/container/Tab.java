// Stand-in for the host platform's tab control: its pages, the active page, tab-select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        show("activeTab", tabKey);
    }

    /** The active page's key (the first page until another is activated). */
    public String getCurrentTab() {
        if (currentTab == null && !items.isEmpty()) {
            return items.get(0).getKey();
        }
        return currentTab;
    }

    /** Adds pages described by control metadata maps (their "key" and "name"). */
    public void addControls(List<Map<String, Object>> controls) {
        List<String> added = new ArrayList<>();
        for (Map<String, Object> meta : controls) {
            TabPage page = new TabPage();
            page.setKey(String.valueOf(meta.get("key")));
            page.setView(view);
            items.add(page);
            added.add(page.getKey());
        }
        show("addedPages", added);
    }

    /** Stand-in: a user selects a page. */
    public void fireTabSelected(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }

}
