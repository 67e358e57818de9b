// Stand-in for the host platform's (cancellable) event of files uploaded to a control: their urls (text or attachment maps).
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventArgs;

public class UploadEvent extends CancelEventArgs {
    private final Object[] urls;
    private final String callbackKey;

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        super(source);
        this.urls = urls == null ? new Object[0] : urls;
        this.callbackKey = callbackKey;
    }

    public Object[] getUrls() { return urls; }
    public String getCallbackKey() { return callbackKey; }
}
