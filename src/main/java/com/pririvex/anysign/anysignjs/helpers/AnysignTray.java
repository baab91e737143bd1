package com.pririvex.anysign.anysignjs.helpers;

import android.app.Activity;
import android.content.Context;

import net.grandcentrix.tray.AppPreferences;

public class AnysignTray {
    private final static String LOG_TITLE = "ANYSIGN_TRAY";
    /**
     * Backing store, one per AnysignTray, built from the context passed to the package-private
     * constructor.
     */
    private final AppPreferences app_options;

    /**
     * Key names under which values are stored; renaming one leaves the value saved under the old
     * name unreachable.
     */
    private static final String sInitializationWas = "initialization_was";
    private static final String sIntroShowed       = "intro_showed";
    private static final String sDBVersion         = "db_version";
    private static final String sAppIsLaunched     = "app_is_launched";
    private static final String sUsername          = "username";
    private static final String sCreated_at        = "created_at";
    private static final String sActiveGroup       = "active_group";
    private static final String sEmail             = "email";
    private static final String PlayerCode         = "player_code";
    private static final String sAuthCode          = "auth_code";
    private static final String sCurrentActivity   = "current_activity";
    private static final String sPLayerBlocked     = "player_blocked";
    private static final String sFixingReboot      = "fixing_reboot";
    private static final String sFixingRelaunch    = "fixing_relaunch";
    private static final String sScenesFilesReady  = "is_scenes_files_ready";
    private static final String sSendAllLogs       = "send_all_logs";
    private static final String sSendAppLogs       = "send_app_logs";



    /**
     * Caches of the stored player and auth codes; null means not yet loaded, so the next getter
     * call reads the store. Volatile so a value written on one thread is seen on others.
     */
    private volatile String playerCodeFastLink = null;
    /**
     * Never persisted, so both flags start false after a restart.
     */
    private volatile boolean isShowActive = false;
    private volatile boolean isPlayerLocked = false;
    private volatile String authCodeFastLink = null;

    AnysignTray(Context context){
        app_options = new AppPreferences(context);
    }

    /**
     * The stored keys and the cached player and auth codes are cleared. The show and lock flags
     * keep their current values.
     */
    void resetProperties(){
        app_options.clear();
        playerCodeFastLink = null;
        authCodeFastLink = null;
    }

    /**
     * Three separate writes, not one transaction, so each field is stored on its own.
     */
    public void saveOwnerData(String name, String email, int created_at){
        this.saveNameOwner(name);
        this.saveEmail(email);
        this.saveCreatedAt(created_at);
    }



    /**
     * Missing keys read as 0 here, "" in getOptionString and false in getOptionBoolean, so callers
     * cannot tell an unset key from one holding that default.
     */
    public synchronized int getOptionInt(final String needed_option){
        return app_options.getInt(needed_option, 0);
    }

    public synchronized String getOptionString(final String needed_option){
        return app_options.getString(needed_option, "");
    }

    public synchronized boolean getOptionBoolean(final String needed_option){
        return app_options.getBoolean(needed_option, false);
    }

    public synchronized void saveData(String what, String data){
        app_options.put(what, data);
    }

    /**
     * Does the same as the String overload of saveData.
     */
    public synchronized void saveStrData(String what, String data){
        app_options.put(what, data);
    }

    public synchronized  void saveData(String what, int data){
        app_options.put(what, data);
    }

    public synchronized  void saveData(String what, boolean data){
        app_options.put(what, data);
    }

    public void savePlayerCode(String code){
        playerCodeFastLink = code;
        saveStrData(PlayerCode, code);
    }
    /**
     * Loads the code from the store once, then serves the cached field. An empty or unset code is
     * reported as "0": a fresh install returns "0", while after savePlayerCode("A1") it returns
     * "A1".
     */
    public String getPlayerCode(){
        if(playerCodeFastLink == null){
            playerCodeFastLink = getOptionString(PlayerCode);
        }

        return playerCodeFastLink.isEmpty() ? "0" : playerCodeFastLink;
    }

    public void saveInitializationWas(boolean init){
        saveData(sInitializationWas, init);
    }
    public boolean isInitialized(){
        return getOptionBoolean(sInitializationWas);
    }
    public void setIntroWasShowed(){
        saveData(sIntroShowed, true);
    }
    public boolean wasIntroShowed(){
        return getOptionBoolean(sIntroShowed);
    }

    /**
     * Returns true and records v only when v exceeds the stored version. With nothing stored (read
     * as 0), v = 3 saves 3 and returns true, and a second call with 3 returns false. A lower v
     * never overwrites a higher stored version.
     */
    public boolean checkNewVersionOfDB(int v){
        if(getVersionDB() < v) {
            saveVersionDB(v);
            return true;
        }
        return false;
    }

