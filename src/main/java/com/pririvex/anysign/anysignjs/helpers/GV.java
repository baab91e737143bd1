/*
 * Holds app-wide constants shared across components: intent action strings with the extra keys
 * that travel with them, numeric command codes, HTTP settings, the default page loaded from
 * bundled assets, log tags and a config key. Every member is static, and only LOG_OKHTTP can
 * change at runtime.
 */
package com.pririvex.anysign.anysignjs.helpers;

public class GV {
    //Intents
    public static final String ACTION_SHOW_RESTART = "com.pririvex.anysign.anysignjs.SHOW_RESTART";
    public static final String ACTION_RESET_APP    = "com.pririvex.anysign.anysignjs.RESET_APP";
    
    public static final String INTENT_ACTIVITY_SHOW = "com.pririvex.anysign.anysignjs.activity_show";
    /**
     * Extra keys such as this one are short bundle keys, while actions carry the full package
     * prefix; sender and receiver must use the same literal.
     */
    public static final String INTENT_ACTIVITY_SHOW_CLASS  = "activity_class";
    public static final String INTENT_REBOOT           = "com.pririvex.anysign.anysignjs.reboot";
    public static final String INTENT_EXECUTE_COMMAND  = "com.pririvex.anysign.anysignjs.service_command";
    public static final String INTENT_SEND_LOGS        = "com.pririvex.anysign.anysignjs.send_logs";
    public static final String INTENT_SHOW_STARTED     = "com.pririvex.anysign.anysignjs.show_started";
    public static final String INTENT_SCENE_SHOW       = "com.pririvex.anysign.anysignjs.scene_show";
    public static final String INTENT_SET_CONFIG       = "com.pririvex.anysign.anysignjs.set_config";
    public static final String INTENT_SET_AUTH_CODE    = "com.pririvex.anysign.anysignjs.set_auth_code";
    public static final String INTENT_ERROR            = "com.pririvex.anysign.anysignjs.error_status";
    /**
     * Extra key, not an action, unlike the string just above it.
     */
    public static final String INTENT_ERROR_SHOW_EXTRA = "error_status";
    public static final String INTENT_SCENE_WAIT       = "com.pririvex.anysign.anysignjs.scene_wait";
    public static final String INTENT_DOWNLOAD_STATUS  = "com.pririvex.anysign.anysignjs.download_status";
    public static final String INTENT_DOWNLOAD_STATUS_EXTRA = "download_status";
    public static final String INTENT_DOWNLOAD_STATUS_CANCELED = "download_canceled";
    public static final String INTENT_SCENE_ID         = "scene_id";
    public static final String INTENT_SCENE_NAME       = "scene_name";
    public static final String INTENT_SCENE_INDEX      = "scene_index";
    public static final String INTENT_SCENE_DURATION   = "scene_duration";
    public static final String INTENT_TIMESTAMP_EXTRA  = "timestamp";
    public static final String INTENT_GROUP_NAME       = "group_name";
    public static final String INTENT_GROUP_ID         = "group_id";
    
    
    /**
     * Command codes kept as bytes, so each must fit in -128..127 and stay distinct so a receiver
     * can tell the commands apart.
     */
    public static final byte CMD_REBOOT    = 1;
    public static final byte CMD_SCREENSHOT= 2;
    public static final byte CMD_LAUNCH_ANYSIGN = 3;
    public static final byte CMD_SEND_LOGS = 4;
    public static final byte CMD_APPLY_CONFIG = 5;
    
    //HTTP
    public static final boolean DEBUG_HTTP_PROXY = false;
    /**
     * Not final, so it can be switched at runtime, unlike DEBUG_HTTP_PROXY.
     */
    public static boolean LOG_OKHTTP = false;
    public static final String API_BASE_URL = "https://signage.example/";
    

    public static final String DEFAULT_PAGE_URL      = "file:///android_asset/index.html";
    
    /**
     * initLogger in Log uses LOG_TITLE as the tag for both its disk and logcat adapters.
     */
    public static final String LOG_TITLE             = "ANYSIGN";
    public static final String LOG_TITLE_EXTRA_DEBUG = "ANYSIGN_EXTRA_DBG";
    public static final String LOG_TITLE_DL_DEBUG    = "ANYSIGN_DLR_EX";

    public static final String KEY_SET_CONFIG        = "KEY_SET_CONFIG";

}
