// Stand-in for the host platform: entity types, read once from metadata/<name>.json on the
// classpath. A file holds displayName, alias, fields (name to type: text, long, integer, decimal,
// boolean, date, localetext, or ref:<entity>), entries (name to fields), operations (key to
// operation type) and, for a query entity, "query" naming the entity it reads.
package kd.bos.entity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        if (entityName == null) {
            return null;
        }
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            type = read(entityName);
            if (type != null) {
                TYPES.put(entityName, type);
            }
        }
        return type;
    }

    /** The operation declared under key, as a map whose "type" names the operation's type. */
    public static Map<String, Object> getDataEntityOperate(String entityName, String operationKey) {
        String type = getDataEntityType(entityName).getOperations().get(operationKey);
        if (type == null) {
            return null;
        }
        Map<String, Object> operate = new HashMap<>();
        operate.put("key", operationKey);
        operate.put("type", type);
        return operate;
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType read(String entityName) {
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityName + ".json");
        if (in == null) {
            return null;
        }
        Map<String, Object> meta;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            meta = new Gson().fromJson(reader, Map.class);
        } catch (Exception e) {
            throw new IllegalStateException("bad metadata of " + entityName, e);
        }
        String displayName = (String) meta.getOrDefault("displayName", entityName);
        String alias = (String) meta.getOrDefault("alias", entityName);
        String base = (String) meta.get("query");
        MainEntityType type;
        if (base != null) {
            MainEntityType baseType = getDataEntityType(base);
            type = new QueryEntityType(entityName, displayName, alias, base);
            baseType.getProperties().forEach(p -> type.addProperty((DynamicProperty) p));
            type.getAllEntities().putAll(baseType.getAllEntities());
        } else {
            type = new MainEntityType(entityName, displayName, alias);
            addFields(type, (Map<String, String>) meta.get("fields"));
            Map<String, Map<String, String>> entries = (Map<String, Map<String, String>>) meta.get("entries");
            if (entries != null) {
                entries.forEach((entryName, fields) -> {
                    EntityType entryType = new EntityType(entryName);
                    addFields(entryType, fields);
                    entryType.addProperty(new DynamicProperty("seq", "integer", null, null));
                    type.getAllEntities().put(entryName, entryType);
                    type.addProperty(new DynamicProperty(entryName, "entry", null, entryType));
                });
            }
        }
        Map<String, String> operations = (Map<String, String>) meta.get("operations");
        if (operations != null) {
            type.getOperations().putAll(operations);
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, Map<String, String> fields) {
        type.addProperty(new DynamicProperty("id", "long", null, null));
        if (fields == null) {
            return;
        }
        fields.forEach((name, kind) -> {
            if (kind.startsWith("ref:")) {
                type.addProperty(new DynamicProperty(name, "ref", kind.substring(4), null));
                type.addProperty(new DynamicProperty(name + "_id", "refid", name, null));
            } else {
                type.addProperty(new DynamicProperty(name, kind, null, null));
            }
        });
    }
}
