// Stand-in for the platform's DynamicObject: a record of one entity type over a property map.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * A record holds its properties in the order they were set. A reference is a nested record and an
 * entry is a {@link DynamicObjectCollection}; dotted names walk through references.
 */
public class DynamicObject {

    private final MainEntityType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /**
     * Reads a property; "a.b" reads b of the record that a refers to, or null when a is empty.
     */
    public Object get(String name) {
        if (values.containsKey(name) || !name.contains(".")) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        Object ref = values.get(name.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
    }

    /** Reads the index-th property in the order the record holds them. */
    public Object get(int index) {
        return new ArrayList<>(values.values()).get(index);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    /** A reference reads as its id, an empty value as 0. */
    public long getLong(String name) {
        String value = getString(name);
        return value == null || value.isEmpty() ? 0L : new BigDecimal(value).longValue();
    }

    /** true for Boolean true and for the texts "1" and "true". */
    public boolean getBoolean(String name) {
        String value = getString(name);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Date ? (Date) value : null;
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** An absent entry reads as a new empty collection that is kept on this record. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(new MainEntityType(name));
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** A deep copy: nested records, entries and dates are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> copy.values.put(name, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(source.getType());
            source.forEach(row -> copy.add(row.copy()));
            return copy;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }
}
