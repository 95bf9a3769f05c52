/*
 * Stand-in for the outside class com.danga.MemCached.MemCachedClient, which no registry serves.
 * It hands on to com.whalin.MemCached.MemCachedClient (the same client under its later package
 * name), so it talks to a real memcached; the caller sets up the whalin SockIOPool.
 * Only what RClient calls.
 */
package com.danga.MemCached;

import java.util.Date;

public class MemCachedClient {

    private final com.whalin.MemCached.MemCachedClient client = new com.whalin.MemCached.MemCachedClient();

    public Object get(String key) {
        return client.get(key);
    }

    public boolean set(String key, Object value, Date expiry) {
        return client.set(key, value, expiry);
    }

    public boolean add(String key, Object value, Date expiry) {
        return client.add(key, value, expiry);
    }
}
