// Stand-in for the host platform's filter column of a list's filter container (a field the user can filter by, with default values).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterField;

/**
 * Plain holder of a column's settings; getFilterField builds and keeps a FilterField from the name
 * and caption on its first call, so later changes to either don't reach it, and getFilterValues
 * uses the default-values list, else the single default, dropping null and blank values.
 */
public class FilterColumn {
    private String fieldName;
    private LocaleString caption;
    private String type;
    private boolean mustInput;
    private boolean entityField = true;
    private Object defaultValue;
    private List<Object> defaultValues = new ArrayList<>();
    private FilterField filterField;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isEntityField() {
        return entityField;
    }

    public void setEntityField(boolean entityField) {
        this.entityField = entityField;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues == null ? new ArrayList<>() : defaultValues;
    }

    public FilterField getFilterField() {
        if (filterField == null) {
            filterField = new FilterField(fieldName, caption, null);
        }
        return filterField;
    }

    public void setFilterField(FilterField filterField) {
        this.filterField = filterField;
    }

    /**
     * The values this column filters by: its default values, else its single default value; blank
     * values mean "no condition".
     */
    public List<Object> getFilterValues() {
        List<Object> values = new ArrayList<>();
        List<Object> source = new ArrayList<>(defaultValues);
        if (source.isEmpty() && defaultValue != null) {
            source.add(defaultValue);
        }
        for (Object value : source) {
            if (value != null && !"".equals(value.toString())) {
                values.add(value);
            }
        }
        return values;
    }
}
