// Stand-in for the host platform: plain-row queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries with plain rows built from stored rows: queryOne takes the first row or null,
 * queryDataSet wraps the rows with the selected names, and its algoKey argument is ignored here.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys) {
        MainEntityType type = DataStore.type(entityName);
        List<String> names = DataStore.names(selectFields);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        DataStore.rows(type, filters, orderBys, -1).forEach(raw -> rows.add(DataStore.toPlainRow(type, raw, names)));
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return new DataSet(DataStore.names(selectFields), query(entityName, selectFields, filters, orderBys));
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.row(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.rows(DataStore.type(entityName), filters, null, 1).isEmpty();
    }
}
