/*
 * Runs a root logcat process and keeps its lines in two in-memory buffers: one for lines that pass
 * a substring filter, one for lines whose process ID appears in a table refreshed from a ps/grep
 * scan. A writer thread fills both buffers. A timer every five seconds restarts that writer when
 * it is gone, refreshes the ID table and flushes oversized buffers, and a broadcast receiver sets
 * upload switches, requests sends or stores codes. Flushed app logs become timestamped .log files,
 * which are packed into .zip files and uploaded oldest first, one per callback. While a buffer is
 * written out, the writer is paused, and atomic flags stop the same flush or zip chain from
 * running twice at once.
 */
package com.pririvex.anysign.anysignjs.services;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pririvex.anysign.anysignjs.Manifest;
import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Misc;
import com.pririvex.anysign.anysignjs.network.LogsUploaderTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicReference;

import org.zeroturnaround.zip.ZipUtil;

public class AnysignLogsService extends Service {
    private static final String LOG_TAG = "ANYSIGN_LOGS";
    /**
     * Buffer lengths in characters, not bytes, above which the watcher flushes each buffer; the
     * check is a strict greater-than, run every five seconds.
     */
    private static final int LOG_ALL_FLUSH_LIMIT = 500000;
    private static final int LOG_APP_FLUSH_LIMIT = 250000;
    /**
     * Byte total of all app_log*.log files above which a flush starts zipping them; 0x80000 is
     * 524288.
     */
    private static final int APP_LOGS_SIZE_LIMIT = 0x80000; // 512kb
    /**
     * all_log.log is renamed and uploaded once its length reaches this many bytes; the check is
     * greater-or-equal, unlike the app-log check.
     */
    private static final int ALL_LOG_FILE_SIZE_LIMIT = 0x80000; // 512kb

    /**
     * Set once in onCreate before the writer, receiver and timers start, because every log, zip
     * and lock path is built from it.
     */
    private final AtomicReference<String> FILES_PATH = new AtomicReference<>(null);

    private final AtomicReference<Thread> writerThreadRef = new AtomicReference<>(null);
    private final AtomicReference<WriterMemoryTask> writerTaskRef = new AtomicReference<>(null);

    /**
     * StringBuffer is used because the writer thread appends while timer, receiver and
     * crash-handler threads read its length, write it out and clear it.
     */
    private final StringBuffer logcatStrings = new StringBuffer();
    private final StringBuffer logcatAppStrings = new StringBuffer();

    /**
     * Marks a send request that arrived before any config broadcast; while set, the next flushes
     * upload regardless of size.
     */
    private final AtomicBoolean pendingLogsSend = new AtomicBoolean(false);

    private final AtomicBoolean configIsSet = new AtomicBoolean(false);
    private final AtomicBoolean sendAllLogs = new AtomicBoolean(false);
    private final AtomicBoolean sendAppLogs = new AtomicBoolean(false);

    /**
     * Claimed by compareAndSet at the start of each flush and released on every exit path, so
     * overlapping callers skip instead of writing the same buffer twice.
     */
    private final AtomicBoolean allLogLogsIsFlushActive = new AtomicBoolean(false);
    private final AtomicBoolean appLogLogsIsFlushActive = new AtomicBoolean(false);

    /**
     * Holds the IDs found by the last ps scan, filled from slot 0; slots the scan does not reach
     * keep their earlier values.
     */
    private final AtomicIntegerArray PID_Array = new AtomicIntegerArray(7);
    private final AtomicReference<AnySignPreferences> preferences = new AtomicReference<>(null);

    private final AtomicReference<LogsUploaderTask.LogsUploaderExecutor> logsUploaderExecutorRef = new AtomicReference<>();

    private final AtomicReference<AnysignLogsServiceBroadcastReceiver> anysignLogsServiceBroadcastReceiver = new AtomicReference<>(null);

    /**
     * 50 * 0x100000 = 52428800 bytes; the total size of all app_log*.zip files above which the
     * oldest zip is deleted.
     */
    private static final int ZIP_LOGS_LIMIT = 50*0x100000; // 50mb

    /**
     * True while a zip task or a chain of zip uploads runs; logcatAppFlush only calls
     * checkZipLogsSpace when it is false.
     */
    private final AtomicBoolean zipAndUploadAppLogsTaskActive = new AtomicBoolean(false);

