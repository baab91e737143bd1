/*
 * Helpers for activities: deciding whether the screen is portrait, restarting the initialization
 * flow for an app reset, and setting up fullscreen and rotation animation.
 * isPortraitOrientationRequested trusts the requested orientation first. Otherwise it falls back
 * to getIsPortraitOrientation, which maps getScreenOrientation's result to a Boolean that is null
 * when the orientation cannot be told.
 */
package com.pririvex.anysign.anysignjs.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.pririvex.anysign.anysignjs.view.HandDevicesInitializationActivity;
import com.pririvex.anysign.anysignjs.view.InitializationActivity;
import com.pririvex.anysign.anysignjs.view.TVInitializationActivity;

public class MiscActivity {
    /**
     * Combines the configured orientation with the display rotation. Portrait at rotation 0 or 270
     * gives PORTRAIT, and at 90 or 180 gives REVERSE_PORTRAIT. Landscape at 0 or 90 gives
     * LANDSCAPE, and at 180 or 270 gives REVERSE_LANDSCAPE. Any other configuration gives
     * UNSPECIFIED.
     */
    public static int getScreenOrientation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int result;
        int orientation = activity.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_270)) {
                result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else
                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90)) {
                result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else
                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        else
            result = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        return result;
    }
    /**
     * Only the eight fixed portrait or landscape requests are answered directly. Values such as
     * unspecified, sensor or locked fall back to the measured orientation, so the result can be
     * null.
     */
    public static Boolean isPortraitOrientationRequested(Activity activity){
        int requestedOrientation = activity.getRequestedOrientation();
        switch (requestedOrientation){
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                return false;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                return true;
            default:
                Log.e("ANYSIGN", "unexpected RequestedOrientation: " + requestedOrientation);
                return getIsPortraitOrientation(activity);
        }
    }
    public static Boolean getIsPortraitOrientation(Activity activity){
        int screenOrientation = MiscActivity.getScreenOrientation(activity);
        switch (screenOrientation){
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                return false;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                return true;
            // Both labels share one body, so any value other than the four known constants yields
            // null, and callers that unbox the Boolean must handle it.
            default:
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                Log.e("ANYSIGN", "SCREEN_ORIENTATION_UNSPECIFIED");
                return null;
        }
    }
    /**
     * The TV or hand-device screen is chosen from InitializationActivity.initActivityTV.
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it, and the extras request the
     * reset and say whether to store the code again.
     */
    public static void startInitActivityForAppReset(Context context, boolean save_code_again){
        Intent newIntent;
        if(InitializationActivity.initActivityTV)
            newIntent = new Intent(context, TVInitializationActivity.class);
        else
            newIntent = new Intent(context, HandDevicesInitializationActivity.class);

        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        newIntent.putExtra("RESET_APP", true);
        newIntent.putExtra("RESET_APP_SAVE_CODE", save_code_again);
        context.startActivity(newIntent);
    }
    /**
     * Hides the action bar, makes the window fullscreen and full-size, and hides the status and
     * navigation bars while laying content out beneath them.
     */
    public static void setupSystemUIforFullscreen(final Activity activity){
        if(activity.getActionBar() != null)
            activity.getActionBar().hide();

        Window window = activity.getWindow();

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        window.getDecorView().setSystemUiVisibility(uiFlags);
        window.getDecorView().setFitsSystemWindows(true);
    }
    /**
     * Crossfade replaces the default rotation animation, and an extra flag is ORed into the window
     * flags. Neither takes effect until setAttributes hands the edited attributes back.
     */
    public static void disableRotationAnimation(Activity activity){
        Window window = activity.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
        int ROTATION_ANIMATION_JUDDER_WORKAROUND_FLAG = 0x00000100;
        attrs.flags |= ROTATION_ANIMATION_JUDDER_WORKAROUND_FLAG;
        window.setAttributes(attrs);
    }
    /**
     * The listener is enabled only when the device can sense orientation; otherwise null is
     * returned. The callback only logs.
     */
    private static OrientationEventListener setupOrientationEventListener(final Activity activity){
        OrientationEventListener orientationEventListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int angle) {
                Log.d("ANYSIGN", "onOrientationChanged()");
            }
        };
        if (orientationEventListener.canDetectOrientation()){
            Log.v("ANYSIGN", "OrientationEventListener Can detect orientation");
            orientationEventListener.enable();
            return orientationEventListener;
        }
        else{
            Log.v("ANYSIGN", "OrientationEventListener Cannot detect orientation");
            orientationEventListener.disable();
            return null;
        }
    }
}
