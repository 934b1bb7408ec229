// Stand-in for the host platform: the in-memory database behind the service helpers. Each
// entity is a table of rows keyed by id; a row holds plain values (a reference as its id, a
// localized text as language to text, an entry as a list of rows). Stored rows are copies.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private DataStore() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }

    public static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        return type;
    }

    /**
     * Saves (insert true) or updates (only rows already stored) the objects; gives their ids. A new
     * row takes every property; a stored row is overwritten with the properties the object carries
     * (loaded or set), so an object loaded with a select list keeps the rest of the row.
     */
    public static synchronized Object[] save(DynamicObject[] objs, boolean insert) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : objs) {
            Map<Long, Map<String, Object>> table = table(obj.getDataEntityType().getName());
            long id = obj.getLong("id");
            if (id == 0L) {
                if (!insert) {
                    continue;
                }
                id = nextId();
                obj.set("id", id);
            }
            Map<String, Object> old = table.get(id);
            if (old == null && !insert) {
                continue;
            }
            boolean whole = old == null;
            Map<String, Object> row = whole ? new HashMap<>() : new HashMap<>(old);
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                DynamicProperty property = (DynamicProperty) p;
                if (!"refid".equals(property.getType()) && (whole || obj.getCarriedNames().contains(property.getName()))) {
                    row.put(property.getName(), toRaw(property, obj.get(property.getName())));
                }
            }
            table.put(id, row);
            ids.add(id);
        }
        return ids.toArray();
    }

    private static Object toRaw(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        switch (property.getType()) {
            case "ref":
                long id = ((DynamicObject) value).getLong("id");
                return id == 0L ? null : id;
            case "localetext":
                return new LinkedHashMap<>(((OrmLocaleValue) value).getValues());
            case "date":
                return new Date(((Date) value).getTime());
            case "entry":
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    if (entry.getLong("id") == 0L) {
                        entry.set("id", nextId());
                    }
                    Map<String, Object> row = new HashMap<>();
                    for (IDataEntityProperty p : property.getEntryType().getProperties()) {
                        DynamicProperty entryProperty = (DynamicProperty) p;
                        if (!"refid".equals(entryProperty.getType())) {
                            row.put(p.getName(), toRaw(entryProperty, entry.get(p.getName())));
                        }
                    }
                    rows.add(row);
                }
                return rows;
            default:
                return value;
        }
    }

    /** An object built from a stored row; select null loads every property. */
    public static DynamicObject toObject(DynamicObjectType type, Map<String, Object> raw, Set<String> select, int depth) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            String name = property.getName();
            if ("refid".equals(property.getType()) || select != null && !select.contains(name) && !"id".equals(name)) {
                continue;
            }
            Object value = raw.get(name);
            switch (property.getType()) {
                case "ref":
                    value = value == null ? null : depth == 0 ? DynamicObject.reference(property.getRefEntity(), (Long) value)
                            : idOnly(property.getRefEntity(), (Long) value);
                    break;
                case "localetext":
                    @SuppressWarnings("unchecked")
                    Map<String, String> texts = (Map<String, String>) value;
                    value = texts == null ? null : new OrmLocaleValue(texts);
                    break;
                case "date":
                    value = value == null ? null : new Date(((Date) value).getTime());
                    break;
                case "entry":
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                    if (value != null) {
                        @SuppressWarnings("unchecked")
                        List<Map<String, Object>> entryRows = (List<Map<String, Object>>) value;
                        entryRows.forEach(row -> rows.add(toObject(property.getEntryType(), row, null, depth)));
                    }
                    value = rows;
                    break;
                default:
                    break;
            }
            obj.set(name, value);
        }
        return obj;
    }

    /** An object of entity carrying only the id; a bare type where entity has no metadata. */
    public static DynamicObject idOnly(String entity, long id) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            type = new DynamicObjectType(entity);
            type.addProperty(new DynamicProperty("id", "long", null, null));
        }
        DynamicObject ref = new DynamicObject(type);
        ref.set("id", id);
        return ref;
    }

    /** The stored object of entity with this id, its own references holding only ids; or null. */
    public static synchronized DynamicObject loadReference(String entity, long id) {
        Map<String, Object> raw = TABLES.containsKey(entity) ? table(entity).get(id) : null;
        return raw == null ? null : toObject(type(entity), raw, null, 1);
    }

    public static synchronized Map<String, Object> row(String entity, Object id) {
        return table(entity).get(toLong(id));
    }

    /** The stored rows matching every filter, ordered ("f1,f2 desc") and cut to top (-1: all). */
    public static synchronized List<Map<String, Object>> rows(MainEntityType type, QFilter[] filters, String order, int top) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> raw : table(type.getName()).values()) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || matches(type, raw, f))) {
                result.add(raw);
            }
        }
        if (order != null && !order.trim().isEmpty()) {
            Comparator<Map<String, Object>> comparator = null;
            for (String part : order.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<Map<String, Object>> next = Comparator.comparing(
                        raw -> comparable(type, raw, words[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    next = next.reversed();
                }
                comparator = comparator == null ? next : comparator.thenComparing(next);
            }
            result.sort(comparator);
        }
        return top >= 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    public static synchronized int delete(MainEntityType type, QFilter[] filters) {
        List<Map<String, Object>> matched = rows(type, filters, null, -1);
        matched.forEach(raw -> table(type.getName()).remove(toLong(raw.get("id"))));
        return matched.size();
    }

    public static synchronized void deleteIds(String entity, Object[] ids) {
        Arrays.stream(ids).forEach(id -> table(entity).remove(toLong(id)));
    }

    /** A plain row: just the selected names, a reference as its id, a dotted name as its value. */
    public static DynamicObject toPlainRow(MainEntityType type, Map<String, Object> raw, List<String> names) {
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        for (String name : names) {
            String kind = property(type, name).getType();
            rowType.addProperty(new DynamicProperty(name, "ref".equals(kind) || "refid".equals(kind) ? "long" : kind, null,
                    property(type, name).getEntryType()));
        }
        DynamicObject row = new DynamicObject(rowType);
        for (String name : names) {
            Object value = path(type, raw, name);
            if (value instanceof Map) {
                value = ((Map<?, ?>) value).get(RequestContext.get().getLang().toString());
            }
            row.set(name, value);
        }
        return row;
    }

    public static List<String> names(String selectFields) {
        List<String> names = new ArrayList<>();
        for (String name : selectFields.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }

    /** The properties a select list loads: the first part of each name, with localized texts' rows. */
    public static Set<String> selection(MainEntityType type, String selectFields) {
        Set<String> select = new HashSet<>();
        for (String name : names(selectFields)) {
            String head = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
            DynamicProperty property = type.getProperty(head);
            if (property != null && "refid".equals(property.getType())) {
                head = property.getRefEntity();
            }
            select.add(head);
            if (property != null && "localetext".equals(property.getType())) {
                select.add("multilanguagetext");
            }
        }
        return select;
    }

    /** The property a dotted path ends on; "id" and "x_id" are longs. */
    private static DynamicProperty property(MainEntityType type, String path) {
        String[] parts = path.split("\\.");
        MainEntityType current = type;
        DynamicProperty property = null;
        for (int i = 0; i < parts.length; i++) {
            property = current.getProperty(parts[i]);
            if (property == null) {
                throw new IllegalArgumentException("no property " + path + " in " + type.getName());
            }
            if ("refid".equals(property.getType()) || "id".equals(parts[i]) || i == parts.length - 2 && "id".equals(parts[i + 1])) {
                return new DynamicProperty(parts[i], "long", null, null);
            }
            if (i < parts.length - 1) {
                current = type(property.getRefEntity());
            }
        }
        return property;
    }

    /** The stored value at a dotted path, reading referenced rows from the store. */
    private static Object path(MainEntityType type, Map<String, Object> raw, String path) {
        String[] parts = path.split("\\.");
        MainEntityType current = type;
        Map<String, Object> row = raw;
        for (int i = 0; i < parts.length; i++) {
            DynamicProperty property = current.getProperty(parts[i]);
            if (property == null) {
                throw new IllegalArgumentException("no property " + path + " in " + type.getName());
            }
            Object value = row.get("refid".equals(property.getType()) ? property.getRefEntity() : parts[i]);
            if (i == parts.length - 1 || value == null || i == parts.length - 2 && "id".equals(parts[i + 1])) {
                return value;
            }
            current = type(property.getRefEntity());
            row = table(current.getName()).get(toLong(value));
            if (row == null) {
                return null;
            }
        }
        return null;
    }

    private static boolean matches(MainEntityType type, Map<String, Object> raw, QFilter filter) {
        boolean result = matchesSelf(type, raw, filter);
        for (Object[] nest : filter.getNests()) {
            boolean next = matches(type, raw, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static boolean matchesSelf(MainEntityType type, Map<String, Object> raw, QFilter filter) {
        String kind = property(type, filter.getProperty()).getType();
        Comparable<Object> left = normalize(kind, path(type, raw, filter.getProperty()));
        Object value = filter.getValue();
        String cp = filter.getCP().trim().toLowerCase();
        switch (cp) {
            case "is null":
                return left == null || "".equals(left);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
                boolean found = values.stream().anyMatch(v -> left != null && v != null && left.compareTo(normalize(kind, v)) == 0);
                return found;
            case "like":
                // Only % becomes a wildcard here; SQL LIKE, which the platform's filters run as,
                // also takes _ as any one character.
                String regex = Arrays.stream(String.valueOf(value).split("%", -1)).map(Pattern::quote)
                        .reduce((a, b) -> a + ".*" + b).orElse("");
                return left != null && left.toString().matches(regex);
            default:
                Comparable<Object> right = normalize(kind, value);
                if (left == null || right == null) {
                    return "=".equals(cp) ? left == right : "!=".equals(cp) ? left != right : false;
                }
                int c = left.compareTo(right);
                switch (cp) {
                    case "=":
                        return c == 0;
                    case "!=":
                        return c != 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    default:
                        throw new IllegalArgumentException("unknown operator " + cp);
                }
        }
    }

    private static Comparable<Object> comparable(MainEntityType type, Map<String, Object> raw, String path) {
        return normalize(property(type, path).getType(), path(type, raw, path));
    }

    /** A value converted to the comparable form of a property type. */
    @SuppressWarnings("unchecked")
    private static Comparable<Object> normalize(String kind, Object value) {
        if (value == null) {
            return null;
        }
        Object result;
        switch (kind) {
            case "long":
            case "integer":
            case "ref":
                result = value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : toLong(value);
                break;
            case "decimal":
                result = new BigDecimal(value.toString());
                break;
            case "boolean":
                result = value instanceof Boolean ? value
                        : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
                break;
            case "date":
                result = ((Date) value).getTime();
                break;
            case "localetext":
                result = value instanceof Map ? ((Map<?, ?>) value).get(RequestContext.get().getLang().toString())
                        : value instanceof OrmLocaleValue ? ((OrmLocaleValue) value).getLocaleValue() : value.toString();
                break;
            default:
                result = value.toString();
        }
        return (Comparable<Object>) result;
    }

    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }
}
