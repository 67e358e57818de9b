// Stand-in for the host platform's cancellable event before a control click.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventArgs;

public class BeforeClickEvent extends CancelEventArgs {
    public BeforeClickEvent(Object source) {
        super(source);
    }
}
