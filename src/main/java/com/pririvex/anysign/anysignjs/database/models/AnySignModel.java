/*
 * Runs the player's content cycle around one activity. action fetches data for the stored player
 * code with a blocking Retrofit call, maps the server's error code to an ACTION_TYPE and hands the
 * caller an AnySignAnswer. Player, group or scene faults give an error answer. For DEFAULT the
 * model keeps showing, starts a throttled background file check, or downloads missing files and
 * rebuilds scenes. Group ids, the current downloader, the last action and a pending group
 * re-download are kept in volatile fields between calls and are read by download callbacks and the
 * dialog-waiter thread. Finished downloads update the file, local-file, scene and notification
 * managers under the player lock and broadcast a download-status intent, while repeated group
 * re-downloads escalate to a reboot broadcast and then a fallback page.
 */
package com.pririvex.anysign.anysignjs.database.models;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.database.managers.FileManager;
import com.pririvex.anysign.anysignjs.database.managers.LocalFileManager;
import com.pririvex.anysign.anysignjs.database.managers.MainDBManager;
import com.pririvex.anysign.anysignjs.database.managers.NotificationManager;
import com.pririvex.anysign.anysignjs.database.managers.ScenesManager;
import com.pririvex.anysign.anysignjs.dialogs.LoadDialog;
import com.pririvex.anysign.anysignjs.download.AnysignDownloaderCallback;
import com.pririvex.anysign.anysignjs.download.AnysignFilesDownloader;
import com.pririvex.anysign.anysignjs.download.DownloadPreparer;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.helpers.Misc;
import com.pririvex.anysign.anysignjs.network.xwalk.UrlLocalCacheService;
import com.pririvex.anysign.anysignjs.retrofit.DTO.AnySignData;
import com.pririvex.anysign.anysignjs.retrofit.DTO.File;
import com.pririvex.anysign.anysignjs.retrofit.RetrofitGenerator;
import com.pririvex.anysign.anysignjs.view.ShowActivity;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;

public final class AnySignModel {
    private final static String LOG_TAG = "ANYSIGN_MODEL";

    private final @NonNull ScenesManager mSceneManager;
    private final @NonNull FileManager mFileManager;
    private final @NonNull LocalFileManager mLocalFileManager;
    private final @NonNull NotificationManager mNotificationManager;
    private final @NonNull UrlLocalCacheService urlLocalCacheService;

    /**
     * Counts needGroupReDownload calls since the last reset; a fourth call takes the reboot or
     * fallback path, and DownloaderCallback escalates a failed download only while this is
     * nonzero.
     */
    private final AtomicInteger groupReDownloadCounter = new AtomicInteger();
    private final @NonNull Activity activity;
    private final @NonNull LoadDialog loadDialog;
    /**
     * The most recently started downloader; null until one starts, after cancelDownloader, or once
     * DownloaderCallback sees it complete. The waiter and DownloaderCallback copy it to a local
     * before testing it, since another thread may replace or clear it.
     */
    private volatile @Nullable AnysignFilesDownloader downloader = null;
    /**
     * Group followed before the last change; doScenesUpdates compares it with currentGroupId to
     * decide whether scenes must be rebuilt.
     */
    private volatile int prevGroupId = 0;
    /**
     * Group the player currently follows, taken from response group ids; downloads are started for
     * it, and doUpdatesWork sets it from the finished data.
     */
    private volatile int currentGroupId = 0;
    /**
     * Set by needGroupReDownload and consumed by the next defaultActionRequest, which passes it to
     * DownloadPreparer and clears it; while set, defaultAction does not simply continue the show.
     */
    private volatile boolean isNeedGroupReDownload = false;
    /**
     * Action of the previous response; actionSelection compares against it so a repeated error is
     * logged once and only its first occurrence clears scenes.
     */
    private volatile ACTION_TYPE lastAction = null;
    /**
     * Time in milliseconds of the last background file check, used to keep checks more than 30
     * seconds apart.
     */
    private volatile long checkForUpdatesTimeStamp = 0;

