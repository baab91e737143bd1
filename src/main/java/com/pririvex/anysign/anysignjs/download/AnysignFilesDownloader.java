/*
 * Downloads a map of files over HTTP into a download folder, running at most three transfers at
 * once and reporting progress to an optional LoadDialog. The constructor starts a StarterThread,
 * which creates one DownloadThread per map entry and then polls about once a second, starting idle
 * threads up to the limit and refreshing the dialog. Each DownloadThread streams its body into a
 * temp file named with this downloader's id, making up to five attempts. When every thread is
 * complete, onDownloadsComplete moves saved temp files to their final names, records results on
 * the File objects and fires the callback; cancelDownloads reaches that step early.
 */
package com.pririvex.anysign.anysignjs.download;

import android.app.Activity;

import com.pririvex.anysign.anysignjs.dialogs.LoadDialog;
import com.pririvex.anysign.anysignjs.helpers.GV;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.helpers.Misc;

import com.pririvex.anysign.anysignjs.network.UserAgentInterceptor;
import com.pririvex.anysign.anysignjs.retrofit.DTO.File;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public final class AnysignFilesDownloader {

    public static final boolean LOG_BETTER = false;

    /**
     * Upper bound on DownloadThreads running at once; StarterThread checks it before each start.
     */
    private static final int THREADS_LIMIT = 3;
    public static final String LOG_TAG = "ANYSIGN_DLR";
    /**
     * Each downloader takes the next value as its id, which tags its logs and prefixes its temp
     * names, so two downloaders fetching the same name write different temp files.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    /**
     * Setting Accept-Encoding to identity explicitly also stops OkHttp adding gzip itself, so the
     * body is the raw file bytes and bytes read can be set against declared sizes.
     */
    private static final String[] requestHeaders = new String[]{"Accept-Encoding", "identity"};

    private final double start;
    private final AnysignDownloaderCallback callback;
    /**
     * Keyed like the input map and filled by StarterThread, while cancelDownloads may iterate it
     * from the caller's thread.
     */
    private final ConcurrentHashMap<String, DownloadThread> threadHashMap;
    private final String FILES_PATH;
    private final String TEMP_PATH;
    private final int id;
    public final int group_id;

    /**
     * canceled is set once by cancelDownloads and checked by every loop here; complete marks that
     * onDownloadsComplete has run; errors turns true when any file failed to save or rename.
     */
    public volatile boolean
            canceled = false,
            complete = false,
            errors = false;

    /**
     * Snapshots written by StarterThread on each pass; threadsComplete is shown in the dialog as
     * finished files.
     */
    private volatile int
            threadsActive = 0,
            threadsComplete = 0;

    private final StarterThread starterThread;
    private final HashMap<String, File> downloadFilesMap;
    private final LoadDialog loadDialog;

    /**
     * totalFilesSize sums the declared File sizes; totalRead changes only through addTotalRead.
     */
    private volatile double
            totalRead = 0f,
            totalFilesSize = 0f;


    private AnysignFilesDownloader(Activity context, LoadDialog loadDialog, HashMap<String, File> filesHashMap, AnysignDownloaderCallback callback, int group_id) {
        starterThread = new StarterThread();
        start = System.nanoTime();
        this.loadDialog = loadDialog;
        downloadFilesMap = filesHashMap;
        this.callback = callback;
        threadHashMap = new ConcurrentHashMap<>(filesHashMap.size());
        FILES_PATH = Misc.getDownloadsAnysignFolder(context.getApplicationContext());
        TEMP_PATH = FILES_PATH.concat("/temp");
        new java.io.File(TEMP_PATH).mkdirs();
        id = counter.incrementAndGet();
        if (loadDialog != null) {
            loadDialog.showSafe();
        }
        this.group_id = group_id;
        // Started last so every field is assigned before StarterThread runs; Thread.start makes
        // those writes visible to it.
        starterThread.start();
    }

    public static AnysignFilesDownloader downloadFiles(Activity context, LoadDialog loadDialog, HashMap<String, File> filesHashMap, AnysignDownloaderCallback callback, int group_id) {
        Log.d(LOG_TAG, "Creating downloader : " + (counter.get() + 1));
        return new AnysignFilesDownloader(context, loadDialog, filesHashMap, callback, group_id);
    }

    private void callback() {
        if (callback != null) {
            // Hands back the caller's own map, whose File entries now carry inputUrl and
            // downloadError from this run.
            callback.callback(canceled, this.downloadFilesMap, errors);
        }
    }

    private void onThreadComplete(final DownloadThread thread) {
        // Runs on the finishing DownloadThread itself just before it exits, so the interrupt only
        // sets that thread's own flag.
        thread.interrupt();
        Log.d(LOG_TAG + id, "Download " + ((thread.saved) ? "success" : "failed") + ": " + thread.fileName);
    }

    private void onDownloadsComplete() {
        // Runs on StarterThread once every thread is complete, or on the caller's thread from
        // cancelDownloads; final counts reach the dialog before files are settled.
        fillLoadingDialog();
        File file;
        String tempFile, realFile;
        for (DownloadThread thread : threadHashMap.values()) {
            file = thread.file;
            // With id 3 and fileName a.mp4, temp/3-a.mp4 becomes a.mp4 in FILES_PATH.
            tempFile = getTempNameNumbed(thread.fileName);
            java.io.File ufileTemp = new java.io.File(TEMP_PATH, tempFile);
            realFile = thread.fileName;
            java.io.File ufile = new java.io.File(FILES_PATH, realFile);
            // errors only accumulates: once any thread failed it stays true for the rest of the
            // loop.
            this.errors = !thread.saved || errors;
            if (thread.saved && !canceled) {
                file.setInputUrl(ufile.getAbsolutePath());
                if (!ufileTemp.renameTo(ufile)) {
                    this.errors = true;
                    file.downloadError = true;
                    Log.e(LOG_TAG + id, "failed to rename temp file - " + file.toString());
                }
            }
            // After a successful rename the temp file is gone and this does nothing; otherwise it
            // removes the partial or unused temp file, including every one after a cancel.
            ufileTemp.delete();
            thread.interrupt();
        }
        complete = true;
        if (!canceled && loadDialog != null) {
            loadDialog.hideSafe();
        }
        callback();
    }

    /**
     * Repeat calls return early. In-flight calls are cancelled and every thread is marked complete;
     * the poll loop then ends without completing again. Completion and the callback run on the
     * calling thread without waiting for the threads to exit.
     */
    public void cancelDownloads() {
        if (canceled) {
            return;
        }
        canceled = true;
        Log.d(LOG_TAG + id, "CANCEL DOWNLOADER");
        if (loadDialog != null) {
            loadDialog.hideSafe();
        }
        for (DownloadThread thread : threadHashMap.values()) {
            // call is null until a thread reaches execute, and such a thread sees canceled at its
            // next check; cancelling a live call makes a blocked execute or read throw
            // IOException.
            if (thread.call != null && !thread.call.isCanceled()) {
                thread.call.cancel();
            }
            thread.complete = true;
        }
        Log.d(LOG_TAG + id, "StarterThread end, canceled");
        onDownloadsComplete();
    }

    private void fillLoadingDialog() {
        if (loadDialog != null && !canceled) {
            loadDialog.fillDownloadedFiles(threadsComplete, threadHashMap.size());
            // Speed is the average since construction, not the current rate: 10 MiB read after 5
            // seconds gives 10485760 / 5 = 2097152 bytes/s, shown as 2.0 MB/s.
            double elapsedTime = (System.nanoTime() - start) / 1e9;
            double dps = totalRead / elapsedTime;
            loadDialog.fillDownloadSpeed(dps / 1024.0 / 1024.0); //MB/s
            loadDialog.fillDownloadedBytes((long) totalRead, (long) totalFilesSize);
        }
    }

    /**
     * Several DownloadThreads add at once and += on a double is not atomic, so this is
     * synchronized; a negative value takes back bytes from a failed attempt.
     */
    private synchronized void addTotalRead(long bytes) {
        totalRead += bytes;
    }

    private void resetLoadingDialog() {
        if (!canceled && loadDialog != null) {
            loadDialog.fillDownloadedFiles(0, 0);
            loadDialog.fillDownloadSpeed(0d);
            loadDialog.fillDownloadedBytes(0, 0);
        }
    }

    private String getTempNameNumbed(String name) {
        // For example, id 3 and "a.mp4" give "3-a.mp4".
        return String.valueOf(id).concat("-").concat(name);
    }

    private static Request getDownloadRequest(String fileurl) throws Exception {
        // FORCE_NETWORK bypasses any cache; a malformed URL makes the builder throw, which
        // download counts as a failed attempt.
        return new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header(requestHeaders[0], requestHeaders[1])
                .url(fileurl)
                .build();
    }


    private static final int FILE_RETRY_DELAY = 1500;

    /**
     * One per file: StarterThread sets started before start(), run sets complete at its end, and
     * saved is true only if the last attempt wrote the whole body.
     */
    private final class DownloadThread extends Thread {
        private volatile boolean complete = false,
                started = false,
                saved = false;

        private final AtomicInteger retry = new AtomicInteger();
        /**
         * Bytes of the current attempt, shown in status logs and subtracted from the total when a
         * read fails.
         */
        private volatile long bytesDownloaded = 0L;
        private final File file;
        private final String fileName;
        private volatile Call call = null;
        private volatile double _speed = 0d;
        private volatile boolean stopMe = false;

        private DownloadThread(File file, String tag) {
            super("RDT-" + tag);
            this.file = file;
            this.fileName = file.getBasenameFixed();
        }

        @Override
        public void run() {
            super.run();
            // getAndIncrement returns 0 to 4 before the test fails, so download runs at most five
            // times; a failure sleeps 1.5 s even after the fifth attempt before the loop ends.
            while (retry.getAndIncrement() < 5) {
                // Checked before every attempt: a cancel or interrupt ends the thread with the
                // file marked failed.
                if (Thread.currentThread().isInterrupted() || canceled) {
                    file.downloadError = true;
                    break;
                }
                saved = download();
                file.downloadError = !saved;

                if (file.downloadError) {
                    saved = false;
                    try {
                        sleep(FILE_RETRY_DELAY);
                    } catch (InterruptedException e) {
                        Log.d(LOG_TAG + id, e.toString());
                        break;
                    }
                    continue;
                }
                break;
            }
            // Set before onThreadComplete so StarterThread counts this file on its next pass.
            complete = true;
            onThreadComplete(this);
        }

        private boolean download() {
            // True only when the whole body was read and the file flushed and closed without
            // error; a bad URL, network failure, non-2xx status, missing body or cancelled call
            // each give false.
            boolean downloaded = false;
            Request downloadRequest;
            try {
                downloadRequest = getDownloadRequest(file.getUrl());
            } catch (Exception e) {
                Log.w(LOG_TAG, "Failed to build request, unexpected url? " + file.getUrl());
                return false;
            }

            // Выполняем запрос, получаем полный http ответ.
            Response response;
            try {
                // Stored before execute so cancelDownloads can cancel it mid-transfer; each
                // attempt builds a new client with no proxy.
                this.call = getHttpClient(false).newCall(downloadRequest);
                response = this.call.execute();
            } catch (IOException e) {
                Log.d(LOG_TAG + id, "Execute failed: " + e.toString());
                return false;
            }

            ResponseBody body = response.body();
            // isCanceled catches a cancel that arrived after execute returned.
            if (body == null || !response.isSuccessful() || this.call.isCanceled()) {
                response.close();
                return false;
            }


            // Okio.sink on a File opens it for overwriting, so each retry starts the temp file
            // from empty.
            final java.io.File ufile = new java.io.File(TEMP_PATH, getTempNameNumbed(this.fileName));
            BufferedSource source = body.source();
            BufferedSink sink;
            try {
                sink = Okio.buffer(Okio.sink(ufile));
            } catch (FileNotFoundException e) {
                try {
                    source.close();
                } catch (IOException ignored) {
                }
                body.close();
                Log.d(LOG_TAG + id, "Failed to create Okio.buffer" + e.toString());
                return false;
            }

            // read fills the sink's own buffer directly and emit pushes completed segments to the
            // file; each read takes at most 5120 bytes and -1 marks the end of the body.
            final Buffer sink_buff = sink.buffer();
            long readed;
            boolean readComplete;
            try {
                while (true) {
                    readed = source.read(sink_buff, 5120L);
                    if (readed == -1) {
                        break;
                    }
                    // On cancel or interrupt the streams are closed and a plain Exception is
                    // thrown, landing in the general catch with readComplete false.
                    if (!Thread.currentThread().isInterrupted() && !canceled) {
                        sink.emit();
                        this.bytesDownloaded += readed;
                        addTotalRead(readed);
                        continue;
                    }
                    try {
                        sink.flush();
                        sink.close();
                        source.close();
                    } catch (IOException e) {
                        Log.d(LOG_TAG + id, "ERROR: " + fileName + ", failed to close sink or source: \n" + e.toString());
                    }
                    throw new Exception("Thread canceled or interrupted file: " + fileName);
                }
                readComplete = true;
            } catch (IOException e) {
                // Takes this attempt's bytes back out of the shared total so a retry is not
                // counted twice: 3 MB read before a failure subtracts 3 MB.
                addTotalRead(-bytesDownloaded);
                bytesDownloaded = 0;
                Log.d(LOG_TAG + id, "ERROR: " + fileName + ", failed to read source: \n" + e.toString());
                readComplete = false;
            } catch (Exception e) {
                Log.d(LOG_TAG + id, "ERROR: " + fileName + "\n" + e.toString());
                readComplete = false;
            }
            try {
                // downloaded takes readComplete only if flush and both closes succeed; after the
                // cancel path the sink is already closed, flush throws, and downloaded stays
                // false.
                sink.flush();
                sink.close();
                source.close();
                downloaded = readComplete;
            } catch (Exception e) {
                Log.d(LOG_TAG + id, "ERROR: " + fileName + ", failed to close sink or source: \n" + e.toString());
            }
            return downloaded;
        }
    }

    private final class StarterThread extends Thread {

        private void logDownloadingStatus() {
            // Lists only threads that have started and are neither complete nor saved, with each
            // one's bytes in its current attempt.
            final StringBuilder sb = new StringBuilder("DOWNLOADING ");
            sb.append(Misc.humanReadableByteCount((long) totalRead, true))
                    .append(" / ")
                    .append(Misc.humanReadableByteCount((long) totalFilesSize, true))
                    .append(" files: ");
            for (final DownloadThread thread : threadHashMap.values()) {
                if (!thread.complete && !thread.saved && thread.started) {
                    sb.append(thread.fileName)
                            .append(":")
                            .append(Misc.humanReadableByteCount(thread.bytesDownloaded, true))
                            .append(' ');
                }
            }
            Log.d(LOG_TAG + id, sb.toString());
        }

        @Override
        public void run() {
            super.run();
            Log.w(LOG_TAG + id, "StarterThread run");
            if (loadDialog != null) {
                loadDialog.showCountTexts();
                resetLoadingDialog();
            }

            // Numbers threads from 1 in their names, so the second entry's thread is "RDT-2 : "
            // plus its key.
            int counter = 0;
            for (String k : downloadFilesMap.keySet()) {
                counter++;
                totalFilesSize += downloadFilesMap.get(k).getSize();
                threadHashMap.put(k, new DownloadThread(downloadFilesMap.get(k), String.valueOf(counter) + " : " + k));
            }

            int passCount = 0;
            // With an empty map this is 0, so the first pass calls onDownloadsComplete at once and
            // the callback reports no errors.
            int threadsTotalCount = threadHashMap.size();
            int threadsCompleteCount;
            int threadsActiveCount;
            for (; ; ) {
                if (Thread.currentThread().isInterrupted()) {
                    cancelDownloads();
                    Log.d(LOG_TAG + id, "StarterThread interrupted, no error");
                    return;
                }
                threadsCompleteCount = 0;
                threadsActiveCount = 0;
                // Recounted every pass from the threads' own flags; started threads not yet
                // complete count as active.
                for (DownloadThread thread : threadHashMap.values()) {
                    if (thread.complete) {
                        ++threadsCompleteCount;
                    } else if (thread.started) {
                        threadsActiveCount++;
                    }
                }
                threadsComplete = threadsCompleteCount;
                threadsActive = threadsActiveCount;
                ++passCount;
                if (passCount == 10) {
                    logDownloadingStatus();
                    passCount = 0;
                }
                // After a cancel, cancelDownloads has already run onDownloadsComplete, so the
                // !canceled test keeps it from running twice.
                if (threadsCompleteCount >= threadsTotalCount && !canceled) {
                    Log.d(LOG_TAG + id, "StarterThread END : " + (canceled ? "canceled" : "downloaded"));
                    onDownloadsComplete();
                    break;
                }
                if (canceled) {
                    break;
                }
                // With five files the first pass starts three; once one completes, the next pass
                // counts two active and starts one more. Setting started before start() keeps a
                // thread from being started twice.
                for (DownloadThread thread : threadHashMap.values()) {
                    if (threadsActiveCount >= THREADS_LIMIT) {
                        break;
                    }
                    if (!thread.complete && !thread.started && !thread.isAlive()) {
                        thread.started = true;
                        thread.start();
                        threadsActiveCount++;
                    }
                }
                fillLoadingDialog();
                try {
                    // The one-second sleep sets the polling rate, so a finished download is
                    // noticed up to about a second later.
                    sleep(1000L);
                } catch (InterruptedException e) {
                    cancelDownloads();
                    Log.d(LOG_TAG + id, "StarterThread interrupted error: " + e.toString());
                    break;
                }
            }
        }
    }

    /**
     * Builds a new client per call: no cache, 10 s connect and 30 s read and write timeouts,
     * redirects followed including between http and https, and retries on connection failure;
     * header logging only when GV.LOG_OKHTTP is set.
     */
    private static OkHttpClient getHttpClient(final boolean useProxyCharles) {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cache(null);
        // The flag picks the fixed HTTP proxy from getEvilCharlesProxy; otherwise NO_PROXY
        // connects directly without consulting a system proxy selector.
        builder
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followSslRedirects(true)
                .followRedirects(true)

                .proxy(useProxyCharles ? getEvilCharlesProxy() : Proxy.NO_PROXY)
                .retryOnConnectionFailure(true);
        if (GV.LOG_OKHTTP) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            builder.addInterceptor(logging);
        }
        builder.addInterceptor(new UserAgentInterceptor());
        return builder.build();
    }

    /**
     * Returns an HTTP proxy for a fixed host and port.
     */
    private static Proxy getEvilCharlesProxy() {
        final String host = "192.168.2.133";
        final int port = 8888;
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }
}
