/*
 * Posts a file's contents as one multipart form part, named after the file, to a given URL on the
 * calling thread. The MIME type defaults to plain UTF-8 text when the two-argument constructor is
 * used. Failures, whether I/O errors or a non-2xx status, are only logged, and nothing is retried.
 */
package com.pririvex.anysign.anysignjs.network;

import android.util.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileUploaderTask implements Runnable {
    private final String uploadUrl;
    private final String mimeType;
    private final File file;

    public FileUploaderTask(File file, String uploadUrl, String mimeType) {
        this.uploadUrl = uploadUrl;
        this.mimeType = mimeType;
        this.file = file;
    }

    /**
     * The default type becomes the Content-Type of the uploaded part.
     */
    public FileUploaderTask(File file, String uploadUrl) {
        this(file, uploadUrl, "text/plain; charset=utf-8");
    }

    @Override
    public void run() {
        Log.w("ANYSIGN", "Running file upload, " + getLogString());

        Request request = new Request.Builder()
                .url(uploadUrl)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .post(getRequestBody())
                .build();

        // execute() blocks until the response arrives or a 10-second timeout fires.
        // try-with-resources closes the response, which releases the connection.
        try (Response response = getOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful())
                throw new Exception("Network error!");
        } catch (Exception e) {
            Log.e("ANYSIGN", "Failed upload " + getLogString() + "; error: " + e.toString());
        }
    }

    private RequestBody getRequestBody() {
        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(file.getName(), file.getName(),
                        RequestBody.create(MediaType.parse(mimeType), file))
                .build();
    }

    private String getLogString() {
        return "url: " + uploadUrl + ", " + "file: " + file.getName();
    }

    /**
     * A fresh client is built per upload, with the same settings as the bitmap uploader.
     */
    private static OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder()
                .addInterceptor(new UserAgentInterceptor())
                .cache(null)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .followSslRedirects(true)
                .followRedirects(true)
                .retryOnConnectionFailure(true)
                .build();
    }
}
