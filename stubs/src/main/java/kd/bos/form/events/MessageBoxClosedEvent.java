// Stand-in for the host platform's event a plug-in hears when a confirm box is answered.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final MessageBoxResult result;
    private String customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source == null ? "" : source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() { return callBackId; }
    public MessageBoxResult getResult() { return result; }
    public String getResultValue() { return result == null ? null : result.name(); }
    public String getCustomVaule() { return customVaule; }
    public void setCustomVaule(String customVaule) { this.customVaule = customVaule; }
}
