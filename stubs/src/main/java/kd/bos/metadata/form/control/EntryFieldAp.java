// Stand-in for the host platform's design-time field appearance inside an entry grid.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
    @Override
    protected String getType() {
        return "entryfieldap";
    }
}
