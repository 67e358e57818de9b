// Stand-in for the host platform's event before a form closes (cancellable).
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventArgs {
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() { return checkDataChange; }
    public void setCheckDataChange(boolean checkDataChange) { this.checkDataChange = checkDataChange; }
}
