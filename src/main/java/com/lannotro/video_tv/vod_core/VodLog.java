/*
 * Writes each debug message as one line to standard output.
 */
package com.lannotro.video_tv.vod_core;

public class VodLog {
    public static void d(String msg) {
        System.out.println(msg);
    }
}
