/*
 * A confirmation dialog: when the btnok button is clicked, it hands the text in eafc_reason back
 * to the view that opened it and then closes.
 */
package kd.eafc.collect.formplugin.catalogue;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 重排确认信息
 *
 */
public class ConfirmInfoFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            String reason = (String) this.getModel().getValue("eafc_reason");
            // Returning the reason before closing means the parent already has the value when the
            // dialog goes away; an empty reason field is returned as whatever the model holds for
            // it.
            this.getView().returnDataToParent(reason);
            // 关闭界面
            this.getView().close();
        }

    }
}