    /**
     * All four managers share the one DataBaseHelper returned by MainDBManager, so they work on
     * the same database.
     */
    public AnySignModel(final @NonNull Activity activity){
        final DataBaseHelper dbh = MainDBManager.getDataBaseHelper();
        mSceneManager = new ScenesManager(dbh);
        mFileManager = new FileManager(dbh);
        mLocalFileManager = new LocalFileManager(dbh);
        mNotificationManager = new NotificationManager(dbh);
        urlLocalCacheService = new UrlLocalCacheService(activity);
        this.activity = activity;
        loadDialog = new LoadDialog(activity, R.style.AppThemeDialogFullscreen);
    }

    // Shows the load dialog and hides it again once the active downloader has completed.
    final class GroupReDownloadEndWaiter extends TimerTask {
        @Override
        public void run() {
            AnysignFilesDownloader current;
            // Polls once a second until no downloader is set or the current one reports complete;
            // the field is read into a local each round so a concurrent reset to null cannot break
            // the test, and an interrupt ends the wait early.
            while ((current = downloader) != null && !current.complete) {
                try {
                    Thread.sleep(1000);
                } catch (final InterruptedException e) {
                    break;
                }
            }
            // Reached after completion, with an empty downloader field and after an interrupt
            // alike, so the dialog shown by the constructor is hidden again in each case.
            activity.runOnUiThread(loadDialog::hide);
        }

        /**
         * Runs on the thread that creates the task, before run starts: the dialog show is posted
         * to the UI thread here, so it is queued ahead of the hide posted by run.
         */
        private GroupReDownloadEndWaiter() {
            loadDialog.hideCountTexts();
            activity.runOnUiThread(loadDialog::show);
        }
    }

    /**
     * Clears the escalation count; defaultAction calls it when the server signals new content or
     * the group changes, and onStopShow calls it when the show stops.
     */
    public final void resetGroupReDownloading() {
        groupReDownloadCounter.set(0);
    }

    /**
     * Cancels pending downloads and drops the reference, so defaultAction then sees no active
     * downloader.
     */
    public final void cancelDownloader(){
        if(downloader != null){
            downloader.cancelDownloads();
            downloader = null;
        }
    }

    /**
     * Asks for the current group's files to be fetched again on the next defaultActionRequest and
     * shows the load dialog until the running download ends. Example: counts 1 to 3 start the
     * waiter and set the flag; count 4 sends the reboot broadcast and returns, and once that
     * reboot is recorded every further call switches ShowActivity to the bundled page and still
     * proceeds.
     */
    public final void needGroupReDownload() {
        final int reDownloadCount = groupReDownloadCounter.incrementAndGet();
        if (reDownloadCount > 3){
            // The preference flag is saved before broadcasting, so the reboot is sent only while
            // it is unset; the cast below requires the activity to be a ShowActivity.
            if(!AnySignPreferences.getInstance().getIsFixingRebootMade()) {
                Log.e(LOG_TAG, "needGroupReDownload. Giving up - going to reboot...");
                AnySignPreferences.getInstance().saveFixingRebootIsMade(true);
                activity.sendBroadcast(new Intent("com.pririvex.anysign.anysignjs.reboot"));
                return;
            } else {
                Log.e(LOG_TAG, "needGroupReDownload. Reboot is already made, showing clocks");
                ((ShowActivity) activity).setXWalkUrl("file:///android_asset/index.html", false);
            }
        }
        Log.e(LOG_TAG, "needGroupReDownload. Starting timer, count: " + reDownloadCount);
        // TimerTask is a Runnable, so the waiter runs on its own named thread rather than on a
        // Timer.
        new Thread(new AnySignModel.GroupReDownloadEndWaiter(), "GRP_RE_DL").start();

        // Set after the waiter starts; the next defaultAction then requests a download instead of
        // continuing the show.
        isNeedGroupReDownload = true;
    }

    public final ScenesManager getSceneManager() {
        return mSceneManager;
    }

    public final NotificationManager getNotificationManager(){
        return mNotificationManager;
    }

    public final void onSceneReady(){
        loadDialog.hideSafe();
    }

    /**
     * Stops all background work tied to the show: the escalation count, any running downloader and
     * the URL cache instance.
     */
    public final void onStopShow(){
        resetGroupReDownloading();
        cancelDownloader();
        urlLocalCacheService.cancelInstance();
    }

