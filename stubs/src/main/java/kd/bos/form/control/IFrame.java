// Stand-in for the host platform's iframe control (records the url it shows).
package kd.bos.form.control;

public class IFrame extends Control {
    private String src;

    public String getSrc() { return src; }

    public void setSrc(String src) {
        this.src = src;
        show("src", src);
    }
}
