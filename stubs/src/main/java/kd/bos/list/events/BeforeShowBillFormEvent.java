// Stand-in for the host platform's event before a list opens a bill (the plug-in can change the bill's show parameter).
package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.CancelEventArgs;

public class BeforeShowBillFormEvent extends CancelEventArgs {
    private final BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }
}