    /**
     * Blocks the calling thread on the network call. An IOException or an empty body yields the
     * unknown-network error answer; otherwise actionSelection decides, possibly answering only
     * after a download finishes.
     */
    public final void action(final @NonNull AnySignAnswerCallback callback) {
        final String playerCode = AnySignPreferences.getInstance().getPlayerCode();
        final AnySignData answer;
        try {
            answer = requestToServer(playerCode);
        }catch (final IOException e){
            Log.e(LOG_TAG, e.toString());
            callback.callback(new AnySignAnswer(getString(R.string.network_error_unknown)));
            return;
        }
        if(answer != null) {
            actionSelection(answer, callback);
        } else {
            callback.callback(new AnySignAnswer(getString(R.string.network_error_unknown)));
        }
    }

    private String getString(final int id){
        return activity.getString(id);
    }

    /**
     * Builds the answer for every code other than DEFAULT. The three player errors set cancelShow,
     * GROUP_NOT_FOUND and SCENE_NOT_FOUND clear the scene table and ask for an update only on
     * their first consecutive occurrence, and any other code gets the generic scenes error.
     */
    private void actionSelection(final @NonNull AnySignData response, final @NonNull AnySignAnswerCallback callback){
        AnySignAnswer cancelAnswer = null;

        final ACTION_TYPE action = getErrorCodeEnum(response.getErrorCode());
        final boolean isSameAction;
        {
            // On the first response lastAction is null and equals gives false, so it counts as
            // new. Example: GROUP_NOT_FOUND twice in a row clears scenes once, and the second
            // answer has needUpdate false.
            final ACTION_TYPE tempAction = lastAction;
            lastAction = action;
            isSameAction = lastAction.equals(tempAction);
        }
        if(!isSameAction){
            Log.d(LOG_TAG, "ACTION : " + action.toString());
        }
        // DEFAULT bypasses the switch because defaultAction delivers its own answer.
        if(action.equals(ACTION_TYPE.DEFAULT)){
            defaultAction(response, callback);
            return;
        }

        switch (action){
            case PLAYER_NOT_FOUND: {
                cancelAnswer = new AnySignAnswer(getString(R.string.initialization_error_player_not_found));
                cancelAnswer.cancelShow = true;
                break;
            }
            case PLAYER_NOT_AUTH: {
                cancelAnswer = new AnySignAnswer(getString(R.string.initialization_error_player_no_auth));
                cancelAnswer.cancelShow = true;
                break;
            }
            case PLAYER_DISABLED: {
                cancelAnswer = new AnySignAnswer(getString(R.string.initialization_error_player_is_disabled));
                cancelAnswer.cancelShow = true;
                break;
            }
            case GROUP_NOT_FOUND: {
                if(!isSameAction){
                    mSceneManager.clearScenesTable();
                    // With the table cleared, this makes the next DEFAULT response with a nonzero
                    // group id go through setCurrentGroupId and force an update.
                    currentGroupId = 0;
                }
                cancelAnswer = new AnySignAnswer(getString(R.string.initialization_error_group_not_found),
                        !isSameAction);
                break;
            }
            // Unlike GROUP_NOT_FOUND, this keeps currentGroupId, so the scene table is emptied
            // without marking a group change.
            case SCENE_NOT_FOUND: {
                if(!isSameAction){
                    mSceneManager.clearScenesTable();
                }
                cancelAnswer = new AnySignAnswer(getString(R.string.initialization_error_scene_not_found), !isSameAction);
                break;
            }
            // Reached by UNKNOWN, which covers every error code of 6 or more; cancelShow stays
            // false.
            default: cancelAnswer = new AnySignAnswer(getString(R.string.scenes_error_unknown));
        }
        callback.callback(cancelAnswer);
    }

    /**
     * Keeps the old group in prevGroupId so doScenesUpdates can detect the switch. Example:
     * following group 5, a response for group 7 leaves prevGroupId 5 and currentGroupId 7.
     */
    private void setCurrentGroupId(final int id){
        prevGroupId = currentGroupId;
        currentGroupId = id;
    }

