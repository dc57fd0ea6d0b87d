package com.lannotro.video_tv.vod_core.task;

import com.lannotro.video_tv.utils.ToolUtils;
import com.lannotro.video_tv.vod_core.VodCore;
import com.lannotro.video_tv.vod_core.VodLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// The peers of one room: the base URLs of other apps' VodTask servers, as the tracker lists them.
class PeerManager {
    private final String roomId;
    private final List<String> peers = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(1, TimeUnit.SECONDS)
            .writeTimeout(1, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();

    // joinNow joins before returning; otherwise the join runs on the manager's thread.
    PeerManager(String roomId, boolean joinNow) {
        this.roomId = roomId;
        if (joinNow) {
            join();
        } else {
            executor.execute(this::join);
        }
    }

    // Asks the tracker for the room's peers, one base URL a line.
    private void join() {
        String trackerUrl = VodCore.getTrackerUrl();
        if (trackerUrl == null) return;
        try (Response response = get(trackerUrl + "/" + roomId)) {
            if (!response.isSuccessful() || response.body() == null) return;
            for (String line : response.body().string().split("\n")) {
                if (!line.trim().isEmpty()) peers.add(line.trim());
            }
        } catch (Exception ignored) {
        }
    }

    private Response get(String url) throws Exception {
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    int getPeerCount() {
        return peers.size();
    }

    // On the manager's thread: the first peer that has "<index>.ts" fills the cache.
    void fetch(int index, ServerResponse response) {
        executor.execute(() -> {
            for (String peer : peers) {
                try (Response peerResponse = get(peer + "/" + index + ".ts")) {
                    if (!peerResponse.isSuccessful() || peerResponse.body() == null) continue;
                    byte[] data = peerResponse.body().bytes();
                    VodCore.getCacheManager().setCache(roomId, index, data, ToolUtils.md5Byte(data));
                    VodLog.d(roomId + ": Get " + index + " from peer " + peer);
                    if (response != null) {
                        response.send("video/MP2T;charset=utf-8", data);
                    }
                    return;
                } catch (Exception ignored) {
                }
            }
        });
    }

    void release() {
        executor.shutdownNow();
        peers.clear();
    }
}
