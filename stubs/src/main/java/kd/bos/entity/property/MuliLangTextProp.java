// Stand-in for the host platform's multi-language text field property (value is an OrmLocaleValue).
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    private static final long serialVersionUID = 1L;

    public MuliLangTextProp() {
        this.propertyType = OrmLocaleValue.class;
        this.defaultValue = null;
    }

    @Override
    public Object newDefaultValue(DynamicObject owner) {
        return new OrmLocaleValue();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof OrmLocaleValue) {
            return value;
        }
        OrmLocaleValue v = new OrmLocaleValue();
        if (value instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
                v.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        } else {
            v.setLocaleValue(value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : String.valueOf(value));
        }
        return v;
    }
}
