// Stand-in for the host platform: writes data objects to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    /** Gives id 0 a new id, inserts rows not stored and writes the carried properties over stored ones. */
    public static Object[] save(DynamicObject[] dataEntities) {
        return DataStore.save(dataEntities, true);
    }

    /** Writes the carried properties over stored rows only; never inserts. */
    public static void update(DynamicObject[] dataEntities) {
        DataStore.save(dataEntities, false);
    }
}
