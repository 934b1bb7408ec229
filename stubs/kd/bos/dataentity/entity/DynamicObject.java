// Stand-in for the host platform: a data object holding values by property name, each converted
// to its property's type on set. Dotted paths read through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    /** The names this object carries: set or loaded ones. */
    public Set<String> getCarriedNames() {
        return values.keySet();
    }

    public Object get(String path) {
        DynamicProperty property = type.getProperty(path);
        if (property == null) {
            int dot = path.indexOf('.');
            if (dot < 0) {
                throw new IllegalArgumentException("no property " + path + " in " + type.getName());
            }
            Object head = get(path.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
        }
        if ("refid".equals(property.getType())) {
            Object ref = get(property.getRefEntity());
            return ref == null ? 0L : ((DynamicObject) ref).getLong("id");
        }
        if (values.containsKey(path)) {
            return values.get(path);
        }
        if ("entry".equals(property.getType())) {
            DynamicObjectCollection rows = newCollection(property, this);
            values.put(path, rows);
            return rows;
        }
        return defaultValue(property.getType());
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("no property " + name + " in " + type.getName());
        }
        if ("refid".equals(property.getType())) {
            set(property.getRefEntity(), value);
            return;
        }
        values.put(name, convert(property, value));
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            return Long.parseLong((String) value);
        }
        return 0L;
    }

    public String getString(String path) {
        Object value = get(path);
        if (value instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    public Date getDate(String path) {
        return toDate(get(path));
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    private static Object defaultValue(String kind) {
        switch (kind) {
            case "long":
                return 0L;
            case "integer":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "text":
                return "";
            default:
                return null;
        }
    }

    static DynamicObjectCollection newCollection(DynamicProperty property, DynamicObject parent) {
        if (LocaleDynamicObjectCollection.ENTRY_NAME.equals(property.getName())) {
            return new LocaleDynamicObjectCollection(property.getEntryType(), parent);
        }
        return new DynamicObjectCollection(property.getEntryType(), parent);
    }

    private Object convert(DynamicProperty property, Object value) {
        switch (property.getType()) {
            case "text":
                return value == null ? null : value instanceof OrmLocaleValue
                        ? ((OrmLocaleValue) value).getLocaleValue() : value.toString();
            case "long":
                return value == null ? null : value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : toLong(value);
            case "integer":
                return value == null ? null : (int) toLong(value);
            case "decimal":
                return value == null ? null : new BigDecimal(value.toString());
            case "boolean":
                return toBoolean(value);
            case "date":
                return toDate(value);
            case "localetext":
                if (value == null || value instanceof OrmLocaleValue) {
                    return value;
                }
                OrmLocaleValue text = new OrmLocaleValue();
                text.setLocaleValue(value.toString());
                return text;
            case "ref":
                if (value == null || value instanceof DynamicObject) {
                    return value;
                }
                long id = toLong(value);
                return id == 0L ? null : reference(property.getRefEntity(), id);
            case "entry":
                DynamicObjectCollection rows = newCollection(property, this);
                if (value instanceof DynamicObjectCollection) {
                    if (((DynamicObjectCollection) value).getDynamicObjectType() == property.getEntryType()) {
                        return value;
                    }
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        DynamicObject copy = new DynamicObject(property.getEntryType());
                        for (String name : row.values.keySet()) {
                            if (property.getEntryType().getProperty(name) != null) {
                                copy.set(name, row.values.get(name));
                            }
                        }
                        rows.add(copy);
                    }
                }
                return rows;
            default:
                return value;
        }
    }

    /** The stored object of refEntity with this id, or an object carrying only the id. */
    public static DynamicObject reference(String refEntity, long id) {
        DynamicObject stored = DataStore.loadReference(refEntity, id);
        return stored != null ? stored : DataStore.idOnly(refEntity, id);
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.parseLong(((String) value).trim());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return 0L;
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0L;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
