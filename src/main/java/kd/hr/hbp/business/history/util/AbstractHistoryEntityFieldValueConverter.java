/*
 * Builds unsaved history-entity records from a main entity's form model or data object, and copies
 * stored history records back into a form model or into new data objects. Subclasses supply the
 * entity type and the name of the main-entity link field through the two protected getters. Each
 * public method looks up the history entities registered for that type, or takes them from the
 * caller, and copies values between fields that share a name on both sides. When a history entity
 * has no field with the main-entity field's name, the link is stored in its "bo" field instead.
 * Entry collections are rebuilt as new rows with freshly generated ids and sequence numbers.
 */
package kd.hr.hbp.business.history.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public abstract class AbstractHistoryEntityFieldValueConverter {

	/**
	 * Value returned by getEntityType unless a subclass overrides the getter, in which case the
	 * override is used and this field is never read.
	 */
	private String entityType;

	private String mainEntityField;

	/**
	 * Returns a map keyed by history entity number, with one new record per registered history
	 * entity, filled from the form model's values for the fields both entities share. If no entity
	 * type is configured, the map is empty.
	 */
	public Map<String, DynamicObject> assembleHistoryDynamicObjectFromDataModle(IDataModel dataModel) {

		String entityType = this.getEntityType();
		if (HRStringUtils.isEmpty(entityType)) {
			return new HashMap<>();
		}

		List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);

		// The model's data entity type must be a MainEntityType, or this cast throws.
		MainEntityType mainEntityType = (MainEntityType) dataModel.getDataEntityType();
		List<String> pageFieldsNameList = HistoryEntityUtils.getFieldsNameList(mainEntityType);

		Map<String, DynamicObject> result = Maps.newHashMapWithExpectedSize(historyEntityModels.size());
		for (HistoryEntityModel historyEntityModel : historyEntityModels) {
			String hisEntityNumber = historyEntityModel.getHisEntityNumber();
			MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
			List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);

			DynamicObject hisDyn = this.getHisDynamicObjectFromDataModel(dataModel, pageFieldsNameList, fieldsNameList, hisEntityNumber);
			result.put(hisEntityNumber, hisDyn);
		}

		return result;
	}

	/**
	 * Builds one history record for the given history entity number without consulting the
	 * register, so the entity type need not be set. The main-entity field is still needed to fill
	 * "bo".
	 */
	public DynamicObject assembleHistoryDynamicObjectFromDynamicObject(String hisEntityNumber,DynamicObject dyn) {
		MainEntityType mainEntityType = (MainEntityType) dyn.getDataEntityType();
		List<String> pageFieldsNameList = HistoryEntityUtils.getFieldsNameList(mainEntityType);

		MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
		List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);

		DynamicObject hisDyn = this.getHisDynamicObjectFromDataModel(dyn, pageFieldsNameList, fieldsNameList, hisEntityNumber);

		return hisDyn;
	}

	
	/**
	 * Same as the form-model map variant but reads from a data object, skipping the compare-ignore
	 * keys. Unlike that variant, it has no guard against an empty entity type.
	 */
	public Map<String, DynamicObject> assembleHistoryDynamicObjectFromDynamicObject(DynamicObject dyn) {
		List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(this.getEntityType());

		Map<String, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(historyEntityModels.size());
		for (HistoryEntityModel historyEntityModel : historyEntityModels) {
			String hisEntityNumber = historyEntityModel.getHisEntityNumber();
			MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
			List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);

			// The main entity's field list is the same on every pass; it is recomputed for each
			// history entity.
			MainEntityType mainEntityType = (MainEntityType) dyn.getDataEntityType();
			List<String> pageFieldsNameList = HistoryEntityUtils.getFieldsNameList(mainEntityType);
			DynamicObject hisDyn = this.getHisDynamicObjectFromDataModel(dyn, pageFieldsNameList, fieldsNameList, hisEntityNumber);

			resultMap.put(hisEntityNumber, hisDyn);
		}

		return resultMap;
	}

	
	
	/**
	 * The caller chooses which history entities to build. Because the map is keyed by entity
	 * number, a duplicate number keeps only the record built last.
	 */
	public Map<String, DynamicObject> assembleHistoryDynamicObjectFromDynamicObject(DynamicObject dyn,List<HistoryEntityModel> historyEntityModels) {

		Map<String, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(historyEntityModels.size());
		for (HistoryEntityModel historyEntityModel : historyEntityModels) {
			String hisEntityNumber = historyEntityModel.getHisEntityNumber();
			MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
			List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);

			MainEntityType mainEntityType = (MainEntityType) dyn.getDataEntityType();
			List<String> pageFieldsNameList = HistoryEntityUtils.getFieldsNameList(mainEntityType);
			DynamicObject hisDyn = this.getHisDynamicObjectFromDataModel(dyn, pageFieldsNameList, fieldsNameList, hisEntityNumber);

			resultMap.put(hisEntityNumber, hisDyn);
		}

		return resultMap;
	}
	
	/**
	 * For each registered history entity, loads one record with datastatus "1" linked to the given
	 * id and writes its values into the form model. Returns early if the entity type or the main
	 * field is empty, and a history entity with no matching record leaves the model untouched.
	 */
	public void assembleHistoryDynamicObjectToDataModle(IDataModel dataModel, Long mainEntityDataId) {

		String entityType = this.getEntityType();
		String mainEntityField = this.getMainEntityField();
		if (HRStringUtils.isEmpty(entityType) || HRStringUtils.isEmpty(mainEntityField)) {
			return;
		}

		List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);
		MainEntityType mainEntityType = (MainEntityType) dataModel.getDataEntityType();
		List<String> pageFieldsNameList = HistoryEntityUtils.getFieldsNameList(mainEntityType);

		// One status filter is shared by the queries for all history entities.
		QFilter statusFilter = new QFilter("datastatus", "=", "1");
		for (HistoryEntityModel historyEntityModel : historyEntityModels) {
			String hisEntityNumber = historyEntityModel.getHisEntityNumber();
			MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
			List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
			// The query selects the comma-joined field list, so ["id","bsed","bsled"] becomes
			// "id,bsed,bsled".
			String fieldsNameString = this.changeListToString(fieldsNameList);
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
			QFilter entityFilter = null;

			// history entities without the main entity field reference it through "bo"
			if (fieldsNameList.contains(mainEntityField)) {
				entityFilter = new QFilter(mainEntityField, "=", mainEntityDataId);
			} else {
				entityFilter = new QFilter("bo", "=", mainEntityDataId);
			}
			DynamicObject dyn = serviceHelper.queryOne(fieldsNameString, new QFilter[] { statusFilter, entityFilter });

			if (Objects.nonNull(dyn)) {

				// Each history entity stores its range in "bsed" and "bsled", while the page names
				// its own start and end fields through the model. Each date is copied only if the
				// page has that field.
				String bsedField = historyEntityModel.getBsedFieldName();
				if (pageFieldsNameList.contains(bsedField)) {
					dataModel.setValue(bsedField, dyn.get("bsed"));
				}

				String bsledField = historyEntityModel.getBsledFieldName();
				if (pageFieldsNameList.contains(bsledField)) {
					dataModel.setValue(bsledField, dyn.get("bsled"));
				}

				// The remaining shared fields follow. Null history values are skipped, so such
				// page fields keep what they held.
				this.setDateToDateModel(dyn, fieldsNameList, pageFieldsNameList, dataModel);

			}
		}

	}

	
	/**
	 * Batch form: builds one new object of entityNumber per id and fills it from history records
	 * with datastatus "1" across all registered history entities. Ids with no history record still
	 * yield a blank object. Duplicate ids collapse into one object, and the result follows HashMap
	 * order, not the order of the input list.
	 */
	public List<DynamicObject> assembleHistoryDynamicObjectToDynamicObject(String entityNumber, List<Long> mainEntityDataIdList) {

		String entityType = this.getEntityType();
		String mainEntityField = this.getMainEntityField();
		if (HRStringUtils.isEmpty(entityType) || HRStringUtils.isEmpty(mainEntityField)) {
			return new ArrayList<>();
		}

		List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);


		List<String> pageFieldsNameList = HistoryEntityUtils.getFieldsNameList(entityNumber);
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
		Map<Long,DynamicObject> dynMap = Maps.newHashMapWithExpectedSize(mainEntityDataIdList.size());
		// Objects are pre-created so that each history row can be routed to its id and rows from
		// several history entities merge into the same object.
		mainEntityDataIdList.forEach(mainEntityDataId-> {
			DynamicObject dyn1 = new DynamicObject(dataEntityType);
			dynMap.put(mainEntityDataId,dyn1);
		});
		
		QFilter statusFilter = new QFilter("datastatus", "=", "1");
		for (HistoryEntityModel historyEntityModel : historyEntityModels) {
			String hisEntityNumber = historyEntityModel.getHisEntityNumber();
			MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
			List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
			String fieldsNameString = this.changeListToString(fieldsNameList);
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
			QFilter entityFilter = null;

			// Remembers which field carried the link so that the id can be read back from each
			// returned row.
			String field = "";
			if (fieldsNameList.contains(mainEntityField)) {
				entityFilter = new QFilter(mainEntityField, "in", mainEntityDataIdList);
				field = mainEntityField;
			} else {
				entityFilter = new QFilter("bo", "in", mainEntityDataIdList);
				field = "bo";
			}

			DynamicObject[] dys = serviceHelper.queryOriginalArray(fieldsNameString, new QFilter[] { statusFilter, entityFilter });
			for (DynamicObject dyn : dys) {
				// The link field's id is the key that finds the target object in dynMap.
				Long mainEntityId = HistoryEntityUtils.getDynamicObjectFieldId(dyn, field);
				DynamicObject dynamicObject = dynMap.get(mainEntityId);

				String bsedField = historyEntityModel.getBsedFieldName();
				if (pageFieldsNameList.contains(bsedField)) {
					dynamicObject.set(bsedField,dyn.get("bsed"));
				}
				
				String bsledField = historyEntityModel.getBsledFieldName();
				if (pageFieldsNameList.contains(bsledField)) {
					dynamicObject.set(bsledField,dyn.get("bsled"));
				}
				// Every history entity writes into the same object, so for a field name shared by
				// two history entities, the one processed later wins unless its value is null.
				this.setDateToDynamicObject(dyn, fieldsNameList, pageFieldsNameList, dynamicObject);
				dynMap.put(mainEntityId, dynamicObject);
			}
		}
		List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(dynMap.size());
		for (Map.Entry<Long, DynamicObject> entry : dynMap.entrySet()) {
			dynList.add(entry.getValue());
		}
		return dynList;
	}
	
	/**
	 * Effective-date variant: accepts datastatus "1" or "2" and picks the record whose range
	 * covers effectDate, with bsed <= effectDate and bsled either after it or null. The end is
	 * exclusive, so a record running from D1 to D2 matches effectDate D1 but not D2.
	 */
	public void assembleHistoryDynamicObjectToDataModle(IDataModel dataModel, Long mainEntityDataId, Date effectDate) {

		String entityType = this.getEntityType();
		String mainEntityField = this.getMainEntityField();
		if (HRStringUtils.isEmpty(entityType) || HRStringUtils.isEmpty(mainEntityField)) {
			return;
		}

		List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);
		MainEntityType mainEntityType = (MainEntityType) dataModel.getDataEntityType();
		List<String> pageFieldsNameList = HistoryEntityUtils.getFieldsNameList(mainEntityType);

		QFilter statusFilter = new QFilter("datastatus", "in", Lists.newArrayList("1","2"));
		for (HistoryEntityModel historyEntityModel : historyEntityModels) {
			String hisEntityNumber = historyEntityModel.getHisEntityNumber();
			MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
			List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
			String fieldsNameString = this.changeListToString(fieldsNameList);
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
			QFilter entityFilter = null;

			if (fieldsNameList.contains(mainEntityField)) {
				entityFilter = new QFilter(mainEntityField, "=", mainEntityDataId);
			} else {
				entityFilter = new QFilter("bo", "=", mainEntityDataId);
			}

			QFilter bsedFilter = new QFilter("bsed", "<=", effectDate);
			QFilter bsledFilter = new QFilter("bsled", ">", effectDate);
			
			// The OR attaches the null case to the end-date filter, so an open-ended record still
			// matches. Without it, records with no bsled would be excluded.
			bsledFilter.or(new QFilter("bsled", "is null",null));

			
			
			DynamicObject dyn = serviceHelper.queryOne(fieldsNameString, new QFilter[] { statusFilter, entityFilter, bsledFilter, bsedFilter });

			if (Objects.nonNull(dyn)) {

				String bsedField = historyEntityModel.getBsedFieldName();
				if (pageFieldsNameList.contains(bsedField)) {
					dataModel.setValue(bsedField, dyn.get("bsed"));
				}

				String bsledField = historyEntityModel.getBsledFieldName();
				if (pageFieldsNameList.contains(bsledField)) {
					dataModel.setValue(bsledField, dyn.get("bsled"));
				}

				this.setDateToDateModel(dyn, fieldsNameList, pageFieldsNameList, dataModel);

			}
		}

	}

	/**
	 * Form-model variant: copies the raw model values, entry collections included, with no
	 * ignore-key filter. When the history entity lacks the main field, "bo" receives the model's
	 * raw value for that field, whereas the data-object overload stores only its id.
	 */
	private DynamicObject getHisDynamicObjectFromDataModel(IDataModel dataModel, List<String> pageFieldsNameList, List<String> fieldsNameList, String hisEntityNumber) {
		DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(hisEntityNumber));

		for (String fieldName : fieldsNameList) {
			if (!pageFieldsNameList.contains(fieldName)) {
				continue;
			}
			dyn.set(fieldName, dataModel.getValue(fieldName));
		}

		if (!fieldsNameList.contains(this.getMainEntityField())) {
			dyn.set("bo", dataModel.getValue(this.getMainEntityField()));
		}

		return dyn;
	}

	/**
	 * Compare-ignore keys and fields the main entity lacks are skipped. Entry values go through
	 * setHisFieldValue, so history rows get new ids.
	 */
	private DynamicObject getHisDynamicObjectFromDataModel(DynamicObject dataDyn, List<String> pageFieldsNameList, List<String> fieldsNameList, String hisEntityNumber) {
		DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(hisEntityNumber));

		List<String> ignoreKeyList = HistoryEntityUtils.getCompareIgnoreKeyList();

		for (String fieldName : fieldsNameList) {

			if (ignoreKeyList.contains(fieldName) || !pageFieldsNameList.contains(fieldName)) {
				continue;
			}


			this.setHisFieldValue(dataDyn, dyn, fieldName);
			
		}

		if (!fieldsNameList.contains(this.getMainEntityField())) {
			Long objId = HistoryEntityUtils.getDynamicObjectFieldId(dataDyn, this.getMainEntityField());
			dyn.set("bo", objId);
		}

		return dyn;
	}

	/**
	 * An entry collection is rebuilt against the history entity's entry type with the same name,
	 * so the rows belong to the history record. Any other value is set as is.
	 */
	private void setHisFieldValue(DynamicObject dataDyn, DynamicObject hisDyn, String fieldName) {
		Object value = dataDyn.get(fieldName);
		if (value instanceof DynamicObjectCollection) {
			MainEntityType mainEntityType = (MainEntityType) hisDyn.getDynamicObjectType();
			EntityType entryType = mainEntityType.getAllEntities().get(fieldName);

			hisDyn.set(fieldName, this.getNewEntry((DynamicObjectCollection) value, entryType));
		} else {
			hisDyn.set(fieldName, value);
		}
	}

	/**
	 * Allocates all ids in one genLongIds call sized to the source collection, then assigns them
	 * in order. Three rows, for example, get entryIds[0..2] and seq 0, 1, 2. id and seq are set
	 * after the copy so that they replace the source's values. An empty collection yields an empty
	 * collection.
	 */
	private DynamicObjectCollection getNewEntry(DynamicObjectCollection entryColl, EntityType entryType) {
		DynamicObjectCollection newEntryObjColl = new DynamicObjectCollection();

		int index = 0;
		long[] entryIds = ORM.create().genLongIds(entryType, entryColl.size());
		for (DynamicObject entry : entryColl) {
			DynamicObject newEntry = new DynamicObject(entryType);
			HRDynamicObjectUtils.copy(entry, newEntry);
			newEntry.set("id", entryIds[index]);
			newEntry.set("seq", index++);

			newEntryObjColl.add(newEntry);
		}
		return newEntryObjColl;

	}

	@SuppressWarnings("unused")
	private void copyEntryValue(DynamicObject entry, DynamicObject newEntry) {

		DataEntityPropertyCollection propertyCollection = newEntry.getDataEntityType().getProperties();

		List<String> newEntryFieldNameList = Lists.newArrayListWithExpectedSize(propertyCollection.size());
		propertyCollection.forEach(property -> {
			String propName = property.getName();
			newEntryFieldNameList.add(propName);
		});

		DataEntityPropertyCollection entryPropertyCollection = entry.getDataEntityType().getProperties();

		List<String> entryFieldNameList = Lists.newArrayListWithExpectedSize(entryPropertyCollection.size());

		entryPropertyCollection.forEach(property -> {
			String propName = property.getName();
			entryFieldNameList.add(propName);
		});

		for (String fieldName : newEntryFieldNameList) {

			if (!entryFieldNameList.contains(fieldName)) {
				continue;
			}


			int idIndex = HRStringUtils.lastIndexOfIgnoreCase(fieldName, "_id");
			if (idIndex > 0) {
				String baseFieldName = HRStringUtils.substringBeforeLast(fieldName, "_id");
				if (entryFieldNameList.contains(baseFieldName) && newEntryFieldNameList.contains(baseFieldName)) {
					newEntry.set(fieldName, HistoryEntityUtils.getDynamicObjectFieldId(newEntry, baseFieldName));
				}
				continue;
			}

			if(entryFieldNameList.contains(fieldName) && newEntryFieldNameList.contains(fieldName)) {
				
				
				
			}
			
		}

	}

	/**
	 * Copies every history field that the page also has into the form model through setFieldValue.
	 */
	private void setDateToDateModel(DynamicObject dyn, List<String> fieldsNameList, List<String> pageFieldsNameList, IDataModel dataModel) {

		for (String fieldsName : fieldsNameList) {
			if (!pageFieldsNameList.contains(fieldsName)) {
				continue;
			}
			Object value = dyn.get(fieldsName);
			this.setFieldValue(value, fieldsName, dataModel);
		}

	}

	/**
	 * A reference is written as its id, and an entry collection is rebuilt against the page's
	 * entry type with new ids. A null is skipped, so the model keeps its existing value.
	 */
	private void setFieldValue(Object value, String fieldName, IDataModel dataModel) {

		if (value instanceof DynamicObject) {
			dataModel.setValue(fieldName, HistoryEntityUtils.getDynamicObjectFieldId((DynamicObject) value, "id"));
		} else if (value instanceof DynamicObjectCollection) {

			MainEntityType mainEntityType = (MainEntityType) dataModel.getDataEntityType();
			EntityType entryType = mainEntityType.getAllEntities().get(fieldName);
			dataModel.setValue(fieldName, this.getNewEntry((DynamicObjectCollection) value, entryType));

		} else if (Objects.nonNull(value)) {
			dataModel.setValue(fieldName, value);
		}

	}

	/**
	 * Data-object counterpart of setDateToDateModel: references and collections are set as is
	 * rather than converted, and nulls are skipped.
	 */
	private void setDateToDynamicObject(DynamicObject dyn, List<String> fieldsNameList, List<String> pageFieldsNameList, DynamicObject dynamicObject) {

		for (String fieldsName : fieldsNameList) {
			if (!pageFieldsNameList.contains(fieldsName)) {
				continue;
			}
			Object value = dyn.get(fieldsName);
			if (Objects.nonNull(value)) {
				dynamicObject.set(fieldsName,value);
			}
			

		}

	}

	/**
	 * Joins the names with commas, and an empty list gives an empty string. Because the check is
	 * on the accumulated string, an empty first name is replaced by the next name rather than
	 * leaving a leading comma.
	 */
	private String changeListToString(List<String> nameList) {
		String convertString = "";
		for (String name : nameList) {
			if (HRStringUtils.isEmpty(convertString)) {
				convertString = name;
			} else {
				convertString += "," + name;
			}
		}

		return convertString;
	}

	/**
	 * Subclasses override these getters to fix their configuration. When they are not overridden,
	 * the values come from the setters.
	 */
	protected String getMainEntityField() {
		return this.mainEntityField;
	}

	protected String getEntityType() {
		return this.entityType;
	}

	/**
	 * Stores the value and returns it.
	 */
	protected String setMainEntityField(String mainEntityField) {
		return (this.mainEntityField = mainEntityField);
	}

	protected String setEntityType(String entityType) {
		return (this.entityType = entityType);
	}

}
