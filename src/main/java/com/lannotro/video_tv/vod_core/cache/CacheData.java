/*
 * Holds one cached segment's bytes together with their MD5 digest.
 */
package com.lannotro.video_tv.vod_core.cache;

public class CacheData {
    public final byte[] data;
    public final byte[] md5;

    public CacheData(byte[] data, byte[] md5) {
        this.data = data;
        this.md5 = md5;
    }
}
