// Stand-in for the host platform: deletes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static void delete(IDataEntityType type, Object[] pks) {
        DataStore.deleteIds(type.getName(), pks);
    }

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(DataStore.type(entityName), filters);
    }
}
