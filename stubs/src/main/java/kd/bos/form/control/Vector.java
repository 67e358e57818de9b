// Stand-in for the host platform's icon (vector) control.
package kd.bos.form.control;

public class Vector extends Control {

    public void setFontClass(String fontClass) {
        show("fontClass", fontClass);
    }
}
