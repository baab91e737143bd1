/*
 * Uploads log files to the debug endpoint one at a time, retrying failed sends through a shared
 * single-thread executor. Each task creates a ".lock" file beside its log. The base UploadCallback
 * deletes that lock when the upload finishes or is abandoned. On failure, run asks the executor to
 * resubmit with attempt + 1 after a 5-second pause. Once the attempt number passes ATTEMPT_LIMIT,
 * the callback receives false, or, when there is no callback, the log is deleted. A missing log
 * file ends the chain at once with a false result.
 */
package com.pririvex.anysign.anysignjs.network;

import android.util.Log;

import com.pririvex.anysign.anysignjs.helpers.Misc;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LogsUploaderTask implements Runnable {
    private final static String LOG_TAG = "ANYSIGN_LOGS";
    private final static long RETRY_DELAY = 5000L;
    /**
     * Attempts are numbered from 0 and a retry numbered above 10 is not queued, so a file is sent
     * at most 11 times.
     */
    private final static int ATTEMPT_LIMIT = 10;
    private final String player_code;
    private final UploadCallback uploadCallback;
    private final File logFile;
    private final long logTimeStamp;
    private final int attempt;
    private final LogsUploaderExecutor logsUploaderExecutor;

    private LogsUploaderTask(String player_code, String logFilePath, int attempt, UploadCallback logsUploadCallback, LogsUploaderExecutor logsUploaderExecutor) {
        this.player_code = player_code;
        this.logFile = new File(logFilePath);
        this.logsUploaderExecutor = logsUploaderExecutor;
        try {
            // Each retry builds a new task, so on retries the lock already exists and
            // createNewFile just returns false. Any IOException is ignored.
            new File(logFilePath+".lock").createNewFile();
        } catch (IOException e) {
        }
        long ts;
        try {
            // All digits in the file name are joined, so "log_12345.txt" gives 12345. A name with
            // no digits, or with too many to fit a long, throws, and the current time is used
            // instead.
            ts = Long.parseLong(this.logFile.getName().replaceAll("\\D", ""));
        } catch (Exception e) {
            ts = Misc.getCurrentTimeStamp();
        }
        this.logTimeStamp = ts;
        this.attempt = attempt;
        this.uploadCallback = logsUploadCallback;
    }

    @Override
    public void run() {
        Log.d(LOG_TAG, "Running new logcat upload; name: " + logFile.getName());
        boolean isError = false;
        // The request and its file body are built inside the try, so errors raised while building
        // them land in the same catch.
        try (Response response = getOkHttpClient().newCall(getRequest(player_code)).execute()) {
            if (!response.isSuccessful())
                throw new Exception("Network error! code: " + response.code() +
                        ", message: " + response.message());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to send new logcat, error: " + e.toString());
            // A missing file is recognised from the exception text. Retrying would fail the same
            // way, so the callback gets false and no retry is queued.
            if (e.toString().contains("java.io.FileNotFoundException")) {
                uploadCallback.onComplete(false, logFile);
                return;
            }
            isError = true;
        }
        // addLogTaskDelayed is called on this worker thread and sleeps there, so the single worker
        // stays busy during the pause and later logs wait behind it.
        if (isError)
            logsUploaderExecutor.addLogTaskDelayed(player_code, logFile.getAbsolutePath(), attempt + 1, uploadCallback);
        else
            uploadCallback.onComplete(true, logFile);
    }

    private Request getRequest(String authCode) {
        return new Request.Builder()
                .url("https://signage-service.example/players/debug?code=" + authCode + "&timestamp=" + logTimeStamp
                        + "&timezone=" + Misc.getCurrentTimezoneOffset())
                .cacheControl(CacheControl.FORCE_NETWORK)
                .post(getRequestBody())
                .build();
    }

    private RequestBody getRequestBody() {
        MediaType mediaType;
        // Only a ".zip" extension gets the zip type, and any other extension is sent as UTF-8
        // text. The part is named "logcat" plus that extension.
        String fileExt = Misc.getFileExtension(logFile);
        if (fileExt.equals(".zip"))
            mediaType = MediaType.parse("application/zip");
        else
            mediaType = MediaType.parse("text/plain; charset=utf-8");

        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("logcat" + fileExt, "logcat" + fileExt,
                        RequestBody.create(mediaType, this.logFile))
                .build();
    }

    /**
     * The 90-second connect and 360-second read timeouts leave room for large files. Passing true
     * makes the interceptor send the direct auth code.
     */
    private static OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder()
                .addInterceptor(new UserAgentInterceptor(true))
                .cache(null)
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(360, TimeUnit.SECONDS)
                .followSslRedirects(true)
                .followRedirects(true)
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * One worker thread serves every task, so uploads and their retry pauses run strictly one
     * after another.
     */
    public static final class LogsUploaderExecutor {
        private final ExecutorService executor;

        public LogsUploaderExecutor() {
            this.executor = Executors.newSingleThreadExecutor();
        }

        public void addLogTask(String authCode, String logPath, UploadCallback uploadCallback) {
            executor.submit(new LogsUploaderTask(authCode, logPath, 0, uploadCallback, this));
        }

        public void addLogTaskDelayed(String authCode, String logPath, int attempt, UploadCallback uploadCallback) {
            // When giving up, the callback decides what happens to the file. Without a callback,
            // the log itself is deleted and its lock file is left behind.
            if (attempt > ATTEMPT_LIMIT) {
                Log.w(LOG_TAG, "Error count is greater then " + ATTEMPT_LIMIT + "...");
                File logFile = new File(logPath);
                if( uploadCallback != null ) uploadCallback.onComplete(false, logFile);
                else {
                    logFile.delete();
                    Log.w(LOG_TAG, "log file was deleted...");
                }
                return;
            }

            try {
                // An interrupt drops this retry, and the callback is not called.
                Thread.sleep(RETRY_DELAY);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }

            executor.submit(new LogsUploaderTask(authCode, logPath, attempt, uploadCallback, this));
        }
    }

    /**
     * Subclasses that override onComplete must call super so the lock file is removed.
     */
    public static abstract class UploadCallback {
        public void onComplete(boolean isUploaded, File file) {
            Log.d(LOG_TAG, "New logcat upload complete; name: " + file.getName());
            File lock = new File(file.getAbsolutePath()+".lock");
            lock.delete();
        }
    }

}
