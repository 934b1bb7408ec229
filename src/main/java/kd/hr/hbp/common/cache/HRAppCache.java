/*
 * Keeps one cache per application id in a static concurrent map, created on first request and
 * reused afterwards; each cache stores its values in its own concurrent map.
 */
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按应用编码取应用级缓存，进程内每个应用一份。
 */
public class HRAppCache implements IHRAppCache {

	private static final Map<String, IHRAppCache> CACHES = new ConcurrentHashMap<>();

	private final Map<String, Object> values = new ConcurrentHashMap<>();

	public static IHRAppCache get(String appId) {
		return CACHES.computeIfAbsent(appId, id -> new HRAppCache());
	}

	@Override
	public <T> T get(String key, Class<T> type) {
		// A missing key yields null, and a stored value of another type throws ClassCastException;
		// null keys or values throw in ConcurrentHashMap.
		return type.cast(values.get(key));
	}

	@Override
	public void put(String key, Object value) {
		values.put(key, value);
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}
}