    /**
     * Decides between continuing the current show and requesting new files. A new group id or a
     * server update or notify flag cancels any running download, resets escalation and requests a
     * download. Missing old data with nothing downloading, or a pending group re-download, also
     * forces a request; otherwise the show continues with success true.
     */
    private void defaultAction(final @NonNull AnySignData response, final @NonNull AnySignAnswerCallback callback){
        final AnySignPreferences prefs = AnySignPreferences.getInstance();
        boolean downloaderActive = downloader != null && !downloader.complete;
        boolean isOldDataReady = prefs.isScenesFilesReady();
        boolean needUpdate;
        boolean needNotify;

        needUpdate = response.isNeedUpdate();
        needNotify = response.isNeedNotify();

        // A running download is stale once the server reports new content, so it is dropped before
        // the group comparison below.
        if(downloaderActive && (needUpdate || needNotify)){
            Log.d(LOG_TAG, "downloaderActive && (needUpdate || needNotify) - cancelDownloads");
            downloader.cancelDownloads();
            downloaderActive = false;
        }
        // Example: currentGroupId 0 after start or after GROUP_NOT_FOUND, and a response for group
        // 12, gives prev 0, current 12 and needUpdate true even when the server flag was false.
        if(needUpdate || currentGroupId != response.getGroup_id()){
            setCurrentGroupId(response.getGroup_id());
            needUpdate = true;
        }
        // Also covers the group change just detected, so a download started for another group is
        // cancelled here too.
        if(needUpdate || needNotify) {
            if(downloaderActive){
                downloader.cancelDownloads();
                downloaderActive = false;
            }
            resetGroupReDownloading();
        }

        // Catches a download still running for a group other than the current one; the scene files
        // are marked not ready, which makes the checks below request new files.
        if(downloaderActive && downloader.group_id != currentGroupId){
            Log.d(LOG_TAG, "downloaderActive && downloader.group_id != currentGroupId - cancelDownloads");
            downloader.cancelDownloads();
            isOldDataReady = false;
            downloaderActive = false;
            prefs.setScenesFilesNotReady();
            resetGroupReDownloading();
        }

        // The show continues only when the server wants nothing new.
        boolean continueShow = !needUpdate && !needNotify;
        if(!continueShow && downloaderActive){
            continueShow = true;
        }
        // Nothing is downloading and the stored files are not ready, so the show cannot go on:
        // files are requested and scenes rebuilt.
        if(!downloaderActive && !isOldDataReady){
            continueShow = false;
            needUpdate = true;
        }
        // A pending group re-download overrides continuing; defaultActionRequest then consumes the
        // flag.
        if(isNeedGroupReDownload && continueShow){
            Log.w(LOG_TAG, "Applied isNeedGroupReDownload");

            continueShow = false;
            needUpdate = true;
        }

        // Example: same group, no update or notify, ready files, no downloader and no pending
        // re-download gives success true; the background check runs, and if it starts nothing a
        // not-downloading status is broadcast.
        if(continueShow){
            if(!downloaderActive) {
                if (!checkForFilesUpdates(response)){
                    sendDownloadIntent(false, response.getGroup_id(), response.getGroup_name());
                }
            }
            callback.callback(new AnySignAnswer(true));
        }
        else {
            Log.d(LOG_TAG, "Callback with Request, prevGroupId:" + prevGroupId + ", currentGroupId:" + currentGroupId);
            // Success false with the computed flags; defaultActionRequest delivers it at once or
            // DownloaderCallback delivers it after the download.
            final AnySignAnswer regularAnswer = new AnySignAnswer(false);
            regularAnswer.needUpdate = needUpdate;
            regularAnswer.needNotify = needNotify;
            defaultActionRequest(response, regularAnswer, callback);
        }
    }

