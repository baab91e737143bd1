/*
 * Uploads one bitmap as a JPEG in a multipart form POST, on whatever thread runs the task. run
 * builds the body from the bitmap, sends it through a freshly built OkHttp client that carries the
 * UserAgentInterceptor headers, and only logs a failure. Nothing is retried and no result reaches
 * the caller.
 */
package com.pririvex.anysign.anysignjs.network;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BitmapUploaderTask implements Runnable {
    private final String uploadUrl;
    private final String fileName;
    private final Bitmap bitmap;

    public BitmapUploaderTask(Bitmap bitmap, String uploadUrl, String fileName) {
        this.uploadUrl = uploadUrl;
        this.fileName = fileName;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        Log.w("ANYSIGN", "Running bitmap upload, " + getLogString());

        // FORCE_NETWORK makes OkHttp skip any cached response. execute() blocks, so this task must
        // not run on Android's main thread.
        Request request = new Request.Builder()
                .url(uploadUrl)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .post(getRequestBody())
                .build();

        try (Response response = getOkHttpClient().newCall(request).execute()) {
            // A non-2xx status is turned into an exception so it reaches the same log line as I/O
            // errors.
            if (!response.isSuccessful())
                throw new Exception("Network error!");
        } catch (Exception e) {
            Log.e("ANYSIGN", "Failed upload " + getLogString() + "; error: " + e.toString());
        }
    }

    private RequestBody getRequestBody() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The bitmap is compressed at quality 80 on each run. fileName serves as both the form
        // field name and the part's file name.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        final byte[] byteArray = stream.toByteArray();

        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(fileName, fileName,
                        RequestBody.create(MediaType.parse("image/jpg"), byteArray))
                .build();
    }

    private String getLogString() {
        return "url: " + uploadUrl + ", " + "file: " + fileName;
    }

    /**
     * A new client is built for every upload, with 10-second connect and read timeouts, and it
     * follows redirects.
     */
    private static OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder()
                .cache(null)
                .addInterceptor(new UserAgentInterceptor())
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .followSslRedirects(true)
                .followRedirects(true)
                .retryOnConnectionFailure(true)
                .build();
    }
}
