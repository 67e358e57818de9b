// Stand-in for the host platform's property collection of an entity type (ordered, looked up by name).
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    /** Property names are matched without regard to case, as the host's ORM does. */
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    private static String key(Object name) {
        return String.valueOf(name).toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean add(IDataEntityProperty p) {
        IDataEntityProperty old = byName.put(key(p.getName()), p);
        if (old != null) {
            super.remove(old);
        }
        return super.add(p);
    }

    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(key(name));
    }

    public boolean containsKey(String name) {
        return name != null && byName.containsKey(key(name));
    }

    @Override
    public boolean contains(Object o) {
        if (o instanceof String) {
            return byName.containsKey(key(o));
        }
        return super.contains(o);
    }

    @Override
    public boolean remove(Object o) {
        if (o instanceof String) {
            IDataEntityProperty p = byName.remove(key(o));
            return p != null && super.remove(p);
        }
        if (o instanceof IDataEntityProperty) {
            byName.remove(key(((IDataEntityProperty) o).getName()));
        }
        return super.remove(o);
    }
}