    /**
     * Looks for changed files while the show continues and returns true only when it started a
     * download. It returns false while DownloadPreparer is active, within 30 seconds of the
     * previous check, when preparing throws, or when nothing is missing.
     */
    private boolean checkForFilesUpdates(final AnySignData response){
        if(DownloadPreparer.getIsPreparerActive()) {
            return false;
        }
        // The stamp is taken before preparing, so a failed or empty check still waits the full
        // interval. Example: last check at 100000 ms, call at 120000 ms: 20000 is not over 30000,
        // so it returns false.
        if(System.currentTimeMillis() - checkForUpdatesTimeStamp > 30000){
            checkForUpdatesTimeStamp = System.currentTimeMillis();
        } else {
            return false;
        }
        final HashMap<String, File> filesForDownload;
        try{
            // The last argument is false here, while defaultActionRequest passes the group
            // re-download flag.
            filesForDownload = DownloadPreparer.prepareDownloadFiles(Misc.getDownloadsAnysignFolder(activity), response,
                    mFileManager.getAllDataMap(), false);
        }catch (final Exception ignored){
            return false;
        }
        if(filesForDownload.isEmpty()){
            return false;
        }

        sendDownloadIntent(true, response.getGroup_id(), response.getGroup_name());
        Misc.grantWriteSettings();
        Misc.grantStoragePermissions();
        urlLocalCacheService.setCachedUrls(response.getPreloadUrls());

        // No load dialog is passed, unlike defaultActionRequest, so this download runs behind the
        // current show.
        downloader = AnysignFilesDownloader.downloadFiles(activity, null, filesForDownload, new AnysignDownloaderCallback() {
            @Override
            public void callback(boolean canceled, HashMap<String, File> filesForDownload, boolean erroneous) {
                // Only a clean, uncancelled download rebuilds the models under the player lock,
                // and unlike doScenesUpdates this path always rewrites scenes and notifications;
                // after a failure or cancel this callback changes nothing.
                if (!erroneous && !canceled) {
                    final AnySignPreferences prefs = AnySignPreferences.getInstance();
                    prefs.lockPlayer();
                    mLocalFileManager.updateLocalFilesModel(response, activity.getApplicationContext());
                    mFileManager.updateFilesModel(response);
                    Log.v(LOG_TAG, "FILES ARE UPDATED...");
                    mSceneManager.updateSceneModel(response, prefs);
                    mNotificationManager.updateNotificationModel(response, mSceneManager);
                    mSceneManager.writeScenesHtmlFiles(activity.getApplicationContext(), prefs);
                    mSceneManager.setScenesForShow(prefs);
                    mSceneManager.refreshCurrentIndex();
                    sendDownloadIntent(false, response.getGroup_id(), response.getGroup_name());
                    prefs.unlockPlayer();
                }
            }
        }, currentGroupId);
        return true;
    }

    /**
     * Finds the files the response needs. It either rebuilds scenes at once and answers, or starts
     * a download whose DownloaderCallback delivers answer later.
     */
    private void defaultActionRequest(final @NonNull AnySignData response, final @NonNull AnySignAnswer answer,
                                      final @NonNull AnySignAnswerCallback callback){
        final AnySignPreferences prefs = AnySignPreferences.getInstance();

        final HashMap<String, File> filesForDownload = DownloadPreparer.prepareDownloadFiles(
                Misc.getDownloadsAnysignFolder(activity), response, mFileManager.getAllDataMap(), isNeedGroupReDownload);
        // The re-download flag is cleared as soon as it has been used, whether or not files turned
        // out to be missing.
        isNeedGroupReDownload = false;
        // No files are missing. Scenes are rebuilt only if the files were not yet ready or the
        // server asked for an update or a notification.
        if(filesForDownload.isEmpty()){
            sendDownloadIntent(false, response.getGroup_id(), response.getGroup_name());
            if(!prefs.isScenesFilesReady() || response.isNeedUpdate() || response.isNeedNotify()){
                Log.d(LOG_TAG, "isNeedUpdate() or !isScenesFilesReady()");
                doScenesUpdates(response);
                answer.needUpdate = true;
                prefs.setScenesFilesReady();
            }
            callback.callback(answer);
        } else {

            // Scene files stay not ready until DownloaderCallback succeeds, so a defaultAction
            // without an active download in between requests files again.
            prefs.setScenesFilesNotReady();
            sendDownloadIntent(true, response.getGroup_id(), response.getGroup_name());
            Misc.grantWriteSettings();
            Misc.grantStoragePermissions();
            urlLocalCacheService.setCachedUrls(response.getPreloadUrls());
            // The load dialog is passed to the downloader only when no show is active.
            downloader = AnysignFilesDownloader.downloadFiles(activity, prefs.getShowIsActive() ? null : loadDialog,
                    filesForDownload,new DownloaderCallback(
                    response, answer, callback), currentGroupId);
        }
    }

    /**
     * Finishes a request started by defaultActionRequest: it rebuilds scenes, sets readiness and
     * group ids, clears the finished downloader, reports to the caller and may escalate to a group
     * re-download.
     */
    private final class DownloaderCallback implements AnysignDownloaderCallback {
        private final @NonNull AnySignData anySignData;
        private final @NonNull AnySignAnswer anySignAnswer;
        private final @NonNull AnySignAnswerCallback callback;

