/*
 * Application class that bootstraps the main process: it sets up the preferences singleton and the
 * database, ensures a player code exists, holds a partial wake lock and starts the status and logs
 * services. Processes named for the service, update and logcat roles skip all of that. Later,
 * checkInitialization obtains a valid player code, then checkFirstRun either resets everything or
 * creates the working directories, and doPrepareThings decides whether scene files are ready. The
 * static CLEAR_DOWNLOADS flag is how reset tells doPrepareThings to wipe downloads.
 */
package com.pririvex.anysign.anysignjs.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.widget.Toast;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.database.managers.FileManager;
import com.pririvex.anysign.anysignjs.database.managers.MainDBManager;
import com.pririvex.anysign.anysignjs.database.managers.ScenesManager;
import com.pririvex.anysign.anysignjs.fragments.InitializationFragment;
import com.pririvex.anysign.anysignjs.retrofit.RetrofitGenerator;
import com.pririvex.anysign.anysignjs.services.AnysignLogsService;
import com.pririvex.anysign.anysignjs.services.AnysignStatusControlService;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.chromium.content.app.ContentApplication;

/**
 * The {@link android.app.Application} (called once and lifting by whole application).
 */
public class AnySignApplication extends ContentApplication {
    public static final String DOWNLOADS_ANYSIGN_FOLDER = "AnySignJS";

    /**
     * Suffixes appended to the downloads path for the three subfolders made by checkCreateAppDir.
     */
    private static final String CACHE_DIR = "/cache";
    private static final String CONTENT_DIR = "/content";
    private static final String TEMP_DIR = "/temp";

    public static final String UPDATE_PROC_NAME = "com.pririvex.anysign.anysignjs:update";
    public static final String SERVICE_PROC_NAME = "com.pririvex.anysign.anysignjs:service";
    public static final String LOGS_PROC_NAME = "com.pririvex.anysign.anysignjs:logcat";

    public static boolean SERVICE_USE_PROXY = false;

    /**
     * Read and cleared by doPrepareThings; reset sets it true around its own call so that call
     * wipes files and tables.
     */
    public static boolean CLEAR_DOWNLOADS = false;

    private static boolean NEED_CLEAR = false;

    private static final int versionCodeCompatibleCache = 0;

    /**
     * Reports JVM heap in use as total minus free from Runtime, e.g. 64 MB total with 16 MB free
     * gives 48 MB, in bytes; stays -1 if reading fails.
     */
    public static long getUsedMemorySize() {
        long freeSize = 0L;
        long totalSize = 0L;
        long usedSize = -1L;
        try {
            Runtime info = Runtime.getRuntime();
            freeSize = info.freeMemory();
            totalSize = info.totalMemory();
            usedSize = totalSize - freeSize;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usedSize;
    }

    /**
     * Compares the version code remembered in private prefs with 51, the same code written to the
     * log, and stores 51 at once. Only the first call after a change returns true, including a
     * fresh install, where the default 0 is read.
     */
    private boolean isNeedClearCache() {
        boolean isFirstRun = false;
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("FIRST_RUN_PREFS", Context.MODE_PRIVATE);
        int LOCAL_VERSION = prefs.getInt("LAST_VERSION_CODE", 0);
        Log.d("ANYSIGN", "ANYSIGN-FIRST_RUN - LAST_VERSION_CODE: " +  LOCAL_VERSION);
        if (LOCAL_VERSION != 51) {
            isFirstRun = true;
        }

        prefs.edit().putInt("LAST_VERSION_CODE", 51).commit();
        Log.d("ANYSIGN", "ANYSIGN-FIRST_RUN - needClear: " +  isFirstRun);
        return  isFirstRun;
    }

    public void setCurrentActivity(@NonNull Activity activity) {
        Log.w("ANYSIGN", "AnySignApplication.setCurrentActivity: " + activity.getComponentName().getShortClassName());
        AnySignPreferences.getInstance().setCurrentActivity(activity);
        sendActivityIntent(activity);
    }

    /**
     * A null process name, when no running process matches this pid, counts as the main process.
     */
    private boolean isNotMainProccess() {
        String procName = getCurrentProcessName();
        if (procName == null) return false;
        return procName.equals(SERVICE_PROC_NAME) || procName.equals(UPDATE_PROC_NAME) || procName.equals(LOGS_PROC_NAME);
    }

    public String getFilesPath() {
        return Misc.getDownloadsAnysignFolder(getApplicationContext());
    }

    /**
     * Saves the code even when it is unchanged; only the placeholder "0" is swapped for a random
     * one.
     */
    private void setCodeInitial() {
        AnySignPreferences thisPref = AnySignPreferences.getInstance();
        String storedCode = thisPref.getPlayerCode();
        // Replace the default code with a random one
        if (storedCode.equals("0")) {
            storedCode = Misc.getRandomCode();
        }
        thisPref.savePlayerCode(storedCode);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Secondary processes return right after super.onCreate, so preferences, database and wake
        // lock are never set up there, and code in them can't rely on
        // AnySignPreferences.getInstance.
        if (isNotMainProccess()) {
            Log.d("ANYSIGN","AnySignApplication.onCreate NOT MAIN PROCESS");
            return;
        }

        Misc.grantWriteSettings();
        Misc.grantStoragePermissions();
        Misc.prepareOrientationSU();

        Log.d("ANYSIGN","AnySignApplication.onCreate MAIN PROCESS");

        // Must precede every getInstance call below, including setCodeInitial, which would
        // otherwise get null.
        AnySignPreferences.setInstance(this);
        MainDBManager.createDBManager(this);

        AnySignPreferences.getInstance().setCurrentActivity(null);
        setCodeInitial();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock mainWakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "anysign:main_wakelock_tag");
        mainWakeLock.acquire();

        String log = "PLAYER CODE: " + AnySignPreferences.getInstance().getPlayerCode()
                + "; VERSION_NAME: 2.92_build-2587"
                + "; VERSION_CODE: 51"
                + "; FLAVOR: ";
        Log.w("ANYSIGN",log);

        // Each service is started only if ActivityManager does not already list it as running.
        if (!isServiceRunning(AnysignStatusControlService.class)) startAnysignService(this);
        if (!isServiceRunning(AnysignLogsService.class)) startAnysignLogsService(this);
    }

