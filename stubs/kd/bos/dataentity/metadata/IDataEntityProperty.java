// Stand-in for the host platform: one property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
