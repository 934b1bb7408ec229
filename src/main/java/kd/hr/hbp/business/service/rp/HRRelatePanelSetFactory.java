/*
 * Serves the related-page settings of an entity type in the request language, read through the hbp
 * app cache with a database fallback. getRelatePageInfoList looks up a JSON list under a key made
 * of a prefix, the entity type id and the locale. On a miss, queryRelatePageInfoList loads the
 * enabled settings once and builds one list per Lang value, and each list is cached under its own
 * key. getRelatePageInfo searches that list by number. clearHRRelatePanelSetMap removes the keys
 * for every language, so the next read goes back to the database.
 */
package kd.hr.hbp.business.service.rp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 关联页签参数获取接口
 *
 */
public class HRRelatePanelSetFactory {
	
	/**
	 * Every key written by this class starts with RELATEPAGE_PRE and lives in the cache of the hbp
	 * app.
	 */
	private static String APPID_HBP = "hbp";
	private static String RELATEPAGE_PRE = "relatePage_";
	
	private final static Log logger = LogFactory.getLog(HRRelatePanelSetFactory.class);

	public static List<RelatePageInfo> getRelatePageInfoList(String relateEntityTypeId) {
		String lang = RequestContext.get().getLang().getLocale().toString();
		// For id 1001 and locale string L the key is relatePage_1001L, with no separator between
		// the id and the locale.
		String cacheKey = RELATEPAGE_PRE + relateEntityTypeId + lang;
		String jsonString = "";
		try {
			jsonString = HRAppCache.get(APPID_HBP).get(cacheKey, String.class);
		}catch(Exception ex){
			logger.error("缓存取数据失败："+ex);
		}
		List<RelatePageInfo> relatePageList = new ArrayList<RelatePageInfo>();
		if (HRStringUtils.isEmpty(jsonString)) {
			// On a miss, the lists for all languages are reloaded and cached, and then this key is
			// read again. This second read is outside the try block.
			initPageSetMapByEntityType(relateEntityTypeId);
			jsonString = HRAppCache.get(APPID_HBP).get(cacheKey, String.class);
		}
		// Still empty means nothing was stored under this key, so an empty list is returned.
		if (HRStringUtils.isEmpty(jsonString))
			return relatePageList;
		relatePageList = SerializationUtils.fromJsonStringToList(jsonString, RelatePageInfo.class);
		return relatePageList;
	}

	private static void initPageSetMapByEntityType(String relateEntityTypeId) {
		// The lock serializes fills within this JVM only, and the cache is not checked again
		// inside it, so callers that missed at the same time each reload.
		synchronized (HRRelatePanelSetFactory.class) {
			Map<String, List<RelatePageInfo>> pageMap = queryRelatePageInfoList(relateEntityTypeId);
			pageMap.entrySet().stream()
					.forEach(entry -> HRAppCache.get(APPID_HBP).put(entry.getKey(), SerializationUtils.toJsonString(entry.getValue())));
		}
	}

	/**
	* 清除指定实体的关联页签缓存。
	*
	* @param relateEntityTypeId 关联实体标识
	*/
	public static void clearHRRelatePanelSetMap(String relateEntityTypeId) {

		IHRAppCache appCache = HRAppCache.get(APPID_HBP);
		Lang[] langs = Lang.values();
		String cachePre = RELATEPAGE_PRE + relateEntityTypeId;
		// Keys are built from each Lang's toString(), the same way queryRelatePageInfoList builds
		// them. Only keys that hold a non-empty value are removed.
		for (int i = 0; i < langs.length; i++) {
			Lang tempLang = langs[i];
			String cacheKey = new StringBuilder(cachePre).append(tempLang).toString();
			String relatePageJson = appCache.get(cacheKey, String.class);
			if (HRStringUtils.isNotEmpty(relatePageJson))
				appCache.remove(cacheKey);
		}
	}

	public static Map<String, List<RelatePageInfo>> queryRelatePageInfoList(String relateEntityTypeId) {
		String selectFields = "number,entitytype.id,pageinfo,name,pagetype,mainPropName,filterCondition,enable,status";
		// The id must parse as a long; otherwise Long.valueOf throws NumberFormatException.
		Long relateEntityTypeLongId = Long.valueOf(relateEntityTypeId);
		QFilter typeFilter = new QFilter("entitytype.id", "=", relateEntityTypeLongId);
		// Only settings with enable 1 and status C are loaded, ordered by index and then number,
		// and every language list keeps that order.
		typeFilter.and("enable", "=", "1");
		typeFilter.and("status", "=", "C");
		QFilter[] filterArray = { typeFilter };
		String order = "index,number";
		DynamicObject[] pageSetColl = BusinessDataServiceHelper.load("hbss_relatepanelset", selectFields, filterArray,
				order);

		Lang[] langs = Lang.values();
		Map<String, List<RelatePageInfo>> pageMap = new HashMap<>(16);
		String cachePre = RELATEPAGE_PRE + relateEntityTypeId;
		for (int i = 0; i < langs.length; i++) {
			List<RelatePageInfo> pageList = new ArrayList<>();
			String tempLang = langs[i].toString();
			String cacheKey = new StringBuilder(cachePre).append(tempLang).toString();
			for (int j = 0; j < pageSetColl.length; j++) {
				DynamicObject pageDynObj = pageSetColl[j];
				// Every setting is checked once per language; its localized name comes from its
				// multilanguagetext rows.
				LocaleDynamicObjectCollection localeColl = (LocaleDynamicObjectCollection) pageDynObj.get("multilanguagetext");
				addPageList(pageList, tempLang, pageDynObj, localeColl);
			}
			pageMap.put(cacheKey, pageList);
		}
		return pageMap;
	}

	private static void addPageList(List<RelatePageInfo> pageList, String tempLang, DynamicObject pageDynObj,
	                                LocaleDynamicObjectCollection localeColl) {
		for (DynamicObject dynamicObject : localeColl) {
			// Only the first row whose localeid equals the language is used. A setting with no
			// such row is left out of that language's list.
			if (HRStringUtils.equals(tempLang, dynamicObject.getString("localeid"))) {
				// The number is upper-cased, so lookups by number must use the upper-case form.
				RelatePageInfo relatePageInfo = new RelatePageInfo(pageDynObj.getString("number").toUpperCase(), pageDynObj
						.getString("pageinfo_id"), dynamicObject.getString("name"), pageDynObj.getString("pagetype"),
						pageDynObj.getString("mainPropName"), pageDynObj.getString("filterCondition"));
				pageList.add(relatePageInfo);
				break;
			}
		}
	}

	/**
	 * 根据关联页签标识获取关联页签参数
	 * 
	 * @param relateEntityTypeId
	 *            页签关联实体
	 * @param pageNumber
	 *            关联页签标识
	 * @return RelatePageInfo
	 */
	public static RelatePageInfo getRelatePageInfo(String relateEntityTypeId, String pageNumber) {
		RelatePageInfo relatePageInfo = null;
		List<RelatePageInfo> pageList = getRelatePageInfoList(relateEntityTypeId);
		int size = pageList.size();
		for (int i = 0; i < size; i++) {
			// Exact, case-sensitive match against the upper-cased number. The result stays null
			// when nothing matches, and pageNumber must not be null.
			if (pageNumber.equals(pageList.get(i).getNumber())) {
				relatePageInfo = pageList.get(i);
				break;
			}
		}
		return relatePageInfo;
	}
}
