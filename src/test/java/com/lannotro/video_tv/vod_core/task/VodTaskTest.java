/*
 * Drives VodTask against one MockWebServer that answers as playlist source, segment source,
 * tracker and peer. The checks cover renumbering in the playlist, segment replies from source,
 * cache or redirect, and prefetching from a peer. Each test calls VodCore.init first, because the
 * settings and the cache are static and persist between tests. Each test uses its own room ids, so
 * segments cached in one test cannot answer another.
 */
package com.lannotro.video_tv.vod_core.task;

import com.lannotro.video_tv.utils.ToolUtils;
import com.lannotro.video_tv.vod_core.VodCore;
import com.lannotro.video_tv.vod_core.cache.CacheData;

import java.io.IOException;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.*;

public class VodTaskTest {
    @Rule public final MockWebServer server = new MockWebServer();

    /**
     * Captures what VodTask sends; like VodServer, the status defaults to 200.
     */
    static class Recorder implements ServerResponse {
        int code = 200;
        String body;
        String location;

        public void code(int code) { this.code = code; }
        public void send(String contentType, byte[] data) { body = new String(data); }
        public void send(String text) { body = text; }
        public void jump(String url) { location = url; }
    }

    // Any path but a playlist's or the tracker's answers its own name, with its MD5 as ETag.
    private void serve(String playlist, String peers) {
        // Replaces any earlier dispatcher, so each call of serve sets what every later request
        // sees.
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.endsWith(".m3u8")) return new MockResponse().setBody(playlist);
                if (path.startsWith("/tracker/")) return new MockResponse().setBody(peers);
                if (path.endsWith("/404.ts")) return new MockResponse().setResponseCode(404);
                // The body is the path itself, so hashing the path gives a correct MD5 of the body
                // for the source MD5 check.
                String md5 = ToolUtils.bytesToHex(ToolUtils.md5Byte(path.getBytes()));
                return new MockResponse().setBody(path).setHeader("ETag", "\"" + md5 + "\"");
            }
        });
    }

    private VodTask task(String roomId) {
        VodTask task = new VodTask(roomId);
        // With the playlist under "/<room>/", relative segment names resolve inside that room's
        // folder.
        task.refreshUrl(server.url("/" + roomId + "/index.m3u8").toString());
        return task;
    }

    private Recorder fetch(VodTask task, int index) {
        Recorder recorder = new Recorder();
        // The recorder is read as soon as fetch returns, so these checks expect the reply to come
        // back before fetch returns.
        task.fetch(index, recorder);
        return recorder;
    }

    @Test public void playlistSegmentsAreRenumberedAndPointAtTheirSource() throws IOException {
        VodCore.init(null, 3, false);
        String absolute = server.url("/b/seg2.ts").toString();
        serve("#EXTM3U\n#EXTINF:4,\nseg0.ts\n#EXTINF:4,\n/a/seg1.ts\n#EXTINF:4,\n" + absolute + "\n", "");
        VodTask task = task("a");
        assertEquals("#EXTM3U\n#EXTINF:4,\n0.ts\n#EXTINF:4,\n1.ts\n#EXTINF:4,\n2.ts\n", task.getM3u8File());
        // "seg0.ts" resolves against the playlist to "/a/seg0.ts", "/a/seg1.ts" keeps its own
        // path, and the absolute URL goes to "/b/seg2.ts".
        assertEquals("/a/seg0.ts", fetch(task, 0).body);
        assertEquals("/a/seg1.ts", fetch(task, 1).body);
        assertEquals("/b/seg2.ts", fetch(task, 2).body);

        serve("{\"error\": 404}", "");
        // A JSON body where a playlist is expected must make getM3u8File throw IOException.
        assertThrows(IOException.class, task("json")::getM3u8File);
    }

    @Test public void segmentsComeFromCacheSourceOrRedirect() throws IOException {
        VodCore.init(null, 3, true);
        MockWebServer down = new MockWebServer();
        down.start();
        String downSegment = down.url("/seg0.ts").toString();
        // Shutting the server down leaves a URL on a port that refuses connections.
        down.shutdown();
        serve("#EXTM3U\n#EXTINF:4,\nseg0.ts\n#EXTINF:4,\n" + downSegment + "\n#EXTINF:4,\n404.ts\n", "");
        VodTask r1 = task("r1");
        VodTask r2 = task("r2");
        r1.getM3u8File();
        r2.getM3u8File();
        assertEquals("/r1/seg0.ts", fetch(r1, 0).body);
        assertEquals("/r2/seg0.ts", fetch(r2, 0).body);
        // The same index 0 gives different bodies in the two rooms, which shows the cache keeps
        // rooms apart. From here on the request count must not grow.
        int requests = server.getRequestCount();
        assertEquals("/r1/seg0.ts", fetch(r1, 0).body);
        assertEquals("/r2/seg0.ts", fetch(r2, 0).body);
        assertEquals(requests, server.getRequestCount());

        // Index 7 lies past the playlist's three entries and is expected to give 500.
        assertEquals(500, fetch(r1, 7).code);
        Recorder redirect = fetch(r1, 1);
        assertEquals(302, redirect.code);
        assertEquals(downSegment, redirect.location);
        // Both the unreachable source and the source that answers 404 are expected to give a 302
        // to the segment's own URL.
        assertEquals(302, fetch(r1, 2).code);
    }

    @Test public void peersFillTheCacheAheadOfPlayback() throws Exception {
        // The tracker's reply is one line, the base URL "/peer" on the same server.
        serve("#EXTM3U\n", server.url("/peer").toString());
        VodCore.init(server.url("/tracker").toString(), 3, true);
        VodTask task = task("peers");
        // Expects the tracker join to be complete by the time the constructor returns.
        assertEquals(1, task.getPeerCount());
        fetch(task, 2);
        CacheData cached = null;
        // The peer fetch runs on another thread, so the test polls for up to 50 × 100 ms = 5 s. It
        // waits for index 5, the requested 2 plus the fetch offset 3. If the segment never
        // arrives, cached stays null and the check below fails.
        for (int i = 0; i < 50 && cached == null; i++) {
            Thread.sleep(100);
            cached = VodCore.getCacheManager().getCachedData("peers", 5);
        }
        assertEquals("/peer/5.ts", new String(cached.data));
        // Releasing the peer manager empties the peer list, so the count drops to 0.
        task.releasePeerManager();
        assertEquals(0, task.getPeerCount());
    }
}
