/*
 * Pairs a string key with a cached value and records the MemoryCache that created it;
 * MemoryCache.put builds one per new key.
 */
package common.apkinfo;

/**
 * 内存缓存数据项
 */
public class CacheEntry {
    final MemoryCache owner;
    public String key;
    public Object value;

    public CacheEntry(MemoryCache mgr, String key, Object value) {
        owner = mgr;
        this.key = "";
        this.value = null;
        this.key = key;
        this.value = value;
    }

}
