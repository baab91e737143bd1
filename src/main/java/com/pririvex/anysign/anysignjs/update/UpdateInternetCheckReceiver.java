/*
 * Asks the update server for the published player version and, if it is newer, downloads the APK
 * and hands it to the local install receiver. onReceive requires root access, then requests the
 * version asynchronously; a newer valid version starts a background thread running
 * ApkDownloadRunnable. That runnable prepares the shared APK path with root commands and streams
 * the download into it. On success it sends UPDATE_LOCAL_ACTION, so UpdateFromStorageReceiver
 * checks and installs the file.
 */
package com.pririvex.anysign.anysignjs.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Misc;
import com.pririvex.anysign.anysignjs.network.NetworkRequestsHelper;
import com.pririvex.anysign.anysignjs.retrofit.RetrofitGenerator;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateInternetCheckReceiver extends BroadcastReceiver {

    private static final String TAG = "ANYSIGN_UPDT";

    @Override
    public void onReceive(@NonNull final Context context, Intent intent) {
        Log.w(TAG, "UpdateInternetCheckReceiver onReceive()");
        // Without su neither the file preparation nor the later install can run, so the check
        // stops here before any network request.
        boolean hasSu = Misc.checkSu();
        if (!hasSu) {
            Log.e(TAG, "UpdateInternetCheckReceiver no su available");
            return;
        }
        AnySignPreferences.setInstance(context.getApplicationContext());
        Log.w(TAG, "UpdateInternetCheckReceiver starting apk version check");
        // enqueue runs the request off the calling thread and delivers the callbacks later, so
        // onReceive returns at once.
        Call<String> apkVersionRequest = RetrofitGenerator.getStringService().apkVersion();
        apkVersionRequest.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // Retrofit gives a null body for a non-success HTTP status; Version treats null as
                // invalid, so such a response means no update.
                String version = response.body();
                Log.d(TAG, "UpdateInternetCheckReceiver Actual version: " + version + "; running: 2.92_build-2587");
                boolean needUpdate = Version.isNeedApkUpdate(version);
                if (!needUpdate) {
                    Log.w(TAG, "UpdateInternetCheckReceiver update is unnecessary: " + version);
                    return;
                }
                // The download blocks, so it runs on its own thread rather than inside the
                // callback.
                new Thread(new ApkDownloadRunnable(context)).start();
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // A network error is only logged; nothing here retries the check.
                Log.d(TAG, "apkVersionRequest, exception: " + t.toString());
            }
        });
    }

    /**
     * A new client is built for each download. The cache is off so the APK body is not stored in
     * an HTTP cache, and the 10-second timeouts apply to connecting and to each read.
     */
    private static OkHttpClient getOkHttpClient() {
        return NetworkRequestsHelper.getOkHttpClientBuilder()
                .cache(null)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .followSslRedirects(true)
                .followRedirects(true)
                .retryOnConnectionFailure(true)
                .build();
    }

    private static final class ApkDownloadRunnable implements Runnable {

        private final Context context;

        private ApkDownloadRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            Log.w(TAG, "UpdateInternetCheckReceiver starting apk downloading");
            // Only a fully written file triggers the install broadcast; on failure doApkDownload
            // has already removed the file.
            boolean isDownloaded = doApkDownload();
            if (isDownloaded) {
                sendUpdateBroadcast();
            }
        }

        private void sendUpdateBroadcast() {
            Intent intent = new Intent();
            intent.setAction(UpdateFromStorageReceiver.UPDATE_LOCAL_ACTION);
            context.getApplicationContext().sendBroadcast(intent);
        }

        /**
         * Deletes any old file, creates an empty one, gives it to this app's uid with mode 644, so
         * the app owns and can write the path while the root install can read it.
         */
        private void prepareFile(@NonNull File f) {
            String path = f.getAbsolutePath();
            // the app's own file, which no other app can write before the install
            Misc.execCmdSU("rm " + path + ";touch " + path + ";chown " + android.os.Process.myUid() + " " + path + ";chmod 644 " + path);
        }

        private boolean doApkDownload() {
            File target = UpdateFromStorageReceiver.getApkFile();
            prepareFile(target);
            try {
                // Any thrown exception, including a non-success status from download, is handled
                // in the catch below.
                download("https://player-updates.example/download-apk", target);
                Log.w(TAG, "Apk is downloaded!");
                return true;
            } catch (Exception e) {
                // The file is removed through su so that a partial file never reaches the install
                // step.
                Misc.execCmdSU("rm " + target.getAbsolutePath());
                Log.e(TAG, "Failed to download apk; error: " + e.toString());
                return false;
            }
        }

        private void download(@NonNull String url, @NonNull File destination) throws Exception {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            okhttp3.Response response = getOkHttpClient().newCall(request).execute();
            // The response is closed before throwing so that its connection is released.
            if (!response.isSuccessful()) {
                response.close();
                throw new java.io.IOException("apk download answer code: " + response.code());
            }
            ResponseBody responseBody = response.body();
            long contentLength = responseBody.contentLength();
            BufferedSource source = responseBody.source();
            // Okio.sink writes the destination from the start, replacing the empty file made by
            // prepareFile.
            BufferedSink sink = Okio.buffer(Okio.sink(destination));
            Buffer sinkBuffer = sink.buffer();
            long totalBytesRead = 0;
            int bufferSize = 8 * 1024;
            int maxProgress = 100;
            int lastProgress = 0;
            // Each read moves up to 8 KiB from the network into the sink's own buffer, and emit
            // writes those bytes to the file, so memory use stays bounded.
            for (long bytesRead; (bytesRead = source.read(sinkBuffer, bufferSize)) != -1; ) {
                sink.emit();
                totalBytesRead += bytesRead;
                // Example: with 1,000,000 bytes expected and 52,000 read, progress is
                // 52000*100/1000000 = 5 and is logged once; 6 to 9 are skipped, and 5 is not
                // logged again because lastProgress already equals it.
                int progress = (int) ((totalBytesRead * maxProgress) / contentLength);
                if (progress != lastProgress && (progress % 5) == 0) {
                    Log.d(TAG, "apk download  progress: " + progress + "%");
                    lastProgress = progress;
                }
            }
            // Flushing before close writes any bytes still buffered; the source is closed last.
            sink.flush();
            sink.close();
            source.close();
        }
    }
}
