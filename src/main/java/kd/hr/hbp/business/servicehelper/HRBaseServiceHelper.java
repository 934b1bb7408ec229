/*
 * Wraps the platform's data service helpers for one entity. Its name is held in the instance and
 * used by every overload that takes no entity name, and setEntityName retargets later calls. The
 * methods build empty objects and entry collections from metadata, load entities through
 * BusinessDataServiceHelper, and read rows through QueryServiceHelper in the queryOriginal
 * variants. Others build DataSets, check existence, count, save, update and delete. Single-result
 * methods take element 0 of an array or collection, and return null when it is empty. Private load
 * and delete overloads hold the calls shared by the public ones.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 提供实体操作的方法类。
 * <p>
 * 常规的新增、修改、查询、删除操作的方法集。
 */
public class HRBaseServiceHelper {
	
	/**
	 * Target entity for every overload without an entityName argument; it is not checked for null.
	 */
	private String	entityName;
	
	public HRBaseServiceHelper(String entityName) {
		this.entityName = entityName;
	}
	
	public String getEntityName() {
		return entityName;
	}
	
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	
	/**
	 * 创建一个实体分录，不保存在库。生成默认的实体。
	 * 
	 * @param entryEntity 分录
	 * @return
	 */
	public DynamicObject generateEmptyEntryDynamicObject(String entryEntity) {
		return generateEmptyEntryDynamicObject(getEntityName(), entryEntity);
	}
	
	/**
	 * 创建一个实体分录，不保存在库。生成默认的实体。
	 * 
	 * @param entityName  实体
	 * @param entryEntity 分录
	 * @return
	 */
	public DynamicObject generateEmptyEntryDynamicObject(String entityName, String entryEntity) {
		// The entry key is looked up among all entities of the main type. A key not found there
		// gives a null type, and createInstance then throws NullPointerException.
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
		EntityType type = mainType.getAllEntities().get(entryEntity);
		return (DynamicObject)type.createInstance();
	}
	
