// Stand-in for the host platform's listener that builds a bill list's columns.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {
    void createListColumns(BeforeCreateListColumnsArgs args);
}
