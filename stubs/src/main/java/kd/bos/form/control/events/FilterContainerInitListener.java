// Stand-in for the host platform's listener of filter container initialisation.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent e);
}
