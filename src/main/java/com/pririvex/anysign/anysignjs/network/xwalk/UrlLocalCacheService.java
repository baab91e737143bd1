/*
 * Keeps the url-cache refreshed. A Timer runs a download task at once and then every EXPIRED_MS.
 * The task reads URLs one per line from url-cache-list.txt and downloads them in parallel through
 * UrlLocalCache, retrying each failure once after 10 seconds. setCachedUrls rewrites the list and
 * starts an immediate run on a new thread. The volatile locked flag makes timer-started work
 * return early, while runs started by setCachedUrls pass skipLock and ignore it.
 */
package com.pririvex.anysign.anysignjs.network.xwalk;

import android.content.Context;

import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.helpers.Misc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.io.FileUtils;

/**
 * This class will launch a {@link Timer} that will download and store in external storage any url
 * in {@link UrlLocalCache#CACHE_DIR}/url-cache-list.txt file. If external storage has any url-cache,
 * {@link AnysignResourceClient} will render these items.
 */
public class UrlLocalCacheService {

    private static final String URLS_FILE_NAME = "url-cache-list.txt";
    private final Timer timer = new Timer("UrlLocalCacheService");
    private final TimerTask timerTask = new UrlLocalCacheDownloadTask();
    private final String filesDownloadsPath;
    private volatile boolean locked = false;

    public UrlLocalCacheService(Context context) {
        this.filesDownloadsPath = Misc.getExternalFilesDownloadsDir(context.getApplicationContext());
        // Zero delay runs the first refresh right away. Fixed-rate scheduling counts each period
        // from the planned start, not from the end of the last run.
        timer.scheduleAtFixedRate(timerTask, 0, UrlLocalCache.EXPIRED_MS); // every 15 mins
    }

    /**
     * Setting locked first makes timer-started callables stop at their next check. A cancelled
     * Timer cannot schedule again.
     */
    public void cancelInstance() {
        locked = true;
        timer.cancel();
        timerTask.cancel();
    }

    /**
     * An empty list writes an empty file, so later runs find no URLs and end at once. While locked
     * is true, timer-started runs and callables that check it return early.
     */
    public void setCachedUrls(ArrayList<String> urlsList) {
        locked = true;

        final File file = new File(UrlLocalCache.getCachePath(filesDownloadsPath), URLS_FILE_NAME);
        try {
            if (urlsList.isEmpty()) {
                FileUtils.write(file, "", StandardCharsets.UTF_8);
            } else {
                FileUtils.writeLines(file, "UTF-8", urlsList);
            }
        } catch (IOException e) {
            Log.e(UrlLocalCache.LOG_TAG, "Failed to write urls list file: " + file.getAbsolutePath() + " - " + e.getMessage());
            e.printStackTrace();
        }

        // Once file is already stored, fire up immediate task execution
        new Thread(new UrlLocalCacheDownloadTask(true), "UrlLocalCacheService-now").start();

        locked = false;
    }

    private final class UrlLocalCacheCallable implements Callable<Void> {
        private final String url;
        private final boolean skipLock;

        private UrlLocalCacheCallable(String url, boolean skipLock) {
            this.url = url;
            this.skipLock = skipLock;
        }

        @Override
        public Void call() throws Exception {
            // The lock is checked before the download, before the retry decision and again after
            // the wait, so a locked service stops between steps.
            if (!skipLock && locked) return null;

            final UrlLocalCache urlLocalCache = new UrlLocalCache(url, filesDownloadsPath);
            urlLocalCache.download();

            if (!skipLock && locked) return null;

            if (!urlLocalCache.success) {
                // One retry only, after waiting 10000 ms.
                Thread.sleep(10000); /* 10 secs */
                if (!skipLock && locked) return null;
                urlLocalCache.download();
            }

            return null;
        }
    }

    private final class UrlLocalCacheDownloadTask extends TimerTask {

        private final boolean skipLock;
        private UrlLocalCacheDownloadTask() {
            this(false);
        }
        private UrlLocalCacheDownloadTask(boolean skipLock) {
            this.skipLock = skipLock;
        }

        @Override
        public void run() {
            if (!skipLock && locked) return;

            Log.e(UrlLocalCache.LOG_TAG, "UrlLocalCacheService starting cache update");

            List<UrlLocalCacheCallable> callables = getCallables();
            if (callables == null) return;


            // A cached pool gives each URL its own thread. invokeAll blocks until every callable
            // ends, so the run holds its calling thread, the Timer thread for scheduled runs,
            // until all downloads finish.
            ThreadPoolExecutor executorService = (ThreadPoolExecutor) Executors.newCachedThreadPool();
            try {
                executorService.invokeAll(callables);
            } catch (InterruptedException e) {
                Log.e(UrlLocalCache.LOG_TAG, "UrlLocalCacheService executorService is interrupted...");
                e.printStackTrace();
            }
        }

        private List<UrlLocalCacheCallable> getCallables() {
            List<String> urls = getUrlsList();
            // A missing or unreadable list file, or an empty one, ends the run without
            // downloading.
            if (urls == null || urls.isEmpty()) return null;

            List<UrlLocalCacheCallable> callables = new ArrayList<>(urls.size());
            for (String url : urls) {
                // Blank lines in the list file are skipped.
                if (url == null || url.isEmpty()) continue;
                callables.add(new UrlLocalCacheCallable(url, skipLock));
            }

            if (callables.isEmpty()) return null;

            return callables;
        }

        private List<String> getUrlsList() {
            final File file = new File(UrlLocalCache.getCachePath(filesDownloadsPath), URLS_FILE_NAME);
            try {
                return FileUtils.readLines(file, "UTF-8");
            } catch (IOException e) {
                Log.e(UrlLocalCache.LOG_TAG, "Failed to read urls list file: " + file.getAbsolutePath() + " - " + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

    }

}
