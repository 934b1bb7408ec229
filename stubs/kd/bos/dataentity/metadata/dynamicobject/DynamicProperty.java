// Stand-in for the host platform: a property with its value type (text, long, integer, decimal,
// boolean, date, localetext, ref, refid, entry).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String type;
    /** The referenced entity of a ref or refid property; the reference's name for refid. */
    private final String refEntity;
    private final EntityType entryType;

    public DynamicProperty(String name, String type, String refEntity, EntityType entryType) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public EntityType getEntryType() {
        return entryType;
    }
}
