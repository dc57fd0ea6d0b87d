package com.lannotro.video_tv.vod_core.task;

// The reply to one request of the player, handed in by the caller's HTTP server.
public interface ServerResponse {
    void code(int code);

    void send(String contentType, byte[] data);

    void send(String text);

    // Redirects the player to url.
    void jump(String url);
}