    private void saveVersionDB(int v){
        saveData(sDBVersion, v);
    }

    private int getVersionDB(){
        return getOptionInt(sDBVersion);
    }

    public void saveAppIsLaunched(boolean l){
        saveData(sAppIsLaunched, l);
    }

    public boolean isAppIsLaunched(){
        return getOptionBoolean(sAppIsLaunched);
    }

    public  void saveNameOwner(String owner){
        saveStrData(sUsername, owner);
    }
    public  String getNameOwner(){
        return getOptionString(sUsername);
    }

    public  void saveCreatedAt(int created_at){
        saveData(sCreated_at, created_at);
    }
    public  int getCreatedAt(){
        return getOptionInt(sCreated_at);
    }

    private static final String GRP_CUR_ID   = "group_cur_id";
    private static final String GRP_CUR_NAME = "group_cur_name";

    public int getCurGroupId(){
        return getOptionInt(GRP_CUR_ID);
    }
    public void saveCurGroupId(int id){
        saveData(GRP_CUR_ID, id);
    }

    public String getCurGroupName(){
        return getOptionString(GRP_CUR_NAME);
    }
    public void saveCurGroupName(String gn){
        saveData(GRP_CUR_NAME, gn);
    }

    public void saveEmail(String email){
        saveStrData(sEmail, email);
    }
    public String getsEmail(){
        return getOptionString(sEmail);
    }

    public boolean isScenesFilesReady(){
        return getOptionBoolean(sScenesFilesReady);
    }
    public void setScenesFilesReady(){
        saveData(sScenesFilesReady, true);
    }
    public void setScenesFilesNotReady(){
        saveData(sScenesFilesReady, false);
    }
    public void setActiveGroup(int activemode){
        saveData(sActiveGroup, activemode);
    }

    private static final String sClosedByUser  = "closed_by_user";
    public  void saveClosedByUser(boolean c_status){
        saveData(sClosedByUser, c_status);
    }
    public  boolean getClosedByUser(){
        return getOptionBoolean(sClosedByUser);
    }

    /**
     * Stores the activity's short class name, or null when no activity is given.
     */
    void setCurrentActivity(Activity activity){
        saveStrData(sCurrentActivity, activity == null ? null : activity.getComponentName().getShortClassName());
    }

    public String getCurrentActivity(){
        return getOptionString(sCurrentActivity);
    }

    private static final String versionName = "versionName";

    String getVersionName(){
        return getOptionString(versionName);
    }

    void saveVersionName(String version){
        saveStrData(versionName, version);
    }


    public void setShowActive(){
       isShowActive = true;
    }

    public void setShowInactive(){
        isShowActive = false;
    }

    public boolean getShowIsActive(){
        return isShowActive;
    }

    public void unlockPlayer(){
        isPlayerLocked = false;
    }

    public void lockPlayer(){
        isPlayerLocked = true;
    }

    public boolean getPlayerBlocked(){
        return isPlayerLocked;
    }

    public void saveFixingRebootIsMade(boolean made){
        saveData(sFixingReboot, made);
    }
    public boolean getIsFixingRebootMade(){
        return getOptionBoolean(sFixingReboot);
    }
    public boolean getIsFixingRelaunchMade(){ return getOptionBoolean(sFixingRelaunch);}
    public void saveFixingRelaunchIsMade(boolean made){
        saveData(sFixingRelaunch, made);
    }

    /**
     * Unlike the other boolean options, these two default to true when unset and read the store
     * directly instead of through the synchronized getOptionBoolean.
     */
    public boolean getSendAllLogs(){
        return app_options.getBoolean(sSendAllLogs, true);
    }

    public boolean getSendAppLogs(){
        return app_options.getBoolean(sSendAppLogs, true);
    }

    public void setSendAllLogs(boolean value){
        saveData(sSendAllLogs, value);
    }

    public void setSendAppLogs(boolean value){
        saveData(sSendAppLogs, value);
    }

    public void saveAuthCode(String code){
        authCodeFastLink = code;
        saveStrData(sAuthCode, code);
    }

    /**
     * Reads the store on every call; getAuthCodeFastLink is the cached variant.
     */
    public String getAuthCode(){
        return getOptionString(sAuthCode);
    }

    /**
     * Loads from the store on first call or after resetProperties; unlike getPlayerCode, an empty
     * code is returned as is.
     */
    public String getAuthCodeFastLink(){
        if(null == authCodeFastLink){
            authCodeFastLink = getAuthCode();
        }
        return authCodeFastLink;
    }
}
