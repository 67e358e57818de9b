// Stand-in for the host platform's event a progress bar sends on each poll (plug-in sets the progress).
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
    private int progress;
    private String text;

    public ProgressEvent(Object source) {
        super(source == null ? "" : source);
    }

    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
