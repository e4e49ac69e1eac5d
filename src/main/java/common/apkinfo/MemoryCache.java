/*
 * Keeps up to capacity key/value pairs in insertion order and looks keys up without regard to
 * case, under one lock. When the cache is full, a new key evicts the oldest entry; get never
 * reorders, so eviction follows insertion order, not use.
 */
package common.apkinfo;

import java.util.ArrayList;

/**
 * 已加载的数据缓存列表
 */
@SuppressWarnings("rawtypes")
public class MemoryCache {

    protected int capacity = 100;
    protected Object lock = new Object();
    protected ArrayList entries = null;

    public MemoryCache() {
        entries = new ArrayList(capacity);
    }

    public MemoryCache(int capacity) {
        // A negative capacity falls back to 100, and zero makes put ignore every value.
        this.capacity = capacity >= 0 ? capacity : 100;
        entries = new ArrayList(this.capacity);
    }

    public Object get(String key) {
        synchronized (lock) {
            for (Object obj : entries) {
                CacheEntry item = (CacheEntry) obj;
                // A null key argument never matches, so get returns null for it.
                if (item.key == null || !item.key.equalsIgnoreCase(key))
                    continue;
                return item.value;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public void put(String key, Object value) {
        synchronized (lock) {
            // Null keys and values are rejected, so a null from get always means absent.
            if (key == null || value == null || capacity <= 0)
                return;
            boolean found = false;
            for (Object obj : entries) {
                CacheEntry item = (CacheEntry) obj;
                if (item.key.equalsIgnoreCase(key)) {
                    found = true;
                    break;
                }
            }
            // An existing key keeps its first value; put does not replace it.
            if (!found) {
                if (entries.size() >= capacity) {
                    // 删除第一项
                    CacheEntry entry = (CacheEntry) entries.get(0);
                    if (entry.value != null)
                        entry.value = null;
                    entries.set(0, null);
                    entries.remove(0);
                }
                entries.add(new CacheEntry(this, key, value));
            }
        }
    }
}
