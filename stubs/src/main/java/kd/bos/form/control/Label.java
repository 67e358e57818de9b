// Stand-in for the host platform's label control (records the text it shows; takes click listeners as a button does).
package kd.bos.form.control;

public class Label extends Button {
    private String text;

    public String getText() { return text; }

    public void setText(String text) {
        this.text = text;
        show("text", text);
    }
}
