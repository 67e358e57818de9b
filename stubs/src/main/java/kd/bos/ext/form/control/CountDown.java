// Stand-in for the host platform's countdown control (duration, started).
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CountDown extends Control {
    private int duration;

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void start() {
        show("started", duration);
    }
}
