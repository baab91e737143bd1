/*
 * Runs a timed scene show for an activity. A request timer calls the model's action every 5
 * seconds, and the callback's answer picks one action: cancel the show, show a notification scene,
 * or restart from the scene manager's refreshed index. Showing a scene sets sceneCurrent and
 * schedules a NextSceneWorkTask. That task loads the scene's URL through setViewUrl, broadcasts a
 * wait intent and arms a 25-second ready wait. onSceneReady replaces that wait with an end wait,
 * which calls onSceneEnded to move to the next scene. Timer threads and callers share the volatile
 * fields, and the "timeShowStarted" preference holds the show's start time in milliseconds, or
 * null while no show runs.
 */
package com.pririvex.anysign.anysignjs.presenter;

import android.app.Activity;
import android.content.Intent;

import com.pririvex.anysign.anysignjs.database.managers.ScenesManager;
import com.pririvex.anysign.anysignjs.database.models.AnySignAnswerCallback;
import com.pririvex.anysign.anysignjs.database.models.AnySignModel;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.view.HandDevicesInitializationActivity;
import com.pririvex.anysign.anysignjs.view.InitializationActivity;
import com.pririvex.anysign.anysignjs.view.TVInitializationActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

abstract class BaseShowPresenter extends BasePresenter {

    /**
     * Owns server requests, the downloader and the notification manager; the scene manager used
     * for every scene lookup comes from it.
     */
    private final AnySignModel mAnySignModel;
    private final ScenesManager mSceneManager;

    BaseShowPresenter(Activity activity) {
        super(activity);
        mAnySignModel = new AnySignModel(activity);
        mSceneManager = mAnySignModel.getSceneManager();

        // Clears any stored start time, so a new presenter never reports a show that an earlier
        // instance started.
        saveShowStopped();
    }

    private static final String LOG_TITLE = "ANYSIGN_BSP";

    /**
     * These fields are volatile because the Timer threads, the model callback and the activity's
     * callers all read and write them.
     */
    private volatile Timer showTimer = null;
    private volatile TimerTask showTimerTask = null;
    private volatile Timer requestTimer = null;
    private volatile TimerTask requestTask = null;
    private volatile Timer sceneWaitTimer = null;
    /**
     * The scene last passed to startSceneWork, or null when nothing is shown; the wait tasks
     * compare their scene's id with it before acting.
     */
    private volatile ScenesManager.SceneForShow sceneCurrent = null;

    /**
     * Set while a ServerRequestTask run is inside mAnySignModel.action, so that another request
     * run returns at once.
     */
    private volatile boolean isTaskActive = false;

    /**
     * Has a side effect: when the activity is finishing or destroyed, it cancels every timer and
     * the downloader, so any caller that checks it also stops the show.
     */
    public boolean isInstanceActual() {

        if (getActivity().isDestroyed() || getActivity().isFinishing()) {
            Log.d(LOG_TITLE, "Activity is Destroyed or is Finishing");

            cancelTimerTasks();
            mAnySignModel.cancelDownloader();

            return false;
        }

        return true;
    }

    /**
     * A downloader answer is handled as an update when it succeeded and is dropped when it failed.
     * Otherwise the flags are checked in this order: cancelShow first, then needNotify, then
     * needUpdate. A non-null error marks the show inactive even after one of those actions has
     * run.
     */
    private final AnySignAnswerCallback anySignAnswerCallback = answer -> {

        AnySignModel.AnySignAnswer.logResult(answer);
        if(answer.fromDownloader) {
            Log.d("ANYSIGN", "AnysignModel.DL_Callback. " + answer.toLogString());
            if (answer.fromDownloaderSuccess) {
                answer.needUpdate = true;
            } else {
                answer = null;
            }
        }

        if (answer != null) {
            if (answer.cancelShow) {
                needCancelShow();
            } else if (answer.needNotify) {
                needNotification();
            } else if(answer.needUpdate){
                needUpdate();
            } else if (answer.success){
            }

            if(answer.error != null){
                AnySignPreferences.getInstance().setShowInactive();
            }
        }
    };

