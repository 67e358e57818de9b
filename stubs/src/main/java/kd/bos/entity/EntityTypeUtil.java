// Stand-in for the host platform's entity-type helper: lists an entity's filterable fields (header, then entry fields).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityTypeUtil {

    /** Scalar and base-data fields of the header and of every entry (entry fields as "entry.field"). */
    public List<FilterField> getFilterFields(MainEntityType entityType) {
        List<FilterField> list = new ArrayList<>();
        collect(entityType, "", list);
        return list;
    }

    private static void collect(DynamicObjectType type, String prefix, List<FilterField> list) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), prefix + p.getName() + ".", list);
            } else if (p instanceof FieldProp && !((DynamicSimpleProperty) p).isPrimaryKey() || p instanceof BasedataProp) {
                LocaleString caption = p.getDisplayName() == null ? new LocaleString(p.getName()) : p.getDisplayName();
                list.add(new FilterField(p.getName(), prefix + p.getName(), caption, p));
            }
        }
    }
}