    /**
     * With CLEAR_DOWNLOADS set, empties the downloads folder, clears the files and scenes tables,
     * marks scene files not ready and drops the flag; otherwise readiness follows
     * checkFilesAvailability. A stored version name other than "2.92_build-2587" forces not-ready
     * regardless, and the new name is saved afterwards, so that override fires once per version
     * change.
     */
    public void doPrepareThings() {
        Log.d("ANYSIGN", "AnySignApplication.doPrepareThings");

        FileManager fileManager = new FileManager(MainDBManager.getDataBaseHelper());
        ScenesManager scenesManager = new ScenesManager(MainDBManager.getDataBaseHelper());
        AnySignPreferences prefs = AnySignPreferences.getInstance();

        String filesPath = getFilesPath();

        if (CLEAR_DOWNLOADS) {
            Log.d("ANYSIGN", "CLEARING SCENES DATA");
            Misc.cleanDirectory(new File(filesPath));
            // The data directory is wiped separately only when the downloads path doesn't contain
            // "com.pririvex.anysign".
            if (!filesPath.contains("com.pririvex.anysign")) Misc.cleanDirectory(Misc.getAnysignDataFile(getApplicationContext()));
            fileManager.clearFilesTable();
            scenesManager.clearScenesTable();
            prefs.setScenesFilesNotReady();
            CLEAR_DOWNLOADS = false;
        } else {
            if (!fileManager.checkFilesAvailability()) {
                prefs.setScenesFilesNotReady();
                Log.d("ANYSIGN", "AnySignApplication SCENES FILES IS NOT READY");
            } else {
                prefs.setScenesFilesReady();
                Log.d("ANYSIGN", "AnySignApplication SCENES FILES IS READY");
            }
        }

        if (!AnySignPreferences.getInstance().getVersionName().equals("2.92_build-2587")) {
            prefs.setScenesFilesNotReady();
        }

        AnySignPreferences.getInstance().saveVersionName("2.92_build-2587");

        checkCreateAppDir(filesPath);
        checkCreateAppDir(filesPath + TEMP_DIR);
        checkCreateAppDir(filesPath + CACHE_DIR);
        checkCreateAppDir(filesPath + CONTENT_DIR);
    }

    /**
     * Sets the directory writable whether it already existed or was just made; when mkdirs fails
     * it only logs and returns.
     */
    private void checkCreateAppDir(String appDirName) {
        File appDir = new File(appDirName);
        if (!appDir.exists() && !appDir.mkdirs()){
            Log.e("ANYSIGN", "Failed to create appDir: " + appDirName);
            return;
        }
        appDir.setWritable(true);
    }

    /**
     * Fully reset all settings and reinstall the configuration
     */
    public void reset(boolean withoutCode) {
        Log.d("ANYSIGN", "Resetting app...");
        // The code is picked before resetProperties: a new random one when withoutCode is false,
        // otherwise the current one, which the reset would erase.
        String code;
        if (!withoutCode) code = Misc.getRandomCode();
        else code = AnySignPreferences.getInstance().getPlayerCode();
        AnySignPreferences.getInstance().resetProperties();
        MainDBManager.getDbManager().resetDataBase(getApplicationContext());

        // doPrepareThings reads this flag to wipe downloads and tables; it is cleared here again
        // although doPrepareThings already clears it.
        CLEAR_DOWNLOADS = true;
        doPrepareThings();
        CLEAR_DOWNLOADS = false;

        // A kept code of "0" is replaced by a random one on save, while code itself still holds
        // "0" for the log below.
        AnySignPreferences.getInstance().savePlayerCode(code.equals("0") ? Misc.getRandomCode() : code);
        // Keeping the code marks the intro as shown; a new code is broadcast instead.
        if (withoutCode) {
            AnySignPreferences.getInstance().setIntroWasShowed();
        } else {
            sendNewCodeIntent(code);
        }

        String log = "PLAYER CODE: " + code
                + "; VERSION_NAME: 2.92_build-2587"
                + "; VERSION_CODE: 51"
                + "; FLAVOR: ";
        Log.w("ANYSIGN",log);
    }

