// Stand-in for the host platform's listener of list box clicks.
package kd.bos.form.control.events;

public interface ListboxClickListener {
    void listboxClick(ListboxEvent e);
}
