// Stand-in for the host platform's sub-entry (rows nested in an entry row) property.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
    private static final long serialVersionUID = 1L;
}