        private DownloaderCallback(final AnySignData anySignData, final AnySignAnswer anySignAnswer, final AnySignAnswerCallback callback) {
            this.anySignData = anySignData;
            this.anySignAnswer = anySignAnswer;
            this.callback = callback;
            // Every answer passing through this callback has fromDownloader set.
            this.anySignAnswer.fromDownloader = true;
        }

        @Override
        public void callback(final boolean canceled, final HashMap<String, File> filesForDownload, final boolean erroneous) {
            // Updates run before the downloader reference is cleared. The finished downloader has
            // marked itself complete; a newer one that replaced it is still running and stays.
            if(!canceled){
                doUpdatesWork(erroneous);
            }
            final AnysignFilesDownloader finished = downloader;
            if(finished != null && finished.complete) {
                downloader = null;
            }
            if(!canceled) {
                anySignAnswer.fromDownloaderSuccess = !erroneous;
                callback.callback(anySignAnswer);
            }
            // Escalation only continues a chain already begun. At count 0 a failure is just
            // reported; at 1 or 2 another re-download is requested with the waiter; at 3 the
            // increment passes 3 and the reboot or fallback path runs.
            if(erroneous && !canceled && groupReDownloadCounter.get() != 0){
                needGroupReDownload();
            }
        }

        /**
         * Scenes are rebuilt even when the download failed; only the readiness flag follows the
         * outcome.
         */
        private void doUpdatesWork(final boolean erroneous){
            final AnySignPreferences prefs = AnySignPreferences.getInstance();
            final int reDownloadCounter = groupReDownloadCounter.get();
            // Runs before the group ids shift below, so its group-change test still sees the
            // values set in defaultAction.
            doScenesUpdates(anySignData);
            if(erroneous){
                Log.d(LOG_TAG, "DOWNLOAD FAILED, reDownloadCount: " + reDownloadCounter);
                prefs.setScenesFilesNotReady();
            } else {
                Log.d(LOG_TAG, "DOWNLOAD SUCCESS, reDownloadCount: " + reDownloadCounter);
                prefs.setScenesFilesReady();
            }

            // Afterwards prevGroupId holds the group followed before, and currentGroupId holds the
            // group of the downloaded data.
            prevGroupId = currentGroupId;
            currentGroupId = anySignData.getGroup_id();
            sendDownloadIntent(false, anySignData.getGroup_id(), anySignData.getGroup_name());
        }
    }

    /**
     * Rebuilds the show from answer while the player is locked. File models are always refreshed,
     * but the scene model, notifications and scene HTML only when the server asks for an update or
     * notification or the group changed. The show list and current index are refreshed in every
     * case.
     */
    private void doScenesUpdates(final @NonNull AnySignData answer) {
        final AnySignPreferences prefs = AnySignPreferences.getInstance();
        prefs.lockPlayer();

        mLocalFileManager.updateLocalFilesModel(answer, activity.getApplicationContext());
        mFileManager.updateFilesModel(answer);
        Log.v(LOG_TAG, "FILES ARE UPDATED...");
        if(answer.isNeedNotify() || answer.isNeedUpdate() || currentGroupId != prevGroupId){
            mSceneManager.updateSceneModel(answer, prefs);
            mNotificationManager.updateNotificationModel(answer, mSceneManager);
            mSceneManager.writeScenesHtmlFiles(activity.getApplicationContext(), prefs);
            Log.v(LOG_TAG, "SCENES ARE UPDATED...");
        }
        mSceneManager.setScenesForShow(prefs);
        mSceneManager.refreshCurrentIndex();
        prefs.unlockPlayer();
    }

    /**
     * Blocking Retrofit call: the body is null for unsuccessful HTTP responses, and transport
     * failures throw IOException.
     */
    private @Nullable AnySignData requestToServer(final @NonNull String playerCode) throws IOException{
        final Call<AnySignData> call = RetrofitGenerator.getAnySignService().getContent(playerCode);
        return call.execute().body();
    }

    /**
     * This overload always sends the cancel extra as false.
     */
    private void sendDownloadIntent(final boolean is_downloading, final int groupId, final @NonNull String groupName) {
        Log.w("ANYSIGN", "sendDownloadIntent is_downloading: " + is_downloading + ", groupName: " + groupName);
        sendDownloadIntent(is_downloading, groupId, groupName, false);
    }