    /**
     * A cancelled java.util.Timer cannot schedule again, so each scene task gets a new Timer after
     * the old timer and task are cancelled; a null task only cancels them.
     */
    private void setSceneTimerTask(TimerTask task, long sceneDuration) {
        if (showTimer != null) {
            showTimer.cancel();
        }

        if(showTimerTask != null)
            showTimerTask.cancel();

        if (task != null) {
            showTimerTask = task;
            showTimer = new Timer("ShowTimer");
            showTimer.schedule(showTimerTask, sceneDuration);
        }
    }

    /**
     * Keeps at most one ready or end wait pending; passing null cancels the current wait without
     * arming another.
     */
    private void setSceneWaitTimer(SceneReadyOrEndWaitTask task, long sceneWaitDuration) {
        if(sceneWaitTimer != null) {
            sceneWaitTimer.cancel();
            sceneWaitTimer = null;
        }

        if (task == null) {
            return;
        }

        sceneWaitTimer = new Timer("sceneWait");
        sceneWaitTimer.schedule(task, sceneWaitDuration);
    }

    /**
     * Switches to sceneNext, where null means no scene, and runs the switch on a new ShowTimer
     * thread with no delay instead of on the caller's thread.
     */
    private void startSceneWork(ScenesManager.SceneForShow sceneNext) {

        Log.d(LOG_TITLE, "BaseShowPresenter.startSceneWork starting, sceneName: " + (sceneNext == null ? "NULL" : sceneNext.name));

        // Cancel the waiting task immediately
        setSceneWaitTimer(null, 0);

        // The start time is saved only when going from no scene to a scene, so moving between
        // scenes keeps the time the show first started.
        if (sceneCurrent == null && sceneNext != null) {
            saveShowStarted();
        }

        if (sceneNext == null) {
            saveShowStopped();
        }

        // sceneCurrent changes before the task is scheduled, so any wait armed for the previous
        // scene finds a different id and does nothing.
        sceneCurrent = sceneNext;

        TimerTask task = new NextSceneWorkTask(sceneCurrent);
        setSceneTimerTask(task, 0);
    }

    /**
     * While the player is blocked, nothing happens here, so after a scene ends no task or wait is
     * armed until a blocked-path call such as needUpdate or a notification shows a scene.
     */
    private void showScene(ScenesManager.SceneForShow scene) {

        if (!isInstanceActual()) return;

        Log.d(LOG_TITLE, "BaseShowPresenter.showScene: " + (scene == null ? "NULL" : scene.name));
        if (!AnySignPreferences.getInstance().getPlayerBlocked()) {
            startSceneWork(scene);
        }
    }

    /**
     * Same as showScene, but it ignores the player-blocked flag; notifications and updates use it.
     */
    private void showSceneBlocked(ScenesManager.SceneForShow scene) {

        if (!isInstanceActual()) return;

        Log.d(LOG_TITLE, "BaseShowPresenter.showSceneBlocked: " + (scene == null ? "NULL" : scene.name));
        startSceneWork(scene);
    }

    /**
     * Flags the current scene as failed, drops the pending wait so no end or ready check follows,
     * and asks the model to download the group again; it does not switch scenes.
     */
    public void onSceneError() {
        Log.d(LOG_TITLE, "onSceneError. sceneCurrent: " + (sceneCurrent == null ? "NULL" : sceneCurrent.name));

        if (sceneCurrent != null) {
            sceneCurrent.isSceneError = true;
        }
        setSceneWaitTimer(null, 0);
        mAnySignModel.needGroupReDownload();
    }

    /**
     * The id and name broadcast come from the caller, not from sceneCurrent. With no current
     * scene, it only marks the show inactive and stopped.
     */
    public void onSceneReady(int id, String name) {
        Log.d(LOG_TITLE, "onSceneReady. sceneCurrent: " + (sceneCurrent == null ? "NULL" : sceneCurrent.name));

        if (sceneCurrent != null) {
            sceneCurrent.isSceneReady = true;

            // Launch task with duration - 300ms
            SceneReadyOrEndWaitTask task = new SceneReadyOrEndWaitTask(sceneCurrent, false);
            // The duration is in seconds and the end wait fires 300 ms early; for example, a
            // duration of 10 gives 10*1000-300 = 9700 ms. The duration must be at least 1, because
            // Timer.schedule rejects a negative delay.
            setSceneWaitTimer(task, sceneCurrent.duration * 1000 - 300);
            mAnySignModel.resetGroupReDownloading();

            AnySignPreferences.getInstance().saveFixingRelaunchIsMade(false);
            AnySignPreferences.getInstance().saveFixingRebootIsMade(false);

            sendActiveSceneIntent(id, name, sceneCurrent.duration);
        } else {
            AnySignPreferences.getInstance().setShowInactive();
            setSceneWaitTimer(null, 0);
            saveShowStopped();
        }

        // The model is told in both branches, whether or not a scene was current.
        mAnySignModel.onSceneReady();

    }

