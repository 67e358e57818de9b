// Stand-in for the host platform's filterable field of an entity (name, caption, property).
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {
    private final String fieldName;
    private final String fullFieldName;
    private final LocaleString caption;
    private final IDataEntityProperty fieldProp;

    public FilterField(String fieldName, LocaleString caption, IDataEntityProperty fieldProp) {
        this(fieldName, fieldName, caption, fieldProp);
    }

    public FilterField(String fieldName, String fullFieldName, LocaleString caption, IDataEntityProperty fieldProp) {
        this.fieldName = fieldName;
        this.fullFieldName = fullFieldName;
        this.caption = caption;
        this.fieldProp = fieldProp;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    /** True when the field has no stored column (its property's alias is empty). */
    public boolean isFieldPropAliasEmpty() {
        return fieldProp == null || fieldProp.getAlias() == null || fieldProp.getAlias().isEmpty();
    }
}
