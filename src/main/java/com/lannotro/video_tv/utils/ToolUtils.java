/*
 * Static helpers for checking JSON text, taking an MD5 digest and writing bytes as lowercase hex;
 * the test joins the last two to build the ETag of each response it serves.
 */
package com.lannotro.video_tv.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ToolUtils {
    /**
     * The text counts as valid if it parses as an object or as an array. For example "{\"error\":
     * 404}" passes, while "#EXTM3U" fails both parsers and returns false.
     */
    public static boolean isJSONValid(String text) {
        try {
            new JSONObject(text);
        } catch (JSONException e) {
            try {
                new JSONArray(text);
            } catch (JSONException e2) {
                return false;
            }
        }
        return true;
    }

    public static byte[] md5Byte(byte[] data) {
        try {
            // Any NoSuchAlgorithmException becomes an unchecked error, so callers need no try
            // block.
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // A negative byte is printed as its unsigned value, so -1 gives "ff"; a 16-byte MD5
            // gives 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
