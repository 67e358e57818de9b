// Stand-in for the host platform's search box control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();
    private String searchKey;

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
        show("searchKey", searchKey);
    }

    /** Stand-in: a user types text and presses enter. */
    public void fireSearch(String text, List<String> fieldNames) {
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(new SearchEnterEvent(this, text, fieldNames));
        }
    }
}
