// Stand-in for the host platform's event after a control bound its data.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterBindDataEvent extends EventObject {
    public AfterBindDataEvent(Object source) {
        super(source);
    }
}
