/*
 * Serves one room's HLS playlist and its segments, handing out local segment names while reading
 * the real data from the source server, a local cache or peers. refreshUrl sets the playlist
 * address and must run before getM3u8File, which downloads the playlist once, renames each segment
 * to "N.ts" and records the absolute source URL for N in trackUrls. fetch then answers a request
 * for segment N from the cache (optionally checked against the source ETag), else downloads it,
 * else redirects with 302. A PeerManager is created lazily by refreshUrl or useTask and dropped by
 * releasePeerManager.
 */
package com.lannotro.video_tv.vod_core.task;

import com.lannotro.video_tv.utils.ToolUtils;
import com.lannotro.video_tv.vod_core.VodCore;
import com.lannotro.video_tv.vod_core.VodLog;
import com.lannotro.video_tv.vod_core.cache.CacheData;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VodTask {
    /**
     * Segment index to absolute source URL, filled by getM3u8File and read by fetch; a missing
     * index makes fetch answer 500.
     */
    private final ConcurrentHashMap<Integer, String> trackUrls = new ConcurrentHashMap<>();
    private PeerManager peerManager;
    private String url;
    private String m3u8out;

    /**
     * Epoch seconds of the last fetch, set in useTask.
     */
    public long lastUseDateTime = 0;
    private final String roomId;
    public VodTask(String roomId) {
        this.roomId = roomId;
    }
    public int getPeerCount() {
        if (peerManager == null) return 0;
        return peerManager.getPeerCount();
    }


    /**
     * Downloads only while m3u8out is null, so later calls return the rewritten text until
     * refreshUrl clears it. A null body or an IOException counts as one of three tries; a body
     * that is valid JSON or lacks the #EXTM3U header ends the loop with out still null, so an
     * IOException is thrown.
     */
    public String getM3u8File() throws  IOException {
        if (m3u8out == null) {
            URL u = new URL(url);
            int retryCnt = 0;
            String out = null;
            while (retryCnt < 3 ) {
                try {
                    OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS)
                            .writeTimeout(3, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .build();
                    Request request = new Request.Builder().url(url).build();
                    Response response = client.newCall(request).execute();
                    if (response.body() == null) {
                        retryCnt+=1;
                        continue;
                    }
                    String m3u8 = response.body().string();

                    if (!ToolUtils.isJSONValid(m3u8) && m3u8.startsWith("#EXTM3U")) {
                        out = m3u8;
                    }
                    break;
                } catch (IOException e) {
                    retryCnt+=1;
                }
            }
            if (out == null ) {
                throw new IOException();
            }
            StringBuilder out2 = new StringBuilder();
            int cnt = 0;
            String[] split = out.split("\n");
            for (int i = 0; i < split.length; i++) {
                String line = split[i];
                if (line.startsWith("#EXTINF:")) {
                    // Segment lines are replaced by local indexed names; the real URL is kept in trackUrls
                    out2.append(line).append("\n").append(cnt).append(".ts").append("\n");
                    // The line after each #EXTINF tag is taken as that segment's URI and skipped
                    // here, so it is not copied into the output.
                    i++;
                    String newUrl;
                    if (split[i].startsWith("http://") || split[i].startsWith("https://")) {
                        newUrl = split[i];
                    } else if (split[i].startsWith("/")) {
                        newUrl = url.substring(0, url.indexOf(u.getPath())) + split[i];
                    } else  {
                        newUrl = url.substring(0, url.lastIndexOf("/") + 1) + split[i];
                    }
                    cnt++;
                    // cnt was already incremented, so cnt-1 is the number written as this
                    // segment's local name.
                    trackUrls.put(cnt-1, newUrl);
                } else {
                    out2.append(line).append("\n");
                }
            }
            m3u8out = out2.toString();
        }
        return m3u8out;
    }

    /**
     * useTask passes false to PeerManager where refreshUrl passes true; whichever runs first
     * decides that value.
     */
    void useTask() {
        lastUseDateTime = System.currentTimeMillis() / 1000;
        if (peerManager == null) {
            peerManager = new PeerManager(roomId,false);
        }

    }

    /**
     * Asks peers only for segments not already cached and only once a PeerManager exists.
     */
    void p2pFetch(int index) {
        if (VodCore.getCacheManager().getCachedList(roomId).contains(index)) return;
        if (peerManager == null)  return;
            peerManager.fetch(index, null);
    }

    /**
     * ETag per segment index with quotes stripped, so each segment's HEAD request is made at most
     * once after it succeeds.
     */
    ConcurrentHashMap<Integer, String> sourceMD5Cache = new ConcurrentHashMap<>();

    public void fetch(int index, ServerResponse response){
        useTask();
        // The peer fetch targets an index shifted by VodCore's fetch offset, while the requested
        // index is served below.
        p2pFetch(VodCore.getFetchOffset() + index);

        String sourceURL = trackUrls.get(index);
        try {
            CacheData cachedData = VodCore.getCacheManager().getCachedData(roomId, index);
            if (cachedData != null) {
                // With the source MD5 check off, any cached copy is sent unverified.
                if (!VodCore.getSourceMD5Check()) {
                    response.send("video/MP2T;charset=utf-8", cachedData.data);
                    return;
                }
                // The ETag cache belongs to this task and is keyed by segment index.
                String sourceMD5 = sourceMD5Cache.get(index);
                // A HEAD request with one-second timeouts fetches the ETag; any failure leaves
                // sourceMD5 null and the cached copy is not used.
                if (sourceMD5 == null && sourceURL != null) {
                    try {
                        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(1, TimeUnit.SECONDS)
                                .writeTimeout(1, TimeUnit.SECONDS)
                                .readTimeout(1, TimeUnit.SECONDS)
                                .build();
                        Request request = new Request.Builder().head().url(sourceURL).build();
                        Response sourceResponse = client.newCall(request).execute();
                        sourceMD5 = sourceResponse.header("etag");
                        if (sourceMD5!=null) {
                            sourceMD5 = sourceMD5.replace("\"", "");
                            sourceMD5Cache.put(index,sourceMD5);
                        }
                    } catch (Exception ignored) {
                    }
                }
                // The cached copy is served only when its MD5 in hex equals the ETag, ignoring
                // case; otherwise the segment is downloaded again.
                if (sourceMD5 != null && ToolUtils.bytesToHex(cachedData.md5).equalsIgnoreCase(sourceMD5)) {
                    VodLog.d(roomId + ": Checked " + index);
                    response.send("video/MP2T;charset=utf-8", cachedData.data);
                    return;
                }
            }
        } catch (Exception ignored) {
        }

        if (sourceURL == null) {
            response.code(500);
            response.send("Internal Server Error");
            return;
        }

        try {
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(1, TimeUnit.SECONDS)
                    .writeTimeout(1, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder().url(sourceURL).build();
            Response sourceResponse = client.newCall(request).execute();
            if (sourceResponse.isSuccessful() && sourceResponse.body() != null) {
                byte[] data = sourceResponse.body().bytes();
                byte[] bmd5 = ToolUtils.md5Byte(data);
                VodLog.d(roomId + ": Get " + index + " from http succeed");
                String md5 = sourceResponse.header("etag");
                if (md5!=null) {
                    md5 = md5.replace("\"", "");
                }
                response.send("video/MP2T;charset=utf-8", data);
                // The download is cached only when its MD5 equals the ETag, so a source whose ETag
                // is not a content MD5, or sends none, is never cached.
                if (ToolUtils.bytesToHex(bmd5).equalsIgnoreCase(md5)) {
                    VodCore.getCacheManager().setCache(roomId, index, data, bmd5);
                }
                if (md5 != null) {
                    sourceMD5Cache.put(index,md5);
                }
                return;
            }
        } catch (Exception ignored) {
        }
        // Reached on a failed or unsuccessful download: the client is sent to the source URL
        // directly.
        response.code(302);
        response.jump(sourceURL);
    }


    /**
     * Clearing m3u8out forces the next getM3u8File to download again; trackUrls and sourceMD5Cache
     * are kept, and entries are overwritten only for the indexes the new playlist holds.
     */
    public void refreshUrl(String newURL) {
        url = newURL;
        m3u8out = null;
        if (peerManager == null) {
            peerManager = new PeerManager(roomId,true);
        }
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * Sets peerManager to null, so the next useTask or refreshUrl creates a new one.
     */
    public void releasePeerManager() {
        if (peerManager != null) {
            VodLog.d("PeerManager Release!");
            peerManager.release();
            peerManager = null;
        }
    }
}
