/*
 * Base activity for screens that show content in a Crosswalk XWalkView. It has the same
 * fullscreen, current-activity, user-leave and reset-broadcast handling as the other base
 * activities. A URL request from any thread is stored in pendingUrl and then handled on the UI
 * thread. A request for the bundled index page while that page is already shown is dropped;
 * otherwise timers are paused and the page loads either at once or after an orientation change,
 * with onConfigurationChanged finishing the load. Subclasses own mXWalkView and the layout holding
 * xWalkViewWrapper, and activity results and new intents are passed on to the view.
 */
package com.pririvex.anysign.anysignjs.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.helpers.AnySignApplication;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.helpers.Misc;
import com.pririvex.anysign.anysignjs.helpers.MiscActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.xwalk.core.XWalkActivity;
import org.xwalk.core.XWalkView;

public abstract class AnySignXWalkActivity extends XWalkActivity {
    /**
     * Orientation last set by changeOrientation; it is used when the helper reports no requested
     * orientation.
     */
    private final AtomicBoolean isPortraitOrientation = new AtomicBoolean(false);
    private ResetAppReceiver resetAppReceiver = null;
    /**
     * Volatile because setXWalkUrl writes it from any thread and the UI thread reads it; null
     * means there is nothing to load.
     */
    private volatile String pendingUrl = null;
    protected XWalkView mXWalkView = null;

    protected void setXWalkUrlOnMainThread(boolean isVertical) {
        Log.d("ANYSIGN_SPL", "setXWalkUrlOnMainThread");
        // Because && binds tighter than ||, this returns when nothing is pending, or when both the
        // pending URL and the shown URL are the asset index page. Example: a pending index page
        // while another page is shown does not return and goes on to load.
        if (pendingUrl == null || pendingUrl.equals("file:///android_asset/index.html") && "file:///android_asset/index.html".equals(mXWalkView.getUrl())) {
            return;
        } else {
            // Timers stay paused through an orientation change until setXWalkUrlReal resumes them.
            pauseXWalk();
            setXWalkUrlCheckOrientation(isVertical);
        }
    }

    private void setXWalkUrlCheckOrientation(boolean isVertical) {
        // Example: the screen is currently portrait (true) and isVertical is false, so
        // changeOrientation(false) requests landscape and the load is left to
        // onConfigurationChanged.
        if (isPortraitOrientation() == isVertical) {
            setXWalkUrlReal();
        } else {
            changeOrientation(isVertical);
        }
    }

    private void pauseXWalk() {
        mXWalkView.pauseTimers();
    }

    public void setXWalkUrl(String url, boolean isVertical) {
        Log.d("ANYSIGN", new StringBuilder()
                .append("setXWalkUrl")
                .append(" url: ").append(url)
                .append(", isVertical: ").append(isVertical)
                .append(", currentVertical: ").append(isPortraitOrientation())
                .append(", needChange:").append(isPortraitOrientation() != isVertical)
                .toString());
        pendingUrl = url;
        // The decision runs on the UI thread because it touches the view and may request a new
        // orientation.
        runOnUiThread(() -> setXWalkUrlOnMainThread(isVertical));
    }

    /**
     * Loads pendingUrl while the view is hidden and its timers are paused, then clears the pending
     * URL and shows the view again. With no view or no pending URL, it only logs.
     */
    private void setXWalkUrlReal() {
        Log.d("ANYSIGN", "setXWalkUrlReal: " + pendingUrl);
        if (mXWalkView == null) {
            Log.w("ANYSIGN", "mXWalkView IS NULL!");
        } else if(pendingUrl == null){
            Log.w("ANYSIGN", "pendingUrl IS NULL!");
        } else {
            Misc.keyEventWakeup();

            mXWalkView.pauseTimers();
            mXWalkView.onHide();
            if(!pendingUrl.contains("android_asset/index")) {
                mXWalkView.loadUrl(pendingUrl);
            } else {
                mXWalkView.loadUrl(pendingUrl);
            }

            // Cleared before the view is shown again, so a later configuration change does not
            // load the same URL a second time.
            pendingUrl = null;
            mXWalkView.resumeTimers();
            mXWalkView.onShow();
        }
    }

