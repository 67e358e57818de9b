// Stand-in for the host platform's builder of an entity's filter columns (one description per field of the entity).
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public final class FormTreeBuilder {
    private FormTreeBuilder() {
    }

    /** One column description (fieldName, caption, type) per field of the header and its entries. */
    public static List<Map<String, Object>> buildFilterColumns(MainEntityType entityType, FilterFieldBuildOption option) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (Map.Entry<String, IDataEntityProperty> field : entityType.getAllFields().entrySet()) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", field.getKey());
            column.put("caption", field.getValue().getDisplayName() == null ? field.getKey()
                    : field.getValue().getDisplayName().getLocaleValue());
            column.put("type", field.getValue().getClass().getSimpleName());
            columns.add(column);
        }
        return columns;
    }
}
