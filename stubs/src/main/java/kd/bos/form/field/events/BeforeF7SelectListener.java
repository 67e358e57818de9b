// Stand-in for the host platform's listener of base-data picker (F7) openings.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