    private Timer writerWatcher = null;
    private Timer applyConfigTimer = null;

    /**
     * The receiver is stored before it is registered, so onDestroy and the crash handler can find
     * and unregister it; the permission argument limits delivery to senders holding it.
     */
    private void registerIntentReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pririvex.anysign.anysignjs.send_logs");
        filter.addAction("com.pririvex.anysign.anysignjs.set_config");
        filter.addAction("com.pririvex.anysign.anysignjs.set_auth_code");

        AnysignLogsServiceBroadcastReceiver anysignLogsServiceBroadcastReceiver = new AnysignLogsServiceBroadcastReceiver();
        this.anysignLogsServiceBroadcastReceiver.set(anysignLogsServiceBroadcastReceiver);
        getApplicationContext().registerReceiver(anysignLogsServiceBroadcastReceiver, filter, Manifest.permission.BROADCAST, null);
        Log.d(LOG_TAG, "AnysignLogsServiceBroadcastReceiver registered");
    }

    /**
     * The old task is only flagged, and it sees the flag after its next logcat line, so two
     * readers can briefly run side by side.
     */
    private void createAndStartWriteThread() {
        // stop old writerTask
        if (writerThreadRef.get() != null) {
            writerTaskRef.get().stop.set(true);
        }

        WriterMemoryTask writerTask = new WriterMemoryTask();
        Thread writerThread = new Thread(writerTask, "LogsWrite");

        // Both references are updated before start, so flushes that pause the writer through
        // writerTaskRef reach the new task.
        writerTaskRef.set(writerTask);
        writerThreadRef.set(writerThread);

        writerThread.start();
    }

    /**
     * The string resource id doubles as the notification id; START_STICKY asks the system to
     * recreate the service after it is killed, which runs onCreate again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.string.app_name, new Notification());
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(LOG_TAG, "AnysignLogsService onCreate. sendAllLogs: " + sendAllLogs + ", sendAppLogs: " + sendAppLogs);

        // The instanceof check stops a recreated service from wrapping its own handler a second
        // time.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }

        AnySignPreferences.setInstance(getApplicationContext());
        preferences.set(AnySignPreferences.getInstance());

        // The path must be set before deleteLockFiles and before the writer starts, because both
        // build files from it.
        FILES_PATH.set(Misc.getDownloadsAnysignFolder(getApplicationContext()));

        // Clears leftover app_log*.lock files from an earlier run; checkZipLogsSpace will not
        // delete an oldest zip that has a lock file beside it.
        deleteLockFiles();

        logsUploaderExecutorRef.set(new LogsUploaderTask.LogsUploaderExecutor());

        registerIntentReceivers();

        createAndStartWriteThread();

        writerWatcher = new Timer("WriterWatcher");
        // The watcher first runs at once and then every 5 s; the config request first runs after
        // 15 s and then every 150 s.
        writerWatcher.schedule(new WriterWatcherTask(), 0, 5000);
        applyConfigTimer = new Timer("ApplyConfig");
        applyConfigTimer.schedule(new ApplyConfigTask(), 15000, 150000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(LOG_TAG, "AnysignLogsService onDestroy");

        writerWatcher.cancel();
        applyConfigTimer.cancel();
        writerTaskRef.get().stop.set(true);
        // getAndSet(null) leaves the reference empty, so a later crash does not unregister the
        // receiver a second time.
        getApplicationContext().unregisterReceiver(anysignLogsServiceBroadcastReceiver.getAndSet(null));
    }

    /**
     * Appends the all-log buffer to all_log.log and clears it. When a send is pending, forced, or
     * the file has reached the limit, renames the file with a timestamp and queues it for upload.
     * Unless forced, it does nothing while sendAllLogs is off.
     */
    private void logcatAllFlush(boolean forceSend) {
        if ((!sendAllLogs.get() && !forceSend)) {
            Log.d(LOG_TAG, "LOGCAT-ALL flush is SKIPPED");
            return;
        }

        if (logcatStrings.length() == 0 || !allLogLogsIsFlushActive.compareAndSet(false, true)) {
            Log.d(LOG_TAG, "LOGCAT-ALL flush is SKIPPED: IS active: " + allLogLogsIsFlushActive.get() + "; or NO length: " + logcatStrings.length());
            return;
        }

        File allLogFile = new File(FILES_PATH.get(), "all_log.log");

        Log.d(LOG_TAG, "LOGCAT-ALL flush, forceSend: " + forceSend);

        // While paused, the writer reads lines and throws them away, so the buffer cannot grow
        // between being written and being cleared; lines read in that window are lost.
        writerTaskRef.get().pause.set(true);

        try {
            Misc.stringBufferWriteToFile(logcatStrings, allLogFile, true, "UTF-8", 1024);
        } catch (IOException e) {
            Log.e(LOG_TAG, "logcatAllFlush; failed stringBufferWriteToFile: " + e.getMessage());
            e.printStackTrace();
            // On failure the partial file is removed and the buffer kept, and both the pause and
            // the flag are released so a later flush can retry.
            allLogFile.delete();
            writerTaskRef.get().pause.set(false);
            allLogLogsIsFlushActive.set(false);
            return;
        }

        // clean buffer
        logcatStrings.setLength(0);

        writerTaskRef.get().pause.set(false);

        // Example: all_log.log at 600000 bytes is at or above 524288, so it is uploaded even
        // without force; pendingLogsSend is not cleared here.
        if (pendingLogsSend.get() || forceSend || allLogFile.length() >= ALL_LOG_FILE_SIZE_LIMIT) {
            Log.d(LOG_TAG, "WriterRestartTask; LOGCAT-ALL sending to server");
            long ts = Misc.currentTimeMillis();
            File neededLogFile = new File(FILES_PATH.get(), "all_log." + ts + ".log");
            // Renaming frees the fixed name, so the next flush starts a fresh all_log.log.
            allLogFile.renameTo(neededLogFile);
            logsUploaderExecutorRef.get().addLogTask(preferences.get().getPlayerCode(), neededLogFile.getAbsolutePath(), new AllLogsUploadCallback());
        }

        allLogLogsIsFlushActive.set(false);
    }

    /**
     * Unlike the all-log flush, this runs whatever sendAppLogs says: app lines are always saved to
     * disk, and the switch only gates uploads. Each call writes a new app_log.<ts>.log file
     * instead of appending.
     */
    private void logcatAppFlush(boolean forceSend) {
        if (logcatAppStrings.length() == 0 || !appLogLogsIsFlushActive.compareAndSet(false, true)) {
            Log.d(LOG_TAG, "LOGCAT-APP flush, SKIPPED; " + " appLogLogsIsFlushActive: " + appLogLogsIsFlushActive + "; length: " + logcatAppStrings.length());
            return;
        }

        long ts = Misc.currentTimeMillis();
        File appLogFile = new File(FILES_PATH.get(), "app_log." + ts + ".log");

        Log.d(LOG_TAG, "LOGCAT-APP flush, forceSend: " + forceSend);

        writerTaskRef.get().pause.set(true);

        try {
            Misc.stringBufferWriteToFile(logcatAppStrings, appLogFile, false, "UTF-8", 1024);
        } catch (IOException e) {
            Log.e(LOG_TAG, "logcatAppFlush; failed stringBufferWriteToFile: " + e.getMessage());
            e.printStackTrace();
            appLogFile.delete();
            writerTaskRef.get().pause.set(false);
            appLogLogsIsFlushActive.set(false);
            return;
        }

        // clear app_log buffer
        logcatAppStrings.setLength(0);

        writerTaskRef.get().pause.set(false);

        // Example: three files of 200000 bytes total 600000, over 524288, so they are zipped; with
        // forceSend, a single file of any size is enough.
        if (pendingLogsSend.get() || isLogsSizeOverLimit(forceSend)) {
            startZipAndUploadAppLogsTask();
            if (pendingLogsSend.get()) {
                pendingLogsSend.set(false);
            }
        }

        // startZipAndUploadAppLogsTask sets the active flag while building its task on this
        // thread, so this check is skipped right after a zip has been started.
        if (!zipAndUploadAppLogsTaskActive.get()) {
            try {
                checkZipLogsSpace();
            } catch (Exception e) {
                Log.e(LOG_TAG, "logcatAppFlush; Error while checkZipLogsSpace: " + e.getMessage());
                e.printStackTrace();
            }
        }

        appLogLogsIsFlushActive.set(false);
    }

    private void startZipAndUploadAppLogsTask() {
        String threadNanme = "ZipAndUplAppLogs-" + Misc.currentTimeMillis();
        // The constructor runs here on the caller's thread, so the active flag is set before start
        // returns.
        Thread thread = new Thread(new ZipAndUploadAppLogsTask(preferences.get().getPlayerCode()), threadNanme);
        thread.start();
    }

    /**
     * Adds up the byte lengths of app_log*.log files. A forced send counts as over the limit when
     * at least one such file exists.
     */
    private boolean isLogsSizeOverLimit(boolean forceSend) {
        File[] appLogFiles = getAppLogFiles();

        long size = 0;

        for (File logFile : appLogFiles) {
            size += logFile.length();
        }

        return size > APP_LOGS_SIZE_LIMIT || (forceSend && appLogFiles.length > 0);
    }

    /**
     * Takes each zip's timestamp from all the digits in its name and finds the smallest one and
     * the total bytes. Over 50 MB, it deletes the oldest zip unless a lock file sits beside it.
     * Otherwise, when uploads are on, it marks the chain active and queues the oldest zip. Returns
     * true only when an upload was queued.
     */
    private boolean checkZipLogsSpace() {
        File[] zipLogFiles = getZipLogFiles();

        long oldestTS = 0;
        long totalWeight = 0;
        File oldestLogFile = null;

        for (File zipLogFile : zipLogFiles) {
            // Example: "app_log.123.zip" reduces to "123", giving 123.
            long ts = Long.parseLong(zipLogFile.getName().replaceAll("\\D", ""));
            // Zero means no file has been seen yet, so the first file seeds the minimum.
            if (oldestTS == 0) {
                oldestTS = ts;
            } else {
                oldestTS = Math.min(ts, oldestTS);
            }

            // When two files share a timestamp, the later one in the listing becomes
            // oldestLogFile.
            if (oldestTS == ts) {
                oldestLogFile = zipLogFile;
            }

            totalWeight += zipLogFile.length();
        }

        if (totalWeight > ZIP_LOGS_LIMIT) {
            File lockFile = new File(oldestLogFile.getAbsolutePath() + ".lock");
            if (!lockFile.exists()) {
                Log.d(LOG_TAG, "Deleting oldest zip log: " + oldestTS);
                oldestLogFile.delete();
            }
        } else {
            // try upload zip logs
            if (oldestLogFile != null) {
                if (sendAppLogs.get()) {
                    zipAndUploadAppLogsTaskActive.set(true);
                    logsUploaderExecutorRef.get().addLogTask(preferences.get().getPlayerCode(),
                            oldestLogFile.getAbsolutePath(), new ZipUploadCallback());
                    return true;
                }
            }
        }

        return false;
    }

    private void deleteLockFiles() {
        File[] lockFiles = new File(FILES_PATH.get()).listFiles(new ExtensionFilenameFilter(".lock"));
        if (lockFiles != null && lockFiles.length > 0) {
            for (File lockFile : lockFiles) {
                lockFile.delete();
            }
        }
    }

    private File[] getZipLogFiles() {
        return new File(FILES_PATH.get()).listFiles(new ZipOrLogFilenameFilter(true));
    }

    private File[] getAppLogFiles() {
        return new File(FILES_PATH.get()).listFiles(new ZipOrLogFilenameFilter(false));
    }

    /**
     * Matches only names starting with app_log whose extension, as returned by
     * Misc.getFilePathExtension, equals the string passed in, such as ".lock".
     */
    private static final class ExtensionFilenameFilter implements FilenameFilter {
        private final String extension;

        private ExtensionFilenameFilter(String extension) {
            this.extension = extension;
        }

        @Override
        public boolean accept(File dir, String name) {
            if (!name.startsWith("app_log")) {
                return false;
            }

            String fileExtension = Misc.getFilePathExtension(name);
            return fileExtension.equals(extension);
        }
    }

    /**
     * The app_log prefix leaves out all_log files and _tmp zips, so a half-written archive is
     * never counted, zipped or uploaded.
     */
    private static final class ZipOrLogFilenameFilter implements FilenameFilter {
        private final String extension;

        private ZipOrLogFilenameFilter(boolean zip) {
            this.extension = zip ? ".zip" : ".log";
        }

        @Override
        public boolean accept(File dir, String name) {
            if (!name.startsWith("app_log")) {
                return false;
            }

            String fileExtension = Misc.getFilePathExtension(name);
            return fileExtension.equals(extension);
        }
    }

    /**
     * Packs every app_log*.log into one new zip and deletes the packed logs, then either queues
     * the zip for upload or checks zip space.
     */
    private final class ZipAndUploadAppLogsTask implements Runnable {
        private final String player_code;
        /**
         * Field initializers run before the constructor body, so this captures whether a chain was
         * already active before the constructor sets the flag; if it was, this task only zips.
         */
        private final boolean onlyZip = zipAndUploadAppLogsTaskActive.get();

        private ZipAndUploadAppLogsTask(String player_code) {
            zipAndUploadAppLogsTaskActive.set(true);
            this.player_code = player_code;
        }

        @Override
        public void run() {
            File[] appLogFiles = getAppLogFiles();
            if (appLogFiles.length == 0) {
                Log.w(LOG_TAG, "ZipAndUploadAppLogsTask; appLogFiles.length is zero...");
                // The flag is cleared only by a task that started its own chain, which leaves an
                // existing chain's flag alone.
                if (!onlyZip) {
                    zipAndUploadAppLogsTaskActive.set(false);
                }
                return;
            }

            long ts = Misc.currentTimeMillis();

            // Packing under a _tmp name and then renaming keeps filters from ever seeing a partly
            // written app_log zip.
            File temp_appLogsZip = new File(FILES_PATH.get() + "/_tmp." + ts + ".zip");
            File appLogsZip = new File(FILES_PATH.get() + "/app_log." + ts + ".zip");

            ZipUtil.packEntries(appLogFiles, temp_appLogsZip);
            temp_appLogsZip.renameTo(appLogsZip);

            Log.d(LOG_TAG, "LOGS COUNT: " + appLogFiles.length
                    + "; ZIP EXISTS: " + appLogsZip.exists()
                    + "; ZIP NAME: " + appLogsZip.getName());

            // The source logs are deleted after packing, so they are not summed or zipped a second
            // time.
            for (File logFile : appLogFiles) {
                logFile.delete();
            }

            // When queued, the flag stays true until ZipUploadCallback ends the chain; otherwise
            // it is cleared and checkZipLogsSpace may prune or start uploading the oldest zip.
            if (!onlyZip && sendAppLogs.get()) {
                logsUploaderExecutorRef.get().addLogTask(player_code, appLogsZip.getAbsolutePath(), new ZipUploadCallback());
            } else {
                zipAndUploadAppLogsTaskActive.set(false);
                checkZipLogsSpace();
            }
        }
    }

    /**
     * Deletes a zip only after a successful upload; a failed zip stays on disk and can be picked
     * again as the oldest. Each completion calls checkZipLogsSpace to queue the next zip, and it
     * ends the chain when nothing is queued or that check throws.
     */
    private final class ZipUploadCallback extends LogsUploaderTask.UploadCallback {
        @Override
        public void onComplete(boolean successful, File file) {
            if (successful) {
                file.delete();
            }
            super.onComplete(successful, file);

            boolean canceled;
            try {
                canceled = !checkZipLogsSpace();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error while checkZipLogsSpace: " + e.getMessage());
                e.printStackTrace();
                canceled = true;
            }

            if (canceled) {
                zipAndUploadAppLogsTaskActive.set(false);
            }
        }
    }

    /**
     * The all-log file is deleted after the upload attempt, whether it succeeded or not.
     */
    private static final class AllLogsUploadCallback extends LogsUploaderTask.UploadCallback {
        @Override
        public void onComplete(boolean successful, File file) {
            file.delete();
            super.onComplete(successful, file);
        }
    }

    private final class AnysignLogsServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction == null) {
                Log.w(LOG_TAG, "anysignLogsServiceBroadcastReceiver.onReceive: ACTION == NULL");
                return;
            }

            if (intentAction.equals("com.pririvex.anysign.anysignjs.send_logs")) {
                Log.w(LOG_TAG, "anysignLogsServiceBroadcastReceiver.onReceive: INTENT_SEND_LOGS");

                // Before the first config broadcast, the upload switches are still at their
                // defaults, so the send is deferred until set_config arrives.
                if (configIsSet.get()) {
                    logcatAllFlush(true);
                    logcatAppFlush(true);
                } else {
                    pendingLogsSend.set(true);
                }
            }

            if (intentAction.equals("com.pririvex.anysign.anysignjs.set_config")) {
                Log.w(LOG_TAG, "anysignLogsServiceBroadcastReceiver.onReceive: INTENT_SET_CONFIG");

                // A missing extra keeps the current value; an intent carrying only
                // sendAppLogs=true leaves sendAllLogs unchanged.
                sendAllLogs.set(intent.getBooleanExtra("sendAllLogs", sendAllLogs.get()));
                sendAppLogs.set(intent.getBooleanExtra("sendAppLogs", sendAppLogs.get()));

                Log.d(LOG_TAG, "INTENT_SET_CONFIG; sendAllLogs: " + sendAllLogs
                        + ", sendAppLogs: " + sendAppLogs
                        + ", pendingLogsSend: " + pendingLogsSend);

                configIsSet.set(true);

                if (pendingLogsSend.get()) {
                    pendingLogsSend.set(false);

                    logcatAllFlush(true);
                    logcatAppFlush(true);
                }
            }

            if (intentAction.equals("com.pririvex.anysign.anysignjs.set_auth_code")) {
                if (intent.hasExtra("code")) {
                    AnySignPreferences.getInstance().saveAuthCode(intent.getStringExtra("code"));
                }

                if (intent.hasExtra("player_code")) {
                    AnySignPreferences.getInstance().savePlayerCode(intent.getStringExtra("player_code"));
                }
            }
        }
    }

    /**
     * Reads logcat until the stream ends, it is stopped, or an I/O error occurs, and copies lines
     * into the two buffers; pause and stop are written by other threads.
     */
    private final class WriterMemoryTask implements Runnable {
        private final AtomicBoolean pause = new AtomicBoolean(false);
        private final AtomicBoolean stop = new AtomicBoolean(false);

        /**
         * A line containing any of these substrings is kept out of the all-log buffer only; the
         * app buffer still receives it.
         */
        private final String[] stopStrings = new String[]{"found mismatch decode length",
                "found repeat same picture",
                "onDisplayEvent atime",
                "onDisplayEvent framecache",
                "onDisplayEvent disorder clock",
                "registered graphic buffer with ID"};

        private void doWork() {
            Log.d(LOG_TAG, "WriterMemoryTask START");

            Process process;

            try {
                process = Runtime.getRuntime().exec("su -c logcat");
            } catch (IOException e) {
                Log.e(LOG_TAG, "WriterMemoryTask - failed to create process");
                e.printStackTrace();
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The pause check comes first, so a paused task keeps draining the pipe and
                    // does not act on stop until it is unpaused.
                    if (pause.get()) {
                        continue;
                    }

                    if (stop.get()) {
                        break;
                    }

                    if (sendAllLogs.get()) {
                        if (!isLogLineNeedToSkip(line)) {
                            logcatStrings.append(line);
                            logcatStrings.append('\n');
                        }
                    }

                    // The line is appended once for each table slot holding its ID; an ID of 0
                    // means none was found, and the line goes only to the all-log buffer.
                    int PID = getLinePID(line);
                    if (PID != 0) {
                        for (int i = 0; i < PID_Array.length(); i++) {
                            if (PID == PID_Array.get(i)) {
                                logcatAppStrings.append(line);
                                logcatAppStrings.append('\n');
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "WriterMemoryTask - Logcat processing failed");
                e.printStackTrace();
            }

            Log.d(LOG_TAG, "WriterMemoryTask END");
            process.destroy();
        }

        /**
         * Splits the line on whitespace and parses the third token; for tokens like "D1 T1 1234
         * 1250 I Tag: msg" it returns 1234. A third token of "of" gives 0 without logging; a short
         * or non-numeric line logs an error and gives 0.
         */
        private int getLinePID(String line) {
            String[] mass = line.split("\\s+");

            int PID = 0;
            try {
                if (!mass[2].equals("of")) {
                    PID = Integer.parseInt(mass[2]);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "PID match error: " + e.getMessage());
                e.printStackTrace();
            }
            return PID;
        }

        private boolean isLogLineNeedToSkip(String line) {
            for (String s : stopStrings) {
                if (line.contains(s)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void run() {
            doWork();
        }
    }

    private final class WriterWatcherTask extends TimerTask {
        @Override
        public void run() {
            // Every exception is caught here because an uncaught one would end the Timer's thread
            // and cancel all later watcher runs.
            try {
                doWork();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error while WriterWatcherTask.doWork(): " + e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * Runs ps piped to grep through su and writes the second column of each output line into
         * the table, starting at slot 0. A non-numeric column throws NumberFormatException, which
         * is not caught here and ends the current watcher run in run().
         */
        private void setAnysignPID_Array() {
            Process ps_grep;

            try {
                ps_grep = Runtime.getRuntime().exec(new String[]{"su", "-c", "ps | grep anysign"});
            } catch (IOException e) {
                Log.e(LOG_TAG, "WriterWatcherTask - failed to create process: 'su -c ps | grep anysign'");
                e.printStackTrace();
                return;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(ps_grep.getInputStream()));

            try {
                String line;
                int c = 0;
                while ((line = reader.readLine()) != null) {
                    String[] mass = line.split("\\s+");
                    PID_Array.set(c, Integer.parseInt(mass[1]));
                    c += 1;
                }
            } catch (IOException e) {
                Log.e(LOG_TAG,"WriterWatcherTask; 'su -c ps | grep anysign' processing failed : " + e.getMessage());
                e.printStackTrace();
            }
            ps_grep.destroy();
        }

        /**
         * Buffered lines are flushed before a new writer is started, so they are saved before
         * fresh appends begin. The ID table is then refreshed, and any buffer over its limit is
         * flushed.
         */
        private void doWork() {
            if (!Misc.isThreadExists("LogsWrite")) {
                Log.i(LOG_TAG, "WriterWatcherTask needWriterRestart");
                logcatAllFlush(false);
                logcatAppFlush(false);

                createAndStartWriteThread();
            }

            setAnysignPID_Array();

            // Example: an all-log buffer of 500001 characters is over 500000 and is flushed,
            // though the flush still skips it if sendAllLogs is off.
            if (logcatStrings.length() > LOG_ALL_FLUSH_LIMIT) {
                Log.d(LOG_TAG, "WriterRestartTask LOGCAT-ALL buffer is over limit");
                logcatAllFlush(false);
            }

            if (logcatAppStrings.length() > LOG_APP_FLUSH_LIMIT) {
                Log.d(LOG_TAG, "WriterRestartTask LOGCAT-APP buffer is over limit");
                logcatAppFlush(false);
            }
        }
    }

    private final class ApplyConfigTask extends TimerTask {
        @Override
        public void run() {
            // The request runs on the Timer's thread, so the next scheduled run waits until this
            // one returns.
            ApplyConfigRequest applyConfigRequest = new ApplyConfigRequest(preferences.get().getPlayerCode(), getApplicationContext());
            applyConfigRequest.run();
        }
    }

    /**
     * Captures whatever default handler existed when it was built. On a crash it unregisters the
     * receiver, logs the stack trace, tries to save both buffers, then passes the crash on.
     */
    public final class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler defaultHandler;

        CustomExceptionHandler() {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            if (anysignLogsServiceBroadcastReceiver.get() != null) {
                // the receiver was registered on the application context
                getApplicationContext().unregisterReceiver(anysignLogsServiceBroadcastReceiver.get());
            }

            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            String s = writer.toString();
            printWriter.close();

            Log.e(LOG_TAG + "_CRASH", s);
            Log.e(LOG_TAG + "_CRASH", e.toString());

            // These flushes are not forced, so the all-log buffer is saved only when sendAllLogs
            // is on, and uploads start only under the usual pending or size rules.
            logcatAllFlush(false);
            logcatAppFlush(false);

            // Passing the crash on lets the earlier handler, such as the platform's default,
            // finish handling it.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
        }
    }
}
