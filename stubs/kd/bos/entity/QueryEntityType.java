// Stand-in for the host platform: a query entity, which reads the rows of another entity.
package kd.bos.entity;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryEntityType extends MainEntityType {

    private final String baseEntity;

    public QueryEntityType(String name, String displayName, String alias, String baseEntity) {
        super(name, displayName, alias);
        this.baseEntity = baseEntity;
    }

    public DataSet getQueryDataSet(String selectFields, QFilter[] filters, String orderBys, boolean isLimitCount,
                                   int start, int limit) {
        DataSet all = QueryServiceHelper.queryDataSet(getName(), baseEntity, selectFields, filters, orderBys);
        return isLimitCount ? all.range(start, limit) : all;
    }
}
