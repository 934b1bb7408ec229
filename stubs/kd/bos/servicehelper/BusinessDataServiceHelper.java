// Stand-in for the host platform: loads data objects from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Loads data objects from the in-memory store: single loads by key give null when no row exists,
 * the load by keys drops missing keys, and filtered loads default to no order and a top of -1.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(DataStore.type(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, DataStore.type(entityName));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        Map<String, Object> raw = DataStore.row(type.getName(), pk);
        return raw == null ? null : DataStore.toObject(type, raw, null, 0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObject[] objs = load(entityName, selectProperties, new QFilter[] {new QFilter("id", "=", pk)});
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = loadSingle(pk, type);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return objs.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int top) {
        MainEntityType type = DataStore.type(entityName);
        Set<String> select = DataStore.selection(type, selectProperties);
        return DataStore.rows(type, filters, orderBy, top).stream()
                .map(raw -> DataStore.toObject(type, raw, select, 0)).toArray(DynamicObject[]::new);
    }
}
