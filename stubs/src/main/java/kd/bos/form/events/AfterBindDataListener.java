// Stand-in for the host platform's listener of a control's after-bind-data event.
package kd.bos.form.events;

public interface AfterBindDataListener {
    void afterBindData(AfterBindDataEvent e);
}
