// Stand-in for the host platform's query filter: property, operator, value, plus and/or nests applied left to right.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Deep copy (nested filters are copied too, values are shared). */
    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return c;
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    /** Serialized (Base64 of Java serialization) form that fromSerializedString reads back. */
    public String toSerializedString() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException("QFilter value is not serializable: " + this, e);
        }
        return Base64.getEncoder().encodeToString(bos.toByteArray());
    }

    public static QFilter fromSerializedString(String s) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s.trim())))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            throw new IllegalArgumentException("not a serialized QFilter: " + s, e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (!nests.isEmpty()) {
            sb.append('(');
        }
        sb.append(property).append(' ').append(cp).append(' ').append(valueText(value));
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(' ').append(n.getFilter());
        }
        if (!nests.isEmpty()) {
            sb.append(')');
        }
        return sb.toString();
    }

    private static String valueText(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Collection) {
            return "(" + joinValues(((Collection<?>) v).toArray()) + ")";
        }
        if (v instanceof Object[]) {
            return "(" + joinValues((Object[]) v) + ")";
        }
        if (v instanceof String) {
            return "'" + v + "'";
        }
        return String.valueOf(v);
    }

    private static String joinValues(Object[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(valueText(a[i]));
        }
        return sb.toString();
    }

    /** One and/or step of a filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return "AND".equals(op);
        }
    }
}
