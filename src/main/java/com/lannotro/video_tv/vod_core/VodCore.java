package com.lannotro.video_tv.vod_core;

import com.lannotro.video_tv.vod_core.cache.CacheManager;

// Holds the one segment cache and the settings the caller gives with init.
public class VodCore {
    private static final CacheManager cacheManager = new CacheManager();
    private static volatile String trackerUrl;
    private static volatile int fetchOffset;
    private static volatile boolean sourceMD5Check;

    // A null trackerUrl means the tasks have no peers.
    public static void init(String trackerUrl, int fetchOffset, boolean sourceMD5Check) {
        VodCore.trackerUrl = trackerUrl;
        VodCore.fetchOffset = fetchOffset;
        VodCore.sourceMD5Check = sourceMD5Check;
    }

    public static CacheManager getCacheManager() {
        return cacheManager;
    }

    public static String getTrackerUrl() {
        return trackerUrl;
    }

    public static int getFetchOffset() {
        return fetchOffset;
    }

    public static boolean getSourceMD5Check() {
        return sourceMD5Check;
    }
}
