// Stand-in for the host platform's event before a form opens (cancellable, with a message).
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends CancelEventArgs {
    private String cancelMessage;

    public PreOpenFormEventArgs(Object source, FormShowParameter formShowParameter) {
        super(formShowParameter);
    }

    public FormShowParameter getFormShowParameter() { return (FormShowParameter) getSource(); }
    public String getCancelMessage() { return cancelMessage; }
    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }
}
