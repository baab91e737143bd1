/*
 * Runs as a sticky foreground service that watches the player app and reports its state to a
 * status server. Broadcasts from the app fill shared holders for scene, group, download and
 * activity state. A timer task polls every five seconds: it turns that state and the foreground
 * timing into JSON, posts it, and runs any command in the reply (launch, reboot, screenshot or
 * apply config). A separate one-shot timer relaunches the app once if no further scene event
 * arrives within 27 seconds of a scene wait. onCreate sets up preferences, the crash handler and
 * the receiver before onStartCommand starts polling.
 */
package com.pririvex.anysign.anysignjs.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.pririvex.anysign.anysignjs.Manifest;
import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.GV;
import com.pririvex.anysign.anysignjs.helpers.Misc;
import com.pririvex.anysign.anysignjs.update.UpdateInternetCheckReceiver;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class AnysignStatusControlService extends Service {

    /**
     * Package both compared against the top task in isForeground and used to build the launch
     * intent in startApplication.
     */
    private static final String ANYSIGN_PACKAGE = "com.pririvex.anysign.anysignjs";
    private static final String URL_STATUS = "https://player-cloud.example/" + "players/status-control?code=";
    private static final TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");

    static final String LOG_TAG = "ANYSIGN_SERV";

    /**
     * Holds the extras of the last scene_wait broadcast. Fields are volatile so the timer threads
     * see the receiver's writes. Each setter is synchronized, but a run of setters is not atomic,
     * so a reader can see fields from two different events.
     */
    @SuppressWarnings("unused")
    private static final class SceneWaitHolder {

        private volatile int id = -1;
        private volatile int index = -1;
        private volatile String name = null;
        private volatile long timestart = 0;
        private volatile int duration = 0;

        public synchronized void setId(int id) {
            this.id = id;
        }

        public synchronized void setName(String name) {
            this.name = name;
        }

        public synchronized void setDuration(int duration) {
            this.duration = duration;
        }

        public synchronized void setTimestart(long timestart) {
            this.timestart = timestart;
        }

        public synchronized void setIndex(int index) {
            this.index = index;
        }
    }

    /**
     * Id starts at -1 and name at null until a broadcast or preference value sets them; these
     * initial values are what the status JSON reports before then.
     */
    private static final class IdNameHolder {

        private volatile int id = -1;
        private volatile String name = null;

        public synchronized void setId(int id) {
            this.id = id;
        }

        public synchronized void setName(String name) {
            this.name = name;
        }
    }

    private final SceneWaitHolder sceneWaitHolder = new SceneWaitHolder();
    private final IdNameHolder sceneHolder = new IdNameHolder();
    private final IdNameHolder groupHolder = new IdNameHolder();
    /**
     * Seeded from preferences in onStartCommand and afterwards changed only when a download starts
     * and is not cancelled, so it keeps the last group actually being loaded.
     */
    private final IdNameHolder groupCurrentHolder = new IdNameHolder();

    private final AtomicBoolean downloadActive = new AtomicBoolean(false);
    /**
     * Fixed once per service instance and reported as service_start; Calendar in UTC still yields
     * plain epoch milliseconds.
     */
    private final long timeStartService = Calendar.getInstance(timeZoneUTC).getTimeInMillis();

    private volatile String  currentActivity    = null;
    /**
     * Zero means the app has not been seen in the foreground since the last time it was found in
     * the background.
     */
    private volatile AtomicLong timeForegroundApp = new AtomicLong(0);
    private volatile AtomicLong timeShowStarted   = new AtomicLong(0);
    /**
     * Incremented on every scene_wait and scene_show; a pending SceneWaitReadyTask compares its
     * captured value with this to tell whether a newer scene event has arrived.
     */
    private volatile AtomicInteger showCounter   = new AtomicInteger(0);

    /**
     * Replaced on every onStartCommand; a cancelled Timer cannot be rescheduled, so clearTimer is
     * always followed by a fresh Timer.
     */
    private Timer       serverRequestTimer = null;
    private TimerTask   serverRequestTask  = null;
    private Timer       sceneWaitReadyTimer = null;

    private volatile AnySignPreferences preferences = null;
    private volatile ServiceBroadcastReceiver serviceBroadcastReceiver = null;

    /**
     * True if either the live activity name or the one saved in preferences resolves to index 3,
     * e.g. a class name containing "Show".
     */
    private boolean isShowActivity() {
        return resolveActivityId(currentActivity) == 3
                || resolveActivityId(getPreferences().getCurrentActivity()) == 3;
    }

    /**
     * Plain substring matching in list order, so the first name contained in s wins; null or no
     * match gives -1.
     */
    private static int resolveActivityId(String s) {
        if (s == null) return -1;
        final String names[] = {
                "CommonOptionsActivity",
                "HandDevicesInitializationActivity",
                "InitializationActivity",
                "Show",
                "TVInitializationActivity"
        };
        for (int i = 0; i< names.length; i++) {
            if (s.contains(names[i])) return i;
        }
        return -1;
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Lazily fetched; this depends on setInstance having run in onCreate before any receiver or
     * timer code calls this.
     */
    private AnySignPreferences getPreferences() {
        if (preferences == null) {
            preferences = AnySignPreferences.getInstance();
        }
        return preferences;
    }

    /**
     * A missing or unparsable saved value yields 0 instead of an exception, which the status JSON
     * then reports as show_start.
     */
    private long getSavedLong(String key) {
        String sLong = getPreferences().getOptionString(key);
        try {
            return Long.parseLong(sLong);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(LOG_TAG, "AnysignService onCreate");

        // Done before the receiver is registered, so broadcasts and timer ticks that reach
        // getPreferences find an instance.
        AnySignPreferences.setInstance(this);

        // Guard against wrapping the handler again when the service is recreated in the same
        // process, which would chain two custom handlers.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }

        registerIntentReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(LOG_TAG, "AnysignService onDestroy");

        showToast("Anysign Service destroying");

        clearTimer();

        // Unregistering can throw if registration never completed; the service is going away
        // anyway, so any error is ignored.
        if (serviceBroadcastReceiver != null) {
            try {
                getApplicationContext().unregisterReceiver(serviceBroadcastReceiver);
            } catch (Throwable ignored) { }
        }
    }

    private void registerIntentReceivers() {
        IntentFilter iF = new IntentFilter();

        iF.addAction("com.pririvex.anysign.anysignjs.activity_show");
        iF.addAction("com.pririvex.anysign.anysignjs.download_status");
        iF.addAction("com.pririvex.anysign.anysignjs.scene_show");
        iF.addAction("com.pririvex.anysign.anysignjs.show_started");
        iF.addAction("com.pririvex.anysign.anysignjs.reboot");
        iF.addAction("com.pririvex.anysign.anysignjs.scene_wait");
        iF.addAction("com.pririvex.anysign.anysignjs.set_auth_code");

        serviceBroadcastReceiver = new ServiceBroadcastReceiver();

        // Only senders holding the app's BROADCAST permission can deliver these actions.
        getApplicationContext().registerReceiver(serviceBroadcastReceiver, iF, Manifest.permission.BROADCAST, null);

        Log.d(LOG_TAG, "ServiceBroadcastReceiver registered");
    }

    private void registerInternetUpdateAlarm() {
        Intent alarmIntent = new Intent(this, UpdateInternetCheckReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, alarmIntent, 0);

        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Log.d("ANYSIGN_UPDT", "registerInternetUpdateAlarm");

        // First fires about 30 seconds from now, then roughly every 15 minutes, waking the device;
        // the same PendingIntent replaces any earlier alarm on repeat starts.
        manager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                Misc.currentTimeMillis() + 30 * 1000,
                15 * 60 * 1000,
                pendingIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	  	showToast("AnysignService starting");

        // Running in the foreground makes the system less likely to kill the service while it
        // polls.
        startForeground(R.string.app_name, new Notification());

        registerInternetUpdateAlarm();

        // Restores the last group saved by a download_status broadcast so the first status report
        // already carries it.
        groupCurrentHolder.setId(getPreferences().getCurGroupId());
        groupCurrentHolder.setName(getPreferences().getCurGroupName());

        // onStartCommand can run many times; without this each call would add another five-second
        // polling timer.
        clearTimer();

        serverRequestTimer = new Timer();
        serverRequestTask = new ServerRequestTask();
        // First tick runs immediately, then every 5 seconds on the Timer's own thread.
        serverRequestTimer.schedule(serverRequestTask, 0, 5000);

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

	private void clearTimer() {
        if (serverRequestTimer != null) {
            serverRequestTimer.cancel();
            serverRequestTimer.purge();
        }

        if (serverRequestTask != null) {
            serverRequestTask.cancel();
        }
    }

    /**
     * Looks only at the top task: true when its top activity belongs to the given package, false
     * when there is no ActivityManager or no running task.
     */
    private boolean isForeground(String myPackage) {
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

        if (manager == null) {
            Log.d(LOG_TAG, "isForeground() ActivityManager is NULL");
            return false;
        }

        List< ActivityManager.RunningTaskInfo > runningTaskInfo = manager.getRunningTasks(1);

        if (runningTaskInfo.isEmpty()) {
            return false;
        }

        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;

        return componentInfo.getPackageName().equals(myPackage);
    }

    private void startApplication() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(ANYSIGN_PACKAGE);
        if (intent == null) {
            Log.e(LOG_TAG, "Failed to startApplication, intent is NULL!");
            return;
        }
        // NEW_TASK is required to start an activity from a Service context; the other flags bring
        // an existing instance to the front without animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                      | Intent.FLAG_ACTIVITY_CLEAR_TOP
                      | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                      | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private void stopApplication() {
    }

    /**
     * Runs reboot through su; a failure is only logged, and both the broadcast and the server
     * command reach this.
     */
    private static void doDeviceReboot() {
        if (!Misc.execCmdSU("reboot")) {
            Log.e(LOG_TAG, "Failed to reboot device! su problem?");
        }
    }

    /**
     * Asks another component to upload logs by broadcasting send_logs; the crash handler uses
     * this.
     */
    private void doLogcatUpload() {
        Intent iA = new Intent();

        iA.setAction("com.pririvex.anysign.anysignjs.send_logs");

        sendBroadcast(iA);
    }

    private void doApplyConfig() {
        Log.d(LOG_TAG,"doApplyConfig");
        // Runs on its own thread, so the polling tick is not held up by the config request.
        Thread t = new Thread(new ApplyConfigRequest(getPreferences().getPlayerCode(), getApplicationContext()));
        t.start();
    }

    private void doScreenshot() {
        String url = "https://player-cloud.example/players/receive-screen-shot?code=" + getPreferences().getPlayerCode();
        // Upload runs on a separate thread with a URL built from the saved player code.
        Thread t    = new Thread(new ScreenShotUploaderTask(url, "screenshot.jpg"));

        t.start();
    }

    /**
     * Started-only service; binding is not supported.
     */
    @Override @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Marks that logs should be sent on the next start, logs the stack trace, requests an upload,
     * then passes the crash on to the previous handler so normal termination still happens.
     */
    public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler defaultHandler;

        public CustomExceptionHandler() {
            // Captures whatever handler was the default at construction; onCreate installs this
            // afterwards, so this is the handler that was in place before.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e)  {
            if (preferences != null) {
                preferences.saveData("sendLogsOnCreate", true);
            } else {
                Log.e("ANYSIGN_CRASH", "Cannot register logcat upload, preferences is NULL...");
            }
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String stacktrace = stringWriter.toString();
            printWriter.close();
            Log.e("ANYSIGN_CRASH", stacktrace);
            Log.e("ANYSIGN_CRASH", e.toString());

            doLogcatUpload();

            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
        }
    }

    /**
     * Used only to make the command log readable; unmatched bytes read as UNKNOWN.
     */
    private static String resolveCommandName(byte command) {
        switch(command) {
            case GV.CMD_LAUNCH_ANYSIGN:
                return "CMD_LAUNCH_ANYSIGN";
            case GV.CMD_REBOOT:
                return "CMD_REBOOT";
            case GV.CMD_SCREENSHOT:
                return "CMD_SCREENSHOT";
            case GV.CMD_APPLY_CONFIG:
                return "CMD_APPLY_CONFIG";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Runs on the main thread for each of the actions registered in registerIntentReceivers and
     * updates the shared holders that the polling task reads.
     */
    private final class ServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String activityClass = intent.getStringExtra("activity_class");

            if (action == null) {
                Log.w("ANYSIGN", "serviceBroadcastReceiver.onReceive: action == null");
                return;
            }

            switch (action) {
                case "com.pririvex.anysign.anysignjs.download_status":
                    // group_id defaults to 0 and group_name to null when the extras are absent.
                    downloadActive.set(intent.getBooleanExtra("download_status", false));
                    groupHolder.setId(intent.getIntExtra("group_id", 0));
                    groupHolder.setName(intent.getStringExtra("group_name"));

                    final boolean downloadCanceled = intent.getBooleanExtra("download_canceled", false);

                    // Only an active, not-cancelled download is saved as the current group;
                    // finished or cancelled downloads update only groupHolder.
                    if (downloadActive.get() && !downloadCanceled) {
                        getPreferences().saveCurGroupId(groupHolder.id);
                        getPreferences().saveStrData("group_cur_name", groupHolder.name);

                        groupCurrentHolder.setId(groupHolder.id);
                        // String concatenation turns a null name into the text "null".
                        groupCurrentHolder.setName("" + groupHolder.name);
                    }
                    break;
                case "com.pririvex.anysign.anysignjs.scene_wait":
                    sceneWaitHolder.setId(intent.getIntExtra("scene_id", -1));
                    sceneWaitHolder.setName(intent.getStringExtra("scene_name"));
                    sceneWaitHolder.setIndex(intent.getIntExtra("scene_index", -1));
                    sceneWaitHolder.setTimestart(intent.getLongExtra("timestamp", 0));
                    sceneWaitHolder.setDuration(intent.getIntExtra("scene_duration", 0));

                    // Wraps before overflow, e.g. a counter that reaches Integer.MAX_VALUE - 999
                    // is reset to 0.
                    if (showCounter.incrementAndGet() > Integer.MAX_VALUE - 1000) {
                        showCounter.set(0);
                    }

                    Log.d(LOG_TAG, "INTENT_SCENE_WAIT, sceneId: " + sceneWaitHolder.id + ", sceneName: " + sceneWaitHolder.name + ", duration: " + sceneWaitHolder.duration);

                    // A scene with no positive duration arms no relaunch check.
                    if (sceneWaitHolder.duration > 0) {
                        Log.d(LOG_TAG, "Starting SceneWaitReadyTask");

                        if (sceneWaitReadyTimer != null) {
                            sceneWaitReadyTimer.cancel(); // its task would skip: the show counter moved on
                        }
                        sceneWaitReadyTimer = new Timer("SceneWaitReady");

                        // Captures the counter after this increment; the task fires once after 27
                        // seconds and acts only if no scene event has bumped the counter since.
                        sceneWaitReadyTimer.schedule(new SceneWaitReadyTask( showCounter.get(),
                                sceneWaitHolder.timestart,
                                sceneWaitHolder.duration), 27000);
                    }
                    break;
                case "com.pririvex.anysign.anysignjs.scene_show":
                    sceneHolder.setId(intent.getIntExtra("scene_id", -1));
                    sceneHolder.setName(intent.getStringExtra("scene_name"));

                    // Bumping the counter here makes any pending SceneWaitReadyTask return without
                    // relaunching.
                    if (showCounter.incrementAndGet() > Integer.MAX_VALUE - 1000) {
                        showCounter.set(0);
                    }

                    Log.d(LOG_TAG, "INTENT_SCENE_SHOW, sceneId: " + sceneHolder.id + ", sceneName: " + sceneHolder.name);
                    break;
                case "com.pririvex.anysign.anysignjs.activity_show":
                    // Missing or empty extra falls back to the activity saved in preferences.
                    if (activityClass == null || activityClass.isEmpty()) {
                        activityClass = getPreferences().getCurrentActivity();
                    }
                    // A null class is stored as the text "NULL" so the status JSON always carries
                    // a string once this action has arrived.
                    currentActivity = (activityClass == null) ? "NULL" : "" + activityClass;

                    Log.d(LOG_TAG, "CURRENT ACTIVITY: " + currentActivity);

                    break;
                case "com.pririvex.anysign.anysignjs.reboot":
                    doDeviceReboot();
                    break;
                case "com.pririvex.anysign.anysignjs.set_auth_code":
                    // Each extra is optional and saved independently.
                    if (intent.hasExtra("code")) {
                        getPreferences().saveAuthCode(intent.getStringExtra("code"));
                    }
                    if (intent.hasExtra("player_code")) {
                        getPreferences().savePlayerCode(intent.getStringExtra("player_code"));
                    }
                    break;
                case "com.pririvex.anysign.anysignjs.show_started":
                    break;
            }
        }
    }

    /**
     * One-shot check armed by scene_wait that relaunches the app if no newer scene event arrived
     * in time.
     */
    private final class SceneWaitReadyTask extends TimerTask {

        private final int show_num;
        private final long time_start;
        private final long duration;

        private SceneWaitReadyTask(int show_num, long time_start, long duration) {
            this.show_num = show_num;
            this.time_start = time_start;
            this.duration = duration;
        }

        @Override
        public void run() {
            // A differing counter means a scene_wait or scene_show arrived after this task was
            // scheduled.
            if (showCounter.get() != show_num) {
                return;
            }

            if (getPreferences().getIsFixingRelaunchMade()) {
                // Relaunch was already made once!
                return;
            }

            Log.d(LOG_TAG, "SceneWaitReadyTask RELAUNCHING APPLICATION, scene ready wait is failed");

            // The flag is saved before launching, so every later task returns at the check above;
            // nothing in this class clears it.
            preferences.saveFixingRelaunchIsMade(true);
            startApplication();
        }
    }

    private final class ServerRequestTask extends TimerTask {

        /**
         * Per task instance, so after each onStartCommand the first tick rewrites the saved
         * foreground time whatever the state.
         */
        private final AtomicBoolean appForegroundChecked = new AtomicBoolean(false);
        private final RetrofitGenerator.AnysignClient anysignClient;

        ServerRequestTask() {
            anysignClient = RetrofitGenerator.getStringService();
        }

        @Override
        public void run() {
            try {
                // The reply is expected as "prefix:value"; null or empty means there is nothing to
                // do.
                final String resultCommand = sendStatusesToServer();

                if (resultCommand == null || resultCommand.isEmpty()) return;

                // For example "C:3" splits into ["C", "3"], and 3 is parsed as the command byte.
                final String[] params = resultCommand.split(":");

                if (params[0].equals("C")) {
                    final byte command = Byte.parseByte(params[1]);
                    processCommand(command);
                } else {
                    // Any prefix other than "C" is treated as an error message; a reply without
                    // ':' throws an index exception that the catch below logs.
                    processError(params[1]);
                }

            }  catch (Exception e) {
                // Any failure, including parsing and network errors, is only logged so the timer
                // keeps running for the next tick.
                Log.d(LOG_TAG, "serverRequestTask, exception: " + e.toString());
            }
        }

        private void processError(String error) {
            Log.d(LOG_TAG, "serverRequestTask: Server failed to handle player status, error: " + (error == null ? "UNKNOWN" : error));
        }

        private void processCommand(byte command) {
            Log.d(LOG_TAG, "Processing command: " + resolveCommandName(command));

            // Unknown command bytes are logged as UNKNOWN and ignored.
            switch(command) {
                case GV.CMD_LAUNCH_ANYSIGN:
                    startApplication();
                    break;
                case GV.CMD_REBOOT:
                    doDeviceReboot();
                    break;
                case GV.CMD_SCREENSHOT:
                    doScreenshot();
                    break;
                case GV.CMD_APPLY_CONFIG:
                    doApplyConfig();
                    break;
                default:
                    break;
            }
        }

        private String sendStatusesToServer() throws IOException, JSONException {
            final String playerCode = getPreferences().getPlayerCode();
            final boolean isForegroundAnysign = isForeground(ANYSIGN_PACKAGE);
            final long now_time = Calendar.getInstance(timeZoneUTC).getTimeInMillis();

            JSONObject result = new JSONObject();
            JSONArray sceneJson = new JSONArray();
            JSONArray groupJson = new JSONArray();
            JSONArray groupCurrentJson = new JSONArray();
            JSONObject jsonTime = new JSONObject();

            sceneJson.put(sceneHolder.id);
            sceneJson.put(sceneHolder.name);

            groupJson.put(groupHolder.id);
            groupJson.put(groupHolder.name);

            groupCurrentJson.put(groupCurrentHolder.id);
            groupCurrentJson.put(groupCurrentHolder.name);

            // Checking timestamps and relaunch app, if needed

            if (!isForegroundAnysign) {

                // Leaving the foreground clears the start time both in memory and in preferences,
                // so the next foreground detection records a new time.
                if (!appForegroundChecked.get() || timeForegroundApp.get() != 0) {
                    appForegroundChecked.set(true);
                    timeForegroundApp.set(0);
                    getPreferences().saveStrData("timeForegroundApp", "");
                }

                // While the app stays out of the foreground this relaunches on every five-second
                // tick, unless preferences say the user closed it.
                if (!getPreferences().getClosedByUser()) {
                    startApplication();
                }
            } else {

                // Records the time the app is first seen in the foreground, then keeps it until
                // the app leaves.
                if (!appForegroundChecked.get() || timeForegroundApp.get() == 0) { // First time detecting

                    appForegroundChecked.set(true);
                    timeForegroundApp.set(now_time);
                    getPreferences().saveStrData("timeForegroundApp", String.valueOf(timeForegroundApp.get()));

                    Log.d(LOG_TAG, "SETTING timeForegroundApp to: " + String.valueOf(timeForegroundApp.get()));

                }

            }



            // Read from preferences, not from the timeShowStarted field, which this class never
            // updates.
            final long time_show_started = getSavedLong("timeShowStarted");

            result.put("scene", sceneJson);
            result.put("group", groupJson);
            result.put("group_current", groupCurrentJson);
            result.put("download", downloadActive.get());
            result.put("is_anysign_foreground", isForegroundAnysign);
            result.put("is_show_activity", isShowActivity());
            result.put("activity", currentActivity);
            // Uses the field directly; getPreferences above has already set it.
            result.put("su_available", preferences.getOptionBoolean("su_available"));

            // TIME FIELDS POSTED TO SERVER

            jsonTime.put("service_start", timeStartService);
            // Both start times are sent as 0 while the app is not in the foreground, whatever is
            // stored.
            jsonTime.put("foreground_start", isForegroundAnysign ? timeForegroundApp.get() : 0);
            jsonTime.put("show_start", isForegroundAnysign ? time_show_started : 0);
            jsonTime.put("time_now", now_time);

            result.put("timing", jsonTime);

            final String jsonResult = result.toString();

            // Synchronous call on the timer thread; Retrofit returns a null body for an
            // unsuccessful response, which run treats as no command.
            return anysignClient.statusControl(playerCode, jsonResult).execute().body();
        }
    }
}
