// Stand-in for the host platform: the type of a main entity, read from its metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    private final String displayName;
    private final String alias;
    private final Map<String, EntityType> entities = new LinkedHashMap<>();
    private final Map<String, String> operations = new LinkedHashMap<>();

    public MainEntityType(String name, String displayName, String alias) {
        super(name);
        this.displayName = displayName;
        this.alias = alias;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAlias() {
        return alias;
    }

    /** The entity's own fields: no id, no "_id" companions, no entries. */
    public Map<String, IDataEntityProperty> getFields() {
        return fieldsOf(this);
    }

    /** The fields of the entity and of all its entries. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = getFields();
        entities.values().forEach(entry -> fields.putAll(fieldsOf(entry)));
        return fields;
    }

    public Map<String, EntityType> getAllEntities() {
        return entities;
    }

    public Map<String, String> getOperations() {
        return operations;
    }

    private static Map<String, IDataEntityProperty> fieldsOf(EntityType type) {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            String kind = ((DynamicProperty) property).getType();
            String name = property.getName();
            if (!"id".equals(name) && !"seq".equals(name) && !"refid".equals(kind) && !"entry".equals(kind)) {
                fields.put(name, property);
            }
        }
        return fields;
    }
}
