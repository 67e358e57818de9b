// Stand-in for the host platform's progress bar: started/stopped; each poll asks its listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private boolean running;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public void start() {
        running = true;
        show("running", true);
    }

    public void stop() {
        running = false;
        show("running", false);
    }

    /** Stand-in: the client polls the bar once; listeners set the progress. */
    public int poll() {
        ProgressEvent e = new ProgressEvent(this);
        e.setProgress(percent);
        for (ProgresssListener l : new ArrayList<>(progressListeners)) {
            l.onProgress(e);
        }
        percent = e.getProgress();
        show("progress", percent);
        if (e.getText() != null) {
            show("progressText", e.getText());
        }
        return percent;
    }
}
