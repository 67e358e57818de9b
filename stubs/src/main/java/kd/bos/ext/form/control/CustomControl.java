// Stand-in for the host platform's custom (client-side component) control: records the data sent to it.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        show("data", data);
    }

    public Object getData() { return data; }
}
