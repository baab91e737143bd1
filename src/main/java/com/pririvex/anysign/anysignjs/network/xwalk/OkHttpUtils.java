/*
 * Turns OkHttp response metadata into the plain forms that the cache metadata and Crosswalk
 * responses use: one string per header, a charset name and a bare MIME type.
 */
package com.pririvex.anysign.anysignjs.network.xwalk;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;

class OkHttpUtils {

    /**
     * Values of a repeated header are joined with commas, for example ["a","b"] becomes "a,b". The
     * origin header match is case-sensitive, and a matching header is replaced with "*".
     */
    static Map<String, String> toRegularMap(Map<String, List<String>> map) {
        Map<String, String> baseMap = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            if (entry.getKey().equals("access-control-allow-origin")) {
                // allow any origin
                baseMap.put(entry.getKey(), "*");
            } else {
                baseMap.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
            }
        }
        return baseMap;
    }

    /**
     * Falls back to "utf-8" when there is no content type or the type carries no charset
     * parameter.
     */
    static String getCharset(MediaType mediaType) {
        if (mediaType == null) {
            return "utf-8";
        }
        Charset charset = mediaType.charset();
        if (charset == null) {
            return "utf-8";
        }
        return charset.name();
    }

    static String getMimeType(MediaType mediaType) {
        if (mediaType == null) {
            return null;
        }
        String mime = mediaType.toString();
        // Drops the parameters, so "text/html; charset=utf-8" becomes "text/html".
        return mime.split(";")[0].trim();
    }

}
