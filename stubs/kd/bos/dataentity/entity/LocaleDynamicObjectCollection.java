// Stand-in for the host platform: the "multilanguagetext" entry, rows of localeid and the
// localized fields.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {

    public static final String ENTRY_NAME = "multilanguagetext";

    public LocaleDynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        super(type, parent);
    }
}
