// Stand-in for the host platform's cancellable event before a toolbar item click.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventArgs;

public class BeforeItemClickEvent extends CancelEventArgs {
    private final String itemKey;
    private final String operationKey;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() { return itemKey; }
    public String getOperationKey() { return operationKey; }
}
