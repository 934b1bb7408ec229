// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

public interface Row {

    Object get(int index);

    Object get(String field);
}