	/**
	 * 创建一个实体分录集合（DynamicObjectCollection）。生成默认的实体集合并与主实体进行关联。
	 * 
	 * @param dy          主实体
	 * @param entryEntity 分录
	 * @return 分录集合
	 */
	public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject dy, String entryEntity) {
		// The cast needs dy's data entity type to be a MainEntityType.
		MainEntityType mainType = (MainEntityType)dy.getDataEntityType();
		EntityType type = mainType.getAllEntities().get(entryEntity);
		// The new empty collection has dy as its parent and is set on dy under the entry key,
		// replacing any value held there.
		DynamicObjectCollection dyColl = new DynamicObjectCollection(type, dy);
		dy.set(entryEntity, dyColl);
		return dyColl;
	}
	
	/**
	 * 创建一个实体，不保存在库。生成默认的实体。
	 * 
	 * @return
	 */
	public DynamicObject generateEmptyDynamicObject() {
		return generateEmptyDynamicObject(getEntityName());
	}
	
	/**
	 * 创建一个实体，不保存在库。生成默认的实体。
	 * 
	 * @param entityName 实体名称
	 * @return
	 */
	public DynamicObject generateEmptyDynamicObject(String entityName) {
		return BusinessDataServiceHelper.newDynamicObject(entityName);
	}
	
	/**
	 * 通过主键ID，从库中生成对应的实体。
	 * 
	 * @param pk               主键ID
	 * @param selectProperties 查询的属性
	 * @return
	 */
	public DynamicObject generateDynamicObject(Object pk, String selectProperties) {
		return generateDynamicObject(getEntityName(), pk, selectProperties);
	}
	
	/**
	 * 通过实体，从库中生成对应的实体。
	 * 
	 * @param dobj             查询的实体
	 * @param selectProperties 查询的属性
	 * @return
	 */
	public DynamicObject generateDynamicObject(DynamicObject dobj, String selectProperties) {
		return generateDynamicObject(getEntityName(), dobj, selectProperties);
	}
	
	/**
	 * 通过实体，从库中生成对应的实体。
	 * 
	 * @param entityName       实体名称
	 * @param dobj             查询的实体
	 * @param selectProperties 查询的属性
	 * @return
	 */
	public DynamicObject generateDynamicObject(String entityName, DynamicObject dobj, String selectProperties) {
		// Only dobj's primary key is used; its other values are ignored and the object is read
		// again by key.
		return generateDynamicObject(entityName, dobj.getPkValue(), selectProperties);
	}
	
	/**
	 * 通过主键ID，从库中生成对应的实体。
	 * 
	 * @param entityName       实体名称
	 * @param pk               主键ID
	 * @param selectProperties 查询的属性
	 * @return
	 */
	public DynamicObject generateDynamicObject(String entityName, Object pk, String selectProperties) {
		return BusinessDataServiceHelper.loadSingle(pk, entityName, selectProperties);
	}
	
	/**
	 * 更新数据。
	 *
	 * @param dobj 实体
	 */
	@Deprecated
	public Object updateOne(DynamicObject dobj) {
		// The save is one element long, so index 0 of the result holds dobj's key.
		Object[] pks = SaveServiceHelper.save(new DynamicObject[] { dobj });
		return pks[0];
	}
	
	@Deprecated
	public Object[] update(DynamicObject[] dobjs) {
		return SaveServiceHelper.save(dobjs);
	}

	/**
	 * 更新数据。
	 *
	 * @param dobjs
	 */
	public void updateDatas(DynamicObject[] dobjs) {
		// Goes through SaveServiceHelper.update and returns nothing, unlike the deprecated methods
		// above, which call save and return keys.
		SaveServiceHelper.update(dobjs);
	}

	public void updateDataOne(DynamicObject dobj) {
		SaveServiceHelper.update(new DynamicObject[] { dobj });
	}
	
	public DynamicObject queryOne(Object pk) {
		return BusinessDataServiceHelper.loadSingle(pk, getEntityName());
	}
	
	public DynamicObject queryOne(String selectProperties, Object pk) {
		// Matches on the id field and delegates to the array overload.
		QFilter filter = new QFilter("id", "=", pk);
		return queryOne(selectProperties, new QFilter[] { filter });
	}
	
	public DynamicObject queryOne(String selectProperties, QFilter filter) {
		return queryOne(selectProperties, new QFilter[] { filter });
	}
	
	public DynamicObject queryOne(QFilter[] filters) {
		// The private load selects only the id property, so the returned object is loaded with
		// that single field.
		DynamicObject[] dobjs = load(getEntityName(), filters);
		if (dobjs.length > 0) {
			return dobjs[0];
		}
		return null;
	}
	
	public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
		// No order is given, so among several matches the first is whichever the load returns
		// first.
		DynamicObject[] dobjs = BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters);
		if (dobjs.length > 0) {
			return dobjs[0];
		}
		return null;
	}
	
	/**
	 * 查询一个实体，可定义排序。返回第一个实体。
	 * 
	 * @param selectProperties
	 * @param filters
	 * @param order
	 * @return
	 */
	public DynamicObject queryOne(String selectProperties, QFilter[] filters, String order) {
		DynamicObject[] dobjs = BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters, order);
        if (dobjs.length > 0) {
            return dobjs[0];
        }
		return null;
	}

	/**
	 * 通过id获得对应的单个数据
	 * @param selectProperties
	 * @param pk
	 * @return
	 */
	public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
		// Unlike queryOne, the queryOriginal methods read through QueryServiceHelper instead of
		// loading entities with BusinessDataServiceHelper.
		QFilter filter = new QFilter("id", "=", pk);
		return queryOriginalOne(selectProperties, new QFilter[] { filter });
	}
	
	public DynamicObject queryOriginalOne(String selectProperties, QFilter filter) {
		return queryOriginalOne(selectProperties, new QFilter[] { filter });
	}

	/**
	 * 通过过滤条件获得对应的单个数据
	 * @param selectFields
	 * @param filters
	 * @return
	 */
	public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
		return QueryServiceHelper.queryOne(this.getEntityName(), selectFields, filters);
	}
	
	/**
	 * 通过过滤条件获得对应的单个数据，可定义排序，返回第一条。
	 * @param selectFields
	 * @param filters
	 * @param orderBys
	 * @return
	 */
	public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBys) {
		// The full ordered result is queried and only its first row is kept; null when there are
		// no rows.
		DynamicObjectCollection collection = QueryServiceHelper.query(this.getEntityName(), selectFields,
				filters, orderBys);
		if(collection.size() > 0)
			return collection.get(0);
		return null;
	}
	
	public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
		return QueryServiceHelper.query(getEntityName(), selectFields, filters);
	}
	
	public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
		DynamicObjectCollection dyColl = queryOriginalCollection(selectFields, filters);
		// Copies the rows into an array of the same size, keeping their order; an empty result
		// gives a zero-length array.
		DynamicObject[] dys = new DynamicObject[dyColl.size()];
		int size = dyColl.size();
		for (int i = 0; i < size; i++) {
			dys[i] = dyColl.get(i);
		}
		return dys;
	}
	
	public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBys) {
		DynamicObjectCollection dyColl = queryOriginalCollection(selectFields, filters, orderBys);
		DynamicObject[] dys = new DynamicObject[dyColl.size()];
		int size = dyColl.size();
		for (int i = 0; i < size; i++) {
			dys[i] = dyColl.get(i);
		}
		return dys;
	}
	
	public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBys) {
		return QueryServiceHelper.query(getEntityName(), selectFields, filters, orderBys);
	}
	
	/**
	 * This overload and query(filters, orderBys) select only id; the overloads with
	 * selectProperties load other fields.
	 */
	public DynamicObject[] query(QFilter[] filters) {
		return load(getEntityName(), filters);
	}
	
	public DynamicObject[] query(String selectProperties, QFilter[] filters) {
		return BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters);
	}
	
	/**
	 * 查询实体，可定义排序。
	 * 
	 * @param filters
	 * @param orderBys
	 * @return
	 */
	public DynamicObject[] query(QFilter[] filters, String orderBys) {
		return load(getEntityName(), filters, orderBys);
	}
	
	/**
	 * 查询实体，可定义排序。
	 * 
	 * @param selectProperties
	 * @param filters
	 * @param orderBys
	 * @return
	 */
	public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys) {
		return load(getEntityName(), selectProperties, filters, orderBys);
	}
	
	/**
	 * 查询实体，可定义排序。
	 * 
	 * @param selectProperties
	 * @param filters
	 * @param orderby
	 * @param top
	 * @return
	 */
	public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderby, int top) {
		// top is passed unchanged, together with the order, to the load overload that accepts it.
		return load(getEntityName(), selectProperties, filters, orderby, top);
	}
	
	/**
	 * 获取指定实体的数据集，此数据集不局限于本实体，可以带来其他实体的数据
	 * 
	 * @param selectFields
	 *            获取的字段
	 * @param filters
	 *            过滤条件
	 * @param orderBys
	 *            排序条件
	 * @param isLimitCount
	 *            是否限制条数
	 * @param start
	 *            起始位置
	 * @param limit
	 *            查询条数
	 * @return
	 */
	public DataSet queryMultiEntityDataSet(String selectFields, QFilter[] filters, String orderBys,
			boolean isLimitCount, int start, int limit) {
		// The entity's metadata must be a QueryEntityType for the cast. A null lookup returns null
		// instead of a DataSet.
		QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(this.getEntityName());
		if (queryEntityType == null)
			return null;
		return queryEntityType.getQueryDataSet(selectFields, filters, orderBys, isLimitCount, start, limit);
	}
	
	/**
	 * 查询dataset，并指定算子。
	 * 
	 * @param algoKey
	 * @param selectFields
	 * @return
	 */
	public DataSet queryDataSet(String algoKey, String selectFields) {
		// Null filters and null order are passed, so only selectFields and algoKey shape the
		// DataSet.
		return QueryServiceHelper.queryDataSet(algoKey, getEntityName(), selectFields, null, null);
	}
	
	/**
	 * 查询dataset，并指定算子。
	 * 
	 * @param algoKey
	 * @param selectFields
	 * @param orderBys
	 * @return
	 */
	public DataSet queryDataSet(String algoKey, String selectFields, String orderBys) {
		return QueryServiceHelper.queryDataSet(algoKey, getEntityName(), selectFields, null, orderBys);
	}
	
	/**
	 * 查询dataset，并指定算子。
	 * 
	 * @param algoKey
	 * @param selectFields
	 * @param filters
	 * @return
	 */
	public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
		return QueryServiceHelper.queryDataSet(algoKey, getEntityName(), selectFields, filters, null);
	}
	
	/**
	 * 查询dataset，并指定算子。
	 * 
	 * @param algoKey
	 * @param selectFields
	 * @param filters
	 * @param orderBys
	 * @return
	 */
	public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys) {
		return QueryServiceHelper.queryDataSet(algoKey, getEntityName(), selectFields, filters, orderBys);
	}

	/**
	 * 判断主键id是否已在数据库中存在。
	 * 
	 * @param pk
	 * @return
	 */
	public boolean isExists(Object pk) {
		// Checks by primary key; the filter overloads below check whether any row matches.
		return QueryServiceHelper.exists(getEntityName(), pk);
	}
	
	/**
	 * 判断filter是否有符合的实体。
	 * 
	 * @param filter
	 * @return
	 */
	public boolean isExists(QFilter filter) {
		return isExists(new QFilter[] { filter });
	}
	
	/**
	 * 判断filter是否有符合的实体。
	 * 
	 * @param filters
	 * @return
	 */
	public boolean isExists(QFilter[] filters) {
		return QueryServiceHelper.exists(getEntityName(), filters);
	}
	
	/**
	 * 根据 id 删除对应的实体。
	 * 
	 * @param pk
	 */
	public void deleteOne(Object pk) {
		delete(getEntityName(), pk);
	}
	
	/**
	 * 根据 id 集合删除对应的实体列表。
	 * 
	 * @param pks 主键列表
	 */
	public void delete(Object[] pks) {
		delete(getEntityName(), pks);
	}
	
	/**
	 * 根据过滤条件删除对应的实体列表。
	 * 
	 * @param filters 过滤条件
	 */
	public int deleteByFilter(QFilter[] filters) {
		return delete(getEntityName(), filters);
	}
	
	/**
	 * 保存数据。
	 *
	 * @param dobj 实体
	 * @return pk主键ID
	 */
	public Object saveOne(DynamicObject dobj) {
		// Returns the key at index 0 of the one-element save.
		Object[] pks = SaveServiceHelper.save(new DynamicObject[] { dobj });
		return pks[0];
	}
	
	public Object[] save(DynamicObject[] dobjs) {
		return SaveServiceHelper.save(dobjs);
	}
	
	public Object[] save(DynamicObjectCollection dobjColl) {
		// A null or empty collection skips the save and returns null rather than an empty array.
		// Otherwise the items are copied in order and saved in one call.
		Object[] result = null;
		if (dobjColl != null) {
			int size = dobjColl.size();
			if (size > 0) {
				DynamicObject[] dobjs = new DynamicObject[size];
				for (int i = 0; i < size; i++) {
					dobjs[i] = dobjColl.get(i);
				}
				result = SaveServiceHelper.save(dobjs);
			}
		}
		return result;
	}
	
	/**
	 * 查询实体满足条件的数量。
	 * 
	 * @param entityName
	 * @param filters
	 * @return
	 */
	public int count(String entityName, QFilter[] filters) {
		// Counts the entityName argument, not the instance's entity. The query key is
		// QueryServiceHelper. plus the name, for example QueryServiceHelper.abc for abc.
		ORM orm = ORM.create();
		return orm.count("QueryServiceHelper." + entityName, entityName, filters);
	}
	
	private DynamicObject[] load(String entityName, QFilter[] filters) {
		// Selects only id and is shared by queryOne(QFilter[]) and query(QFilter[]).
		return BusinessDataServiceHelper.load(entityName, "id", filters);
	}
	
	private DynamicObject[] load(String entityName, QFilter[] filters, String orderBys) {
		return BusinessDataServiceHelper.load(entityName, "id", filters, orderBys);
	}
	
	private DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBys) {
		return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBys);
	}
	
	private DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderby,
			int top) {
		return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderby, top);
	}
	
	private void delete(String entityName, Object pk) {
		// Wraps the single key in an array and deletes through the entity's metadata type.
		Object[] pks = { pk };
		IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
		DeleteServiceHelper.delete(dt, pks);
	}
	
	private void delete(String entityName, Object[] pks) {
		IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
		DeleteServiceHelper.delete(dt, pks);
	}
	
	/**
	 * Hands the int returned by the filter-based delete back to deleteByFilter.
	 */
	private int delete(String entityName, QFilter[] filters) {
		return DeleteServiceHelper.delete(entityName, filters);
	}
	
	public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
		return loadDynamicObjectArray(getEntityName(), filters);
	}
	
	/**
	 * 先按过滤条件查出主键，再按主键加载完整实体。
	 * 
	 * @param entityName
	 * @param filters
	 * @return
	 */
	public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters) {
		DataSet ds = null;
		List<Object> listIds = new ArrayList<>();
		// First pass: only ids are queried into a DataSet, and the finally block closes it even if
		// reading the rows throws.
		try {
			ds = QueryServiceHelper.queryDataSet("BusinessDataServiceHelper.LoadFromCache", entityName, "id", filters,
					null);
			// Column 0 is id, since it is the only selected field.
			ds.forEach(row -> listIds.add(row.get(0)));
		}
		finally {
			if (ds != null)
				ds.close();
		}
		// Second pass: full objects are loaded for the collected ids by metadata type. When
		// nothing matched, an empty key array is passed.
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		return BusinessDataServiceHelper.load(listIds.toArray(new Object[listIds.size()]), type);
	}
	
	public DynamicObject loadDynamicObject(QFilter filter) {
		return loadDynamicObject(new QFilter[] { filter });
	}
	
	public DynamicObject loadDynamicObject(QFilter[] filters) {
		// Element 0 of the loaded array, or null when the filters match nothing.
		DynamicObject[] dobjs = loadDynamicObjectArray(getEntityName(), filters);
		if (dobjs.length > 0) {
			return dobjs[0];
		}
		return null;
	}
	
	public DynamicObject loadSingle(Object pk) {
		return loadSingle(getEntityName(), pk);
	}
	
	public DynamicObject loadSingle(String entityName, Object pk) {
		// Loads by key with the entity's DynamicObjectType instead of a field list.
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		return BusinessDataServiceHelper.loadSingle(pk, type);
	}
	
	public DynamicObject[] loadDynamicObjectArray(Object[] pkArray) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(getEntityName());
		// Same load by metadata type for a key array, against the instance's entity.
		return BusinessDataServiceHelper.load(pkArray, type);
	}
	
	public DynamicObject[] loadDynamicObjectArray(String entityName, Object[] pkArray) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		return BusinessDataServiceHelper.load(pkArray, type);
	}
}