    // useful to override
    protected void setupSystemUI() {
        Log.d("ANYSIGN", "AnySignXWalkActivity.setupSystemUI()");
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

        Misc.checkSuInThread();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ((AnySignApplication) getApplication()).setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Timers paused here are resumed only by the next setXWalkUrlReal, because onResume does
        // not call resumeTimers.
        if (mXWalkView != null) {
            mXWalkView.pauseTimers();
            mXWalkView.onHide();
            mXWalkView.loadUrl(null);
        }

        if(resetAppReceiver != null) {
            unregisterReceiver(resetAppReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnySignPreferences.getInstance().saveClosedByUser(false);
        Misc.prepareOrientationSU();

        setupSystemUI();

        ((AnySignApplication) getApplication()).setCurrentActivity(this);

        resetAppReceiver = new ResetAppReceiver();
        registerReceiver(resetAppReceiver, new IntentFilter("com.pririvex.anysign.anysignjs.RESET_APP"));

        // Reapplied on each resume so the view fills its wrapper without padding or margins.
        fixXWalkViewPadding();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mXWalkView != null) {
            // onDestroy releases the XWalkView, and nulling the field makes later null checks skip
            // it.
            mXWalkView.onDestroy();
            mXWalkView = null;
        }

        if(resetAppReceiver != null) {
            unregisterReceiver(resetAppReceiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Forwarded to the XWalkView so that it receives results for the content it shows; the
        // same is done for new intents below.
        if (mXWalkView != null) {
            mXWalkView.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (mXWalkView != null) {
            mXWalkView.onNewIntent(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.w("ANYSIGN", "AnySignXWalkActivity.onWindowFocusChanged()");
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

        // Non-null means an orientation change was requested before loading, so the URL is loaded
        // now in the new orientation.
        if (pendingUrl != null) {
            Log.d("ANYSIGN", "Changing XWalkView url with pendingUrl");
            setXWalkUrlReal();
        }
    }

    protected boolean isPortraitOrientation() {
        // A null from the helper falls back to the stored flag.
        Boolean isPortraitOrientationRequested = MiscActivity.isPortraitOrientationRequested(this);
        return isPortraitOrientationRequested == null ? isPortraitOrientation.get() : isPortraitOrientationRequested;
    }

    public void changeOrientation(boolean isVertical) {
        Log.d("ANYSIGN", "changeOrientation isPortrait:" + isVertical);
        // The flag is set first so that isPortraitOrientation sees the new value while the helper
        // reports null.
        isPortraitOrientation.set(isVertical);
        if (isVertical) {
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

    protected void fixXWalkViewPadding() {
        // The subclass layout must contain xWalkViewWrapper; otherwise relativeLayout is null
        // here.
        RelativeLayout relativeLayout = findViewById(R.id.xWalkViewWrapper);
        relativeLayout.setPadding(0, 0, 0, 0);

        // Margins are changed only once Crosswalk is ready and the view exists. The cast requires
        // the view's parent to be a RelativeLayout, so that its layout params are
        // RelativeLayout.LayoutParams.
        if(isXWalkReady() && mXWalkView != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mXWalkView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0); // left, top, right, bottom
            mXWalkView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Inner class, so finish() ends this activity after the init activity has been started for a
     * reset.
     */
    public final class ResetAppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ANYSIGN", "AnySignXWalkActivity.ResetAppReceiver.onReceive action: " + intent.getAction());
            if (intent.getAction() != null && intent.getAction().equals("com.pririvex.anysign.anysignjs.RESET_APP")) {
                MiscActivity.startInitActivityForAppReset(context.getApplicationContext(), Misc.getIsNeedSaveCodeFromIntent(intent));
                finish();
            }
        }
    }
}
