// Stand-in for the host platform: id generation and counting over the in-memory store.
package kd.bos.orm;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DataStore.nextId();
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.nextId();
        }
        return ids;
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return DataStore.rows(DataStore.type(entityName), filters, null, -1).size();
    }
}
