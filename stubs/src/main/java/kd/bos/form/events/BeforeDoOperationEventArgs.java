// Stand-in for the host platform's event before a form operation runs (cancellable).
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends CancelEventArgs {
    private final ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData == null ? new ListSelectedRowCollection() : listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
}