    private void sendActivityIntent(@NonNull Activity activity) {
        String activityClass = activity.getComponentName().getShortClassName();
        Intent intent = new Intent("com.pririvex.anysign.anysignjs.activity_show");
        intent.putExtra("activity_class", activityClass);
        sendBroadcastTimestamped(intent);
    }

    /**
     * Packs both values into one extra joined by ###, e.g. "timeout" and 5 become "timeout###5";
     * unlike activity broadcasts it carries no timestamp.
     */
    public void sendErrorIntent(String description, Integer code) {
        Intent intent = new Intent("com.pririvex.anysign.anysignjs.error_status");
        intent.putExtra("error_status", "" + description + "###" + code);
        sendBroadcast(intent);
    }

    private void sendBroadcastTimestamped(Intent intent) {
        intent.putExtra("timestamp", new Date().getTime());
        sendBroadcast(intent);
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Finds this process's name by scanning running app processes for the current pid; returns
     * null if the ActivityManager is unavailable or no entry matches.
     */
    private String getCurrentProcessName() {
        String processName = null;
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    processName = info.processName;
                    Log.d("ANYSIGN", "getCurrentProcessName: " + processName);
                    break;
                }
            }
        }

        return processName;
    }

    private void startAnysignService(Context context) {
        context.startService(new Intent(context, AnysignStatusControlService.class));
    }

    private void startAnysignLogsService(Context context) {
        context.startService(new Intent(context, AnysignLogsService.class));
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // MultiDex is installed after super and before onCreate, so classes in secondary dex files
        // can be loaded during onCreate.
        MultiDex.install(this);
    }

    /**
     * Returns true when a reset ran; reset has then already called doPrepareThings, which is why
     * checkInitialization calls doPrepareThings only on false.
     */
    public boolean checkFirstRun() {
        // NEED_CLEAR comes second, so isNeedClearCache always runs and updates the stored version
        // marker.
        boolean needReinstall = isNeedClearCache() || NEED_CLEAR;
        if (needReinstall) {
            reset(true);
        } else {
            String filesPath = getFilesPath();
            checkCreateAppDir(filesPath);
            checkCreateAppDir(filesPath + TEMP_DIR);
            checkCreateAppDir(filesPath + CACHE_DIR);
            checkCreateAppDir(filesPath + CONTENT_DIR);
        }
        return needReinstall;
    }

    /**
     * Null, empty and the placeholder "0" all count as no code.
     */
    private boolean isPlayerCodeInvalid() {
        String playerCode = AnySignPreferences.getInstance().getPlayerCode();
        return (playerCode == null || playerCode.isEmpty() || playerCode.equals("0"));
    }

    /**
     * Without a valid code the work moves to a thread named REQUEST_CODE, because getNewPlayerCode
     * blocks on network requests; the callback then fires on that thread, not the caller's. With a
     * valid code everything runs and calls back synchronously.
     */
    public void checkInitialization(InitializationFragment.InitializationCallback initializationCallback) {
        if (isPlayerCodeInvalid()) {
            new Thread(() -> {
                String code = getNewPlayerCode();
                // The code is saved before checkFirstRun; reset(true) reads the current code
                // before wiping and saves it again, so a first-run reset keeps the fetched code.
                AnySignPreferences.getInstance().savePlayerCode(code);
                if (!checkFirstRun()) doPrepareThings();
                sendNewCodeIntent(code);
                initializationCallback.onAppInitialized();
            }, "REQUEST_CODE").start();
        } else {
            if (!checkFirstRun()) doPrepareThings();
            initializationCallback.onAppInitialized();
        }
    }

    private void sendNewCodeIntent(String code) {
        Intent intent = new Intent("com.pririvex.anysign.anysignjs.set_auth_code");
        intent.putExtra("player_code", code);
        sendBroadcast(intent);
    }

    /**
     * Requests a player code until one is received; runs on a worker thread, so toasts are posted to the main looper.
     */
    private String getNewPlayerCode() {
        // Retries every 3000 ms until a non-null, non-empty code arrives, showing a toast after
        // each failure (exception or empty reply); if the sleep is interrupted it returns whatever
        // the last attempt produced.
        String code = "";
        while (true) {
            try {
                code = RetrofitGenerator.requestNewCode();
                if (code != null && !code.isEmpty()) {
                    break;
                }
            } catch (IOException e) {
                Log.e("ANYSIGN", "AnySignApplication FAILED TO REQUEST PLAYER CODE");
            }
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(getApplicationContext(), R.string.initialization_error_code, Toast.LENGTH_LONG).show());
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(getApplicationContext(), R.string.initialization_error_code, Toast.LENGTH_LONG).show());
                e.printStackTrace();
                return code;
            }
        }

        return code;
    }
}
