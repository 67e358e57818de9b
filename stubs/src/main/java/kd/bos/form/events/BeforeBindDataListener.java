// Stand-in for the host platform's listener of a control's before-bind-data event.
package kd.bos.form.events;

public interface BeforeBindDataListener {
    void beforeBindData(BeforeBindDataEvent e);
}