    /**
     * Called by the end wait on the sceneWait thread or from outside. Cancelling that wait first
     * means a scene that ends early is not switched twice.
     */
    public void onSceneEnded() {

        setSceneWaitTimer(null, 0);
        nextSceneSwitch(); // switch to the next scene
    }

    /**
     * getTimeInMillis gives epoch milliseconds whatever the time zone, and the value is stored as
     * a decimal string.
     */
    private void saveShowStarted() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long currentUTCTime = cal.getTimeInMillis();

        AnySignPreferences.getInstance().saveStrData("timeShowStarted",
                String.valueOf(currentUTCTime));
    }

    private void saveShowStopped() {
        // save the null value
        AnySignPreferences.getInstance().saveStrData("timeShowStarted", null);
    }

    /**
     * Rebuilds the scene list from preferences, restarts polling and shows the scene from
     * getSceneForShow(false) without the advance that nextSceneSwitch asks for. It returns false
     * and does nothing when the activity is going away.
     */
    public boolean onRestartSceneOnResume() {

        if(!isInstanceActual())  return false;

        Log.d(LOG_TITLE, "BaseShowPresenter.onRestartSceneOnResume");
        saveShowStopped();
        AnySignPreferences.getInstance().setShowInactive();
        mSceneManager.setScenesForShow(AnySignPreferences.getInstance());
        // scheduleRequestTimerTask cancels all timers, including the scene timers, so it has to
        // run before showScene arms new ones.
        scheduleRequestTimerTask();
        showScene(mSceneManager.getSceneForShow(false));

        return true;
    }

    /**
     * Tells the model the show stopped, then stops locally while keeping the scene manager's
     * current index.
     */
    public void stopShow() {
        mAnySignModel.onStopShow();
        stopShow(false);
    }

    private void stopShow(boolean forCancelShow) {
        Log.d(LOG_TITLE, "BaseShowPresenter.stopShow");
        saveShowStopped();
        cancelTimerTasks();

        // Reset the counter only when the show is stopped to cancel it
        if (forCancelShow) mSceneManager.refreshCurrentIndex();

        // cancelTimerTasks already cancelled showTimer but left the field set; this drops the
        // reference.
        if (showTimer != null) {
            showTimer.cancel();
            showTimer = null;
        }
    }

    /**
     * Looks up the scene by its external id; when none matches, it only logs and the current show
     * keeps running.
     */
    private void showNotification(int scene_id) {
        Log.d(LOG_TITLE, "BaseShowPresenter.showNotification");
        ScenesManager.SceneForShow scene = mSceneManager.getNotifySceneByExternalId(scene_id);
        if (scene != null) {
            showSceneBlocked(scene);
        } else {
            Log.d(LOG_TITLE, "notification scene not found, ext_id="+scene_id);
        }
    }

    /**
     * Runs the first request at once and then every 5000 ms after the previous run starts
     * (fixed-delay). Because it begins by cancelling all timers, it also stops any scene in
     * progress.
     */
    private void scheduleRequestTimerTask() {
        cancelTimerTasks();
        Log.d(LOG_TITLE, "BaseShowPresenter.scheduleRequestTimerTask");
        requestTimer = new Timer("BSP_SRV_REQUEST");
        requestTask = new ServerRequestTask();
        requestTimer.schedule(requestTask, 0, 5000);
    }

    /**
     * Cancels the request, scene and wait timers, but leaves sceneCurrent and the stored start
     * time unchanged.
     */
    private void cancelTimerTasks() {
        Log.d(LOG_TITLE, "BaseShowPresenter.cancelTimerTasks");
        if (requestTimer != null) {
            requestTimer.cancel();
            requestTimer = null;
        }

        if (requestTask != null) {
            requestTask.cancel();
            requestTask = null;
        }

        setSceneTimerTask(null, 0);
        setSceneWaitTimer(null, 0);
    }

    private void nextSceneSwitch() {
        if (!isInstanceActual()) return;

        AnySignPreferences.getInstance().getPlayerBlocked();

        // Passes true, where onRestartSceneOnResume and needUpdate pass false, to get the next
        // scene from the manager.
        showScene(mSceneManager.getSceneForShow(true));
    }

    private void sendActiveSceneIntent(int id, String name, int duration) {
        sendActiveSceneIntent(id, name, duration, -1);
    }

    /**
     * Broadcasts the "scene_show" action with the scene's extras and a timestamp. An id of -1
     * means no scene: it clears the start time and marks the show inactive; any other id marks it
     * active.
     */
    private void sendActiveSceneIntent(int id, String name, int duration, int index) {
        Intent intent = new Intent("com.pririvex.anysign.anysignjs.scene_show");
        intent.putExtra("scene_id", id);
        intent.putExtra("scene_name", name);
        intent.putExtra("scene_duration", duration);
        intent.putExtra("scene_index", index);
        intent.putExtra("timestamp", new Date().getTime());
        Log.d(LOG_TITLE, "sendActiveSceneIntent; scene_id: " + id + ", sceneName: " + name + ", duration: " + duration + ", scene_index: " + index);

        if (id == -1) {
            saveShowStopped();
            AnySignPreferences.getInstance().setShowInactive();
        } else {
            AnySignPreferences.getInstance().setShowActive();
        }

        getActivity().sendBroadcast(intent);
    }

    /**
     * Broadcasts the "scene_wait" action while a scene loads and is not yet ready; unlike
     * sendActiveSceneIntent, it leaves the show-active preference unchanged.
     */
    private void sendSceneWaitReadyIntent(int id, String name, int duration, int index) {

        Intent intent = new Intent("com.pririvex.anysign.anysignjs.scene_wait");
        intent.putExtra("scene_id", id);
        intent.putExtra("scene_name", name);
        intent.putExtra("scene_duration", duration);
        intent.putExtra("scene_index", index);
        intent.putExtra("timestamp", new Date().getTime());

        Log.d(LOG_TITLE, "sendSceneWaitReadyIntent INTENT_SCENE_WAIT; scene_id: " + id + ", sceneName: " + name + ", duration: " + duration + ", scene_index: " + index);

        getActivity().sendBroadcast(intent);
    }

    /**
     * Stops with an index reset, then opens the TV or hand-device initialization screen as chosen
     * by the static flag. NEW_TASK with CLEAR_TASK starts that screen in a fresh task.
     */
    private void cancelShow() {
        stopShow(true);
        Intent intent;
        if (InitializationActivity.initActivityTV)
            intent = new Intent(getActivity(), TVInitializationActivity.class);
        else
            intent = new Intent(getActivity(), HandDevicesInitializationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().finish();
        getActivity().startActivity(intent);
    }

    /**
     * Takes the pending notification scene id from the notification manager and shows that scene
     * even while the player is blocked.
     */
    private void needNotification() {
        int scene_id = mAnySignModel.getNotificationManager().getNotificationSceneIdAndReset();
        Log.d(LOG_TITLE, "ServerRequestTask.needNotification, scene_id:" + scene_id);
        showNotification(scene_id);
    }

    /**
     * Restarts the show from the manager's refreshed index, ignoring the player-blocked flag.
     */
    private void needUpdate() {
        Log.d(LOG_TITLE, "ServerRequestTask.needUpdate");
        mSceneManager.refreshCurrentIndex();
        showSceneBlocked(mSceneManager.getSceneForShow(false));
    }

    /**
     * The downloader is cancelled and the initialization flag cleared before cancelShow finishes
     * this activity and opens the initialization screen.
     */
    private void needCancelShow() {
        // Cancel downloader
        mAnySignModel.cancelDownloader();
        AnySignPreferences preferences = AnySignPreferences.getInstance();
        preferences.saveInitializationWas(false);
        preferences.setShowInactive();
        cancelShow();
    }

    /**
     * Called from NextSceneWorkTask on the ShowTimer thread, not the main thread.
     */
    protected abstract void setViewUrl(String incomeUrl, boolean isVertical);

    /**
     * A wait armed for one scene does nothing if sceneCurrent has since changed to another id or
     * to none.
     */
    private final class SceneReadyOrEndWaitTask extends TimerTask {

        private final ScenesManager.SceneForShow sceneWaiting;
        private final boolean isReadyWaiting;

        /**
         * @param sceneWaiting The scene to wait
         * @param isReadyWaiting Whether we are waiting for the scene to be ready, or we are waiting
         *                       for the scene to be over
         */
        private SceneReadyOrEndWaitTask(ScenesManager.SceneForShow sceneWaiting, boolean isReadyWaiting) {

            this.sceneWaiting = sceneWaiting;
            this.isReadyWaiting = isReadyWaiting;
        }

        /**
         * The one-argument form arms a ready wait, as used by NextSceneWorkTask.
         */
        private SceneReadyOrEndWaitTask(ScenesManager.SceneForShow sceneWaiting) {
            this(sceneWaiting, true);
        }

        @Override
        public void run() {

            // Scenes are matched by id, not by object; for example, a wait for scene 5 does
            // nothing once sceneCurrent has id 7.
            if (sceneCurrent == null || sceneCurrent.id != sceneWaiting.id) {
                Log.w(LOG_TITLE, "SceneReadyOrEndWaitTask - The current scene is not equal to the expected one, isReadyWaiting: " + isReadyWaiting);
                return;
            }

            // Runs onSceneEnded on this sceneWait thread; that call cancels this same timer, which
            // lets the running task finish.
            if (!isReadyWaiting) { // Wait until the scene is over

                onSceneEnded();
            } else { // Wait until the scene is ready

                // After 25 s the ready wait only reports: an error flag is cleared, and a scene
                // that is still not ready triggers a group download only when the relaunch-fix
                // flag is saved. No retry or scene switch is scheduled here.
                if (sceneCurrent.isSceneError) {
                    Log.e(LOG_TITLE, "SceneReadyOrEndWaitTask - Scene error, isReadyWaiting: " + isReadyWaiting);
                    sceneCurrent.isSceneError = false;
                } else if (!sceneCurrent.isSceneReady) {
                    Log.e(LOG_TITLE, "SceneReadyOrEndWaitTask - Scene wait timeout exceeded, isReadyWaiting: " + isReadyWaiting);
                    if (AnySignPreferences.getInstance().getIsFixingRelaunchMade()) {
                        mAnySignModel.needGroupReDownload();
                    }
                } else {
                    Log.d(LOG_TITLE, "SceneReadyOrEndWaitTask - Scene wait success, isReadyWaiting: " + isReadyWaiting);
                }
            }
        }
    }

    private final class NextSceneWorkTask extends TimerTask {

        private final ScenesManager.SceneForShow scene;

        private NextSceneWorkTask(ScenesManager.SceneForShow scene) {
            this.scene = scene;
        }

        @Override
        public void run() {

            // This task runs on the ShowTimer thread, so the activity may have finished since the
            // task was scheduled.
            if (!isInstanceActual()) return;

            if (scene == null) {
                Log.e(LOG_TITLE, "Scene is NULL!");
                // With no scene, it loads the bundled index page and broadcasts id -1, which marks
                // the show inactive and clears the start time.
                setViewUrl("file:///android_asset/index.html", false);
                sendActiveSceneIntent(-1, null, 0);
            } else {
                Log.d(LOG_TITLE, "Preparing to show scene: " + scene.name);
                setViewUrl(scene.uri, scene.vertical);
                // Send intent with scene parameters
                sendSceneWaitReadyIntent(scene.id, scene.name, scene.duration, -1);

                // Start the waiting task
                // Max 25 sec to wait; 25000 ms
                SceneReadyOrEndWaitTask task = new SceneReadyOrEndWaitTask(scene);
                // If onSceneReady does not arrive within 25 000 ms, this wait logs the timeout;
                // when it does arrive, it replaces this wait with the end wait.
                setSceneWaitTimer(task, 25_000);
            }
        }
    }

    /*
     * Задача для работы с сервером при помощи AnySignModel
     */
    private final class ServerRequestTask extends TimerTask {

        @Override
        public void run() {

            if (!isInstanceActual()) return;

            // One Timer thread never overlaps its own runs, so this matters when
            // scheduleRequestTimerTask has replaced the timer while an earlier run's action is
            // still working on the old thread.
            if (isTaskActive) return; //Skip this run while an earlier task's request is still running

            isTaskActive = true;

            mAnySignModel.action(anySignAnswerCallback);

            isTaskActive = false;
        }
    }
}
