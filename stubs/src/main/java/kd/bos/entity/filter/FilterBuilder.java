// Stand-in for the host platform's builder that turns a filter condition into a QFilter and a readable description.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Builds the QFilter: the rows in order, each joined to the ones before by its logic (and / or). */
    public void buildFilter() {
        QFilter result = null;
        for (SimpleFilterRow row : rows()) {
            QFilter one = toQFilter(row);
            if (result == null) {
                result = one;
            } else if ("1".equals(row.getLogic())) {
                result = result.or(one);
            } else {
                result = result.and(one);
            }
        }
        qFilter = result;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** [0] the condition as a filter expression, [1] the same in words (field compare value, joined by 并且/或者). */
    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        StringBuilder desc = new StringBuilder();
        for (SimpleFilterRow row : rows()) {
            CompareTypeEnum type = compareType(row);
            if (script.length() > 0) {
                boolean or = "1".equals(row.getLogic());
                script.append(or ? " or " : " and ");
                desc.append(or ? " 或者 " : " 并且 ");
            }
            String values = valueText(row.getValue());
            script.append(row.getFieldName()).append(' ').append(type.getId());
            desc.append(caption(row.getFieldName())).append(' ').append(type.getName());
            if (type != CompareTypeEnum.ISNULL && type != CompareTypeEnum.ISNOTNULL) {
                script.append(' ').append(type == CompareTypeEnum.IN || type == CompareTypeEnum.NOTIN ? "(" + values + ")" : "'" + values + "'");
                desc.append(' ').append(values);
            }
        }
        return new String[]{script.toString(), desc.toString()};
    }

    private List<SimpleFilterRow> rows() {
        return condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow();
    }

    private static CompareTypeEnum compareType(SimpleFilterRow row) {
        CompareTypeEnum type = CompareTypeEnum.getById(row.getCompareType());
        if (type == null) {
            throw new IllegalArgumentException("unknown compare type " + row.getCompareType() + " on " + row.getFieldName());
        }
        return type;
    }

    private static QFilter toQFilter(SimpleFilterRow row) {
        CompareTypeEnum type = compareType(row);
        List<Object> values = row.getValue();
        switch (type) {
            case ISNULL:
            case ISNOTNULL:
                return new QFilter(row.getFieldName(), type.getId(), null);
            case IN:
            case NOTIN:
                return new QFilter(row.getFieldName(), type.getId(), values);
            case CONTAINS:
            case NOTCONTAINS:
                return new QFilter(row.getFieldName(), type.getId(), "%" + first(values) + "%");
            default:
                return new QFilter(row.getFieldName(), type.getId(), first(values));
        }
    }

    private static Object first(List<Object> values) {
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String valueText(List<Object> values) {
        StringBuilder text = new StringBuilder();
        if (values != null) {
            for (Object value : values) {
                if (text.length() > 0) {
                    text.append(',');
                }
                text.append(value);
            }
        }
        return text.toString();
    }

    private String caption(String fieldName) {
        if (entityType != null) {
            IDataEntityProperty prop = entityType.findProperty(fieldName);
            if (prop != null && prop.getDisplayName() != null) {
                return prop.getDisplayName().getLocaleValue();
            }
        }
        return fieldName;
    }
}
