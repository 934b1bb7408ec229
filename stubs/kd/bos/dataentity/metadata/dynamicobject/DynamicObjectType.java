// Stand-in for the host platform: a data entity type holding named, typed properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
        collection.addAll(properties.values());
        return collection;
    }

    public IDataEntityProperty findProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
