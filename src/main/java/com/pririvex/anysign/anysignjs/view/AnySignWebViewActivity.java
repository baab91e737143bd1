/*
 * Base activity for screens that show content in an Android WebView and switch between portrait
 * and landscape to suit each requested page. A URL request is stored in pendingUrl. If the screen
 * already has the wanted orientation, the URL is loaded on the UI thread at once; otherwise the
 * orientation is changed first, and onConfigurationChanged loads the pending URL when the new
 * configuration arrives. Subclasses own the webView field and must set it before a URL is
 * requested. Like the plain base activity, it keeps the window fullscreen, registers itself as the
 * current activity, tracks user leave and listens for the reset broadcast while resumed.
 */
package com.pririvex.anysign.anysignjs.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.pririvex.anysign.anysignjs.helpers.AnySignApplication;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.helpers.Misc;
import com.pririvex.anysign.anysignjs.helpers.MiscActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AnySignWebViewActivity extends Activity {
    /**
     * Orientation last requested through changeOrientation; it is used only when the helper cannot
     * report a requested orientation.
     */
    private final AtomicBoolean isPortraitOrientation = new AtomicBoolean(false);
    private ResetAppReceiver resetAppReceiver = null;
    /**
     * Written by setWebViewUrl from any thread and read on the UI thread, hence volatile; null
     * means nothing is waiting to be loaded.
     */
    private volatile String pendingUrl = null;
    protected WebView webView = null;

    public void setWebViewUrl(String url, boolean isVertical) {
        Log.d("ANYSIGN", new StringBuilder()
                .append("setWebViewUrl")
                .append(" isVertical: ").append(isVertical)
                .append(", currentVertical: ").append(isPortraitOrientation())
                .append(", needChange:").append(isPortraitOrientation() != isVertical)
                .toString());
        pendingUrl = url;

        // Example: the screen is landscape (false) and the call asks for vertical true. The values
        // differ, so changeOrientation(true) runs and loading waits for onConfigurationChanged.
        if(isPortraitOrientation() == isVertical) {
            runOnUiThread(this::setWebViewUrlReal);
        } else {
            runOnUiThread(() -> changeOrientation(isVertical));
        }
    }

    /**
     * Must run on the UI thread with webView set. It empties the cache and then either reloads the
     * current page or loads pendingUrl.
     */
    private void setWebViewUrlReal() {
        Log.d("ANYSIGN", "setWebViewUrlReal");
        Misc.checkSuInThread();
        Misc.keyEventWakeup();

        webView.clearCache(true);
        // same url is reloaded instead of loaded again
        if(webView.getUrl() != null && webView.getUrl().equals(pendingUrl)) {
            webView.reload();
        } else {
            webView.loadUrl(pendingUrl);
        }

        // Clearing the pending URL keeps a later configuration change from loading the same page
        // again.
        pendingUrl = null;
    }

    // useful to override
    protected void setupSystemUI() {
        Log.d("ANYSIGN", "AnySignWebViewActivity.setupSystemUI()");
        MiscActivity.setupSystemUIforFullscreen(this);
        MiscActivity.disableRotationAnimation(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPortraitOrientation.set(false);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setupSystemUI();

        AnySignPreferences.getInstance().saveClosedByUser(false);

        ((AnySignApplication) getApplication()).setCurrentActivity(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ((AnySignApplication) getApplication()).setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            // In the platform WebView, pauseTimers and resumeTimers act on every WebView of the
            // process, not only on this one.
            webView.pauseTimers();
        }

        if(resetAppReceiver != null) {
            unregisterReceiver(resetAppReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnySignPreferences.getInstance().saveClosedByUser(false);
        Misc.checkSuInThread();
        Misc.prepareOrientationSU();
        Misc.keyEventWakeup();

        setupSystemUI();

        ((AnySignApplication) getApplication()).setCurrentActivity(this);

        resetAppReceiver = new ResetAppReceiver();
        registerReceiver(resetAppReceiver, new IntentFilter("com.pririvex.anysign.anysignjs.RESET_APP"));

        if (webView != null) {
            webView.resumeTimers();
        } else {
            Log.e("ANYSIGN", "webView IS NULL!!!");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // destroy releases the WebView's resources, and nulling the field makes the null
            // checks in the other callbacks skip it afterwards.
            webView.destroy();
            webView = null;
        }

        // The receiver was normally already removed in onPause; the overridden unregisterReceiver
        // absorbs the exception from this second call.
        if(resetAppReceiver != null) {
            unregisterReceiver(resetAppReceiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // results are not handled
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // new intents are not handled
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.w("ANYSIGN", "AnySignWebViewActivity.onWindowFocusChanged()");
        setupSystemUI();
    }

    @Override
    protected void onUserLeaveHint() {
        Log.d("ANYSIGN", "onUserLeaveHint");
        AnySignPreferences.getInstance().saveClosedByUser(true);

        super.onUserLeaveHint();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("ANYSIGN", "onConfigurationChanged()");
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("ANYSIGN", "ORIENTATION_LANDSCAPE");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("ANYSIGN", "ORIENTATION_PORTRAIT");
        } else {
            Log.d("ANYSIGN", "ORIENTATION_UNDEFINED");
        }

        // A non-null pendingUrl here means setWebViewUrl asked for an orientation change first, so
        // the URL is loaded now that the new configuration is in place.
        if (pendingUrl != null) {
            Log.d("ANYSIGN", "Changing WebView url with pendingUrl");
            setWebViewUrlReal();
        }
    }

    protected boolean isPortraitOrientation() {
        // The helper returns null when it cannot tell. The stored flag is used in that case;
        // otherwise the requested orientation wins.
        Boolean isPortraitOrientationRequested = MiscActivity.isPortraitOrientationRequested(this);
        return isPortraitOrientationRequested == null ? isPortraitOrientation.get() : isPortraitOrientationRequested;
    }

    public void changeOrientation(boolean isVertical) {
        Log.d("ANYSIGN", "changeOrientation isPortrait:" + isVertical);
        // The flag is set before the request so that isPortraitOrientation reports the new value
        // even when the helper returns null.
        isPortraitOrientation.set(isVertical);
        if (isVertical) {
            // The sensor variants follow the device sensor within the chosen orientation, allowing
            // either portrait direction here or either landscape direction below.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            super.unregisterReceiver(receiver);
        } catch (Exception e) {
            // skip
        }
    }

    /**
     * Same reset handling as in AnySignActivity: it starts the init activity for a reset and
     * finishes this activity.
     */
    public final class ResetAppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ANYSIGN", "AnySignWebViewActivity.ResetAppReceiver.onReceive action: " + intent.getAction());
            if (intent.getAction() != null && intent.getAction().equals("com.pririvex.anysign.anysignjs.RESET_APP")) {
                MiscActivity.startInitActivityForAppReset(context.getApplicationContext(), Misc.getIsNeedSaveCodeFromIntent(intent));
                finish();
            }
        }
    }
}
