// Stand-in for the host platform's event a parent plug-in hears when a form it showed closes.
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source == null ? "" : source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() { return actionId; }
    public Object getReturnData() { return returnData; }
}
