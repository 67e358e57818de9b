// Stand-in for the host platform's design-time field (id and key of an entity field).
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.AbstractElement;

public abstract class Field<T> extends AbstractElement {
    /** The field's kind as the metadata JSON names it. */
    public abstract String getKind();
}
