/*
 * Copies property values from one dynamic object to another by name, with optional names to skip
 * or rename. The two shorter overloads pass null for what they omit, and the full version turns
 * null into empty collections.
 */
package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 动态对象工具类。
 */
public class HRDynamicObjectUtils {

	public static void copy(DynamicObject src, DynamicObject dest) {
		copy(src, dest, null, null);
	}

	public static void copy(DynamicObject src, DynamicObject dest, Set<String> ignoreKeys) {
		copy(src, dest, ignoreKeys, null);
	}

	/**
	 * 按属性名把 src 的值复制到 dest：transKeyMap 中有映射的属性复制到映射后的名字（总是复制），其余属性跳过 ignoreKeys
	 * 中的名字与 dest 没有的名字；分录按行复制为 dest 的分录类型。
	 */
	public static void copy(DynamicObject src, DynamicObject dest, Set<String> ignoreKeys, Map<String, String> transKeyMap) {
		Set<String> ignores = ignoreKeys == null ? Collections.emptySet() : ignoreKeys;
		Map<String, String> trans = transKeyMap == null ? Collections.emptyMap() : transKeyMap;
		DynamicObjectType destType = dest.getDynamicObjectType();
		for (IDataEntityProperty property : src.getDynamicObjectType().getProperties()) {
			String name = property.getName();
			String destName = trans.get(name);
			if (destName == null) {
				if (ignores.contains(name)) {
					continue;
				}
				destName = name;
			}
			// Skips the property when dest has no property of the target name, mapped names
			// included. It also skips a source name ending in _id when dest has a property without
			// that suffix, so org_id is not copied if dest has org.
			if (destType.findProperty(destName) == null || name.endsWith("_id") && destType.findProperty(name.substring(0, name.length() - 3)) != null) {
				continue;
			}
			Object value = src.get(name);
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection destRows = (DynamicObjectCollection) dest.get(destName);
				// Clears dest's rows first, then rebuilds each row in dest's row type through the
				// two-argument copy, so ignoreKeys and transKeyMap do not apply inside entries.
				destRows.clear();
				for (DynamicObject row : (DynamicObjectCollection) value) {
					DynamicObject destRow = new DynamicObject(destRows.getDynamicObjectType());
					copy(row, destRow);
					destRows.add(destRow);
				}
			} else {
				dest.set(destName, value);
			}
		}
	}
}
