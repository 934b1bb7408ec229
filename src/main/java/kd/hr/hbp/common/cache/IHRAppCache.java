/*
 * Key-value store contract with typed reads, writes and removal.
 */
package kd.hr.hbp.common.cache;

/**
 * 应用级缓存。
 */
public interface IHRAppCache {

	<T> T get(String key, Class<T> type);

	void put(String key, Object value);

	void remove(String key);
}
