// Stand-in for the host platform's sub-entry type (rows nested in an entry row).
package kd.bos.entity;

public class SubEntryType extends EntryType {
    private static final long serialVersionUID = 1L;

    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
