/*
 * Each room's map is created on first access of any kind, so even a lookup for an unknown room
 * leaves an empty map behind.
 */
package com.lannotro.video_tv.vod_core.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// The segment cache, in memory, per room and segment index.
public class CacheManager {
    private final ConcurrentHashMap<String, Map<Integer, CacheData>> rooms = new ConcurrentHashMap<>();

    private Map<Integer, CacheData> room(String roomId) {
        return rooms.computeIfAbsent(roomId, k -> new ConcurrentHashMap<>());
    }

    public Set<Integer> getCachedList(String roomId) {
        // The returned key set is the room's live view, not a snapshot, so it shows segments
        // cached after the call.
        return room(roomId).keySet();
    }

    public CacheData getCachedData(String roomId, int index) {
        return room(roomId).get(index);
    }

    public void setCache(String roomId, int index, byte[] data, byte[] md5) {
        room(roomId).put(index, new CacheData(data, md5));
    }
}
