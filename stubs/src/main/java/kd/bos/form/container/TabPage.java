// Stand-in for the host platform's tab page control.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Records page text, showing each change.
 */
public class TabPage extends Container {
    private String text;

    public String getText() { return text; }

    public void setText(String text) {
        this.text = text;
        show("text", text);
    }

    public void setText(LocaleString text) {
        this.text = text == null ? null : text.getLocaleValue();
        show("text", this.text);
    }
}
