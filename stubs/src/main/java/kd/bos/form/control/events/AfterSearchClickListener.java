// Stand-in for the host platform's listener of filter container search clicks.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent e);
}
