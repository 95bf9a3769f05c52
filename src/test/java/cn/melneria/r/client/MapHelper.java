/*
 * Keeps resources in a ConcurrentHashMap keyed only by the key argument, ignoring uri. A missing
 * key yields R.BLANK_R instead of null.
 */
package cn.melneria.r.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 调用方的小helper, 持久化在内存的map里(示例和测试用)
 */
public class MapHelper implements RClientHelper {

    public final Map<String, R> store = new ConcurrentHashMap<String, R>();

    @Override
    public void update(String uri, String key, String content, long resourceTimeMillis, long cacheLifeMillis) {
        // A later update for the same key replaces the earlier entry.
        store.put(key, new R(content, resourceTimeMillis, cacheLifeMillis));
    }

    @Override
    public R get(String uri, String key) {
        R r = store.get(key);
        return r == null ? R.BLANK_R : r;
    }
}
