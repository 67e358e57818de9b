// Stand-in for the host platform's design-time entry grid appearance (its column appearances).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.container.ContainerAp;

public class EntryAp extends ContainerAp<Object> {
    @Override
    protected String getType() {
        return "entryap";
    }
}
