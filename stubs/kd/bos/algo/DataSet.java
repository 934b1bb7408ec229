// Stand-in for the host platform: a read-once set of rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row> {

    private final List<String> names;
    private final List<DynamicObject> rows;

    public DataSet(List<String> names, List<DynamicObject> rows) {
        this.names = names;
        this.rows = rows;
    }

    /** The rows from start, at most limit of them. */
    public DataSet range(int start, int limit) {
        List<DynamicObject> part = new ArrayList<>();
        for (int i = start; i < rows.size() && part.size() < limit; i++) {
            part.add(rows.get(i));
        }
        return new DataSet(names, part);
    }

    /**
     * Unlike the platform's read-once DataSet, this stub can be iterated any number of times, and
     * its close does nothing.
     */
    @Override
    public Iterator<Row> iterator() {
        Iterator<DynamicObject> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                DynamicObject row = it.next();
                return new Row() {
                    @Override
                    public Object get(int index) {
                        return row.get(names.get(index));
                    }

                    @Override
                    public Object get(String field) {
                        return row.get(field);
                    }
                };
            }
        };
    }

    public void close() {
    }
}
