// Stand-in for the host platform's args to change the columns of a list before they are built.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends CancelEventArgs {
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns == null ? new ArrayList<IListColumn>() : listColumns;
    }

    public List<IListColumn> getListColumns() { return listColumns; }
}
