// Stand-in for the host platform's form plug-in contract (what a view drives).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {

    void setView(IFormView view);

    IFormView getView();

    void initialize();

    void registerListener(EventObject e);

    void closedCallBack(ClosedCallBackEvent e);

    void confirmCallBack(MessageBoxClosedEvent e);
}
