/*
 * Holds a URL together with the size and modification time read from its response headers, using
 * -1 for an unknown length and 0 for an unknown time.
 */
package com.pririvex.anysign.anysignjs.network;

import com.pririvex.anysign.anysignjs.helpers.Log;

import java.util.Date;

import okhttp3.Headers;

public class UrlInfo {
    public final String url;
    public final int contentLength;
    public final long timeModified;

    public UrlInfo(Headers headers, String url) {
        this.url = url;
        if (headers != null && headers.size() != 0) {
            // Only the date parse is guarded, so a Content-Length that is not a valid int throws
            // NumberFormatException out of the constructor.
            this.contentLength = getHeaderInt(headers, "Content-Length", -1);
            Date date;
            try {
                date = headers.getDate("Last-Modified");
            } catch (Exception e) {
                // timeModified is final, so every early return must assign it first.
                this.timeModified = 0L;
                Log.d("ANYSIGN_DLR", "headers.getDate exception: " + e.toString());
                e.printStackTrace();
                return;
            }
            if(date == null) {
                this.timeModified = 0L;
                Log.d("ANYSIGN_DLR", "Date object of Last-Modified is NULL");
                return;
            }

            // Milliseconds become whole seconds, so 1500 ms gives 1.
            this.timeModified = date.getTime() / 1000;
        } else {
            this.contentLength = -1;
            this.timeModified = 0;
        }

    }

    private static int getHeaderInt(Headers headers, String headerName, int defaultValue) {
        String headerInfo = headers.get(headerName);
        return headerInfo != null ? Integer.parseInt(headerInfo) : defaultValue;
    }

}