    /**
     * Broadcasts the download state with the group id and name and the current time in
     * milliseconds.
     */
    private void sendDownloadIntent(final boolean is_downloading, final int groupId, final @NonNull String groupName,
                                    final boolean is_canceled) {
        final Intent intent = new Intent("com.pririvex.anysign.anysignjs.download_status");
        intent.putExtra("download_status", is_downloading);
        intent.putExtra("download_canceled", is_canceled);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("timestamp", new Date().getTime());
        activity.sendBroadcast(intent);
    }

    /**
     * Result handed to AnySignAnswerCallback. Only the model's private constructors build it, but
     * its fields are public, and the model sets needUpdate, needNotify, cancelShow and the
     * downloader flags after construction.
     */
    public static final class AnySignAnswer{
        public boolean success;
        public boolean needUpdate;
        public boolean needNotify;
        public boolean cancelShow;
        public boolean toInitScreen;
        public boolean fromDownloader;
        public boolean fromDownloaderSuccess;

        public String error;
        public boolean activation_rejected;

        /**
         * Resets every flag and the error before applying success, so each answer starts with all
         * other flags false.
         */
        private AnySignAnswer(final boolean success){
            this.success = false;
            this.needUpdate = false;
            this.needNotify = false;
            this.cancelShow = false;
            this.toInitScreen = false;
            this.fromDownloader = false;
            this.fromDownloaderSuccess = false;

            this.activation_rejected = false;

            this.error = null;
            this.success = success;
        }

        /**
         * Failure answer carrying a message; success stays false.
         */
        private AnySignAnswer(final @NonNull String error){
            this(false);

            this.error = error;
        }

        /**
         * Failure with a message that can also ask for an update, as GROUP_NOT_FOUND and
         * SCENE_NOT_FOUND do on their first occurrence.
         */
        private AnySignAnswer(final @NonNull String error, final boolean needUpdate){
            this(false);

            this.needUpdate = needUpdate;
            this.error = error;
        }

        /**
         * A null answer logs "ERROR", and an answer whose toLogString is empty is not logged.
         */
        public static void logResult(final @Nullable AnySignAnswer answer){
            final String logMessage = answer == null ? "ERROR" : answer.toLogString();
            if(!logMessage.isEmpty()) {
                Log.d(LOG_TAG, logMessage);
            }
        }

        @NonNull
        public String toLogString(){
            final StringBuilder result = new StringBuilder();
            // Only notable parts are listed: success only when false, update and notify only when
            // true, and a non-empty error, each followed by a tab. Example: a plain success gives
            // an empty string, and a failed update gives "success: false\tupdate: true\t".
            if(!success){
                result.append("success: ");
                result.append(success);
                result.append("\t");
            }
            if(needUpdate){
                result.append("update: ");
                result.append(needUpdate);
                result.append("\t");
            }
            if(needNotify){
                result.append("notify: ");
                result.append(needNotify);
                result.append("\t");
            }
            if(error != null && !error.isEmpty()){
                result.append("error: ");
                result.append(error);
                result.append("\t");
            }
            return result.toString();
        }
    }

    /**
     * getErrorCodeEnum maps error codes by ordinal, so inserting or reordering constants changes
     * how server codes are read.
     */
    public enum ACTION_TYPE {
        DEFAULT("DEFAULT"),
        PLAYER_NOT_FOUND("PLAYER_NOT_FOUND"),
        GROUP_NOT_FOUND("GROUP_NOT_FOUND"),
        SCENE_NOT_FOUND("SCENE_NOT_FOUND"),
        PLAYER_DISABLED("PLAYER_DISABLED"),
        PLAYER_NOT_AUTH("PLAYER_NOT_AUTH"),
        UNKNOWN("UNKNOWN");

        private final String name;

        ACTION_TYPE(String name){
            this.name = name;
        }

        /**
         * Compares against the stored name, which matches each constant's own identifier.
         */
        public boolean equalsName(final @NonNull String otherName){
            return name.equals(otherName);
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * Example: code 0 gives DEFAULT, 2 gives GROUP_NOT_FOUND, 5 gives PLAYER_NOT_AUTH, and 6 or
     * any larger code gives UNKNOWN.
     */
    private static ACTION_TYPE getErrorCodeEnum(final int error_code) {
        final ACTION_TYPE[] es = ACTION_TYPE.values();
        return error_code < es.length ? es[error_code] : ACTION_TYPE.UNKNOWN;
    }
}
