// Stand-in for the host platform: a page's data model, handed in by the host.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IDataModel {

    IDataEntityType getDataEntityType();

    Object getValue(String name);

    void setValue(String name, Object value);
}
