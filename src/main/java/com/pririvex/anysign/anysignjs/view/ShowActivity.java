/*
 * Full-screen player that loads a bundled HTML page in an XWalk view and relays scene events
 * between that page and a ShowPresenter. Once XWalk is ready, setupShow configures the view and
 * builds the presenter. Page callbacks on JavascriptInterface store scene data in volatile fields
 * and move to the UI thread to notify the presenter. Touches and keys are intercepted: touches
 * feed an OnTouchClickListener whose callback offers to open a setup screen, and Back asks whether
 * to close. Every pause finishes the activity, and the constructor installs a process-wide crash
 * handler.
 */
package com.pririvex.anysign.anysignjs.view;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.dialogs.DialogChoice;
import com.pririvex.anysign.anysignjs.dialogs.IChoiceDialogYesNo;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.helpers.Misc;
import com.pririvex.anysign.anysignjs.helpers.OnTouchClickListener;
import com.pririvex.anysign.anysignjs.network.xwalk.AnysignResourceClient;
import com.pririvex.anysign.anysignjs.presenter.ShowPresenter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkSettings;

public class ShowActivity extends AnySignXWalkActivity {

    private static final String XWALK_TAG = "ANYSIGN-XWALK";

    private final OnTouchClickListener onTouchClickListener;

    private ShowPresenter mPresenter = null;
    /**
     * Volatile because the page's bridge thread writes the scene fields in sceneReady, and
     * onSceneReady reads them on the UI thread.
     */
    private volatile int currentSceneId = 0;
    private volatile String currentSceneName = "";

    /**
     * Function that is called in case of XWalk load complete.
     */
    @Override
    protected void onXWalkReady() {
        Log.d("ANYSIGN", "ShowActivity.onXWalkReady");
        // XWalk readiness may be reported off the UI thread, so view setup is posted to it.
        runOnUiThread(this::setupShow);
    }

    private void setupShow() {
        // XWalk may finish loading after the activity has begun closing; building the view and
        // presenter then is skipped.
        if (isFinishing() || isDestroyed()) {
            Log.d("ANYSIGN", "ShowActivity.setupShow activity isFinishing() or isDestroyed(), exiting...");
            return;
        }
        mXWalkView = findViewById(R.id.xWalkView);
        setupXWalkView();
        setupPresenter();

    }

    public ShowActivity() {
        // The instanceof check installs the handler only once per process, so recreating this
        // activity does not stack handlers.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
        {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }

        onTouchClickListener = new OnTouchClickListener(v -> {
            new DialogChoice(ShowActivity.this, R.style.AppThemeDialogFullscreen, new IChoiceDialogYesNo() {
                @Override
                public void yesAction() {
                    Intent intent;
                    // Chooses the TV setup screen when a TVInitializationActivity has set the
                    // static flag; otherwise the hand-device one opens. The "main" extra false
                    // marks the launch as coming from the show.
                    if (InitializationActivity.initActivityTV) {
                        intent = new Intent(ShowActivity.this, TVInitializationActivity.class);
                    } else {
                        intent = new Intent(ShowActivity.this, HandDevicesInitializationActivity.class);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("main", false);
                    ShowActivity.this.startActivity(intent);
                }

                @Override
                public void noAction() {

                }
            }).show();
        }, 5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AnySignPreferences prefs = AnySignPreferences.getInstance();
        // Marked inactive at creation; the presenter is expected to manage the state after that.
        prefs.setShowInactive();

        setContentView(R.layout.activity_show);
        findViewById(R.id.xWalkViewWrapper).setPadding(0, 0, 0, 0);
        sendLogs(prefs);

        // The shell string injects a Tab key event and then an Enter key event, passed to
        // Misc.execSuInThread.
        Misc.execSuInThread("input keyevent KEYCODE_TAB;input keyevent KEYCODE_ENTER");
    }

    /**
     * The prefs argument is unused; this only broadcasts the send_logs action, which the crash
     * handler also sends.
     */
    private void sendLogs(AnySignPreferences prefs) {
        Intent intent = new Intent();
        intent.setAction("com.pririvex.anysign.anysignjs.send_logs");
        sendBroadcast(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("ANYSIGN", "ShowActivity.onResume");
        // On the first resume XWalk is usually not ready, and onXWalkReady builds the presenter
        // later; later resumes rebuild it here.
        if (isXWalkReady()) {
            setupPresenter();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("ANYSIGN", "ShowActivity.onPause");
        // The presenter is stopped and dropped, and the activity finishes on any pause, so
        // returning always goes through a fresh instance.
        if (mPresenter != null) {
            mPresenter.stopShow();
            mPresenter = null;
        }
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("ANYSIGN", "ShowActivity.onStop");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("ANYSIGN", "ShowActivity.onStart");
    }

    private void setupXWalkView() {

        // Remote debugging of the page is on only for builds marked debuggable in their
        // application info.
        XWalkPreferences.setValue("remote-debugging",
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        mXWalkView.setResourceClient(new AnysignResourceClient(mXWalkView));

        XWalkSettings webSettings = mXWalkView.getSettings();
        webSettings.setJavaScriptEnabled(true); //turn on Javascript
        webSettings.setDomStorageEnabled(false); // turn off DOM storage
        webSettings.setDatabaseEnabled(false); // turn off DB
        webSettings.setCacheMode(-1);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // remove zoom controls
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);

        webSettings.setMediaPlaybackRequiresUserGesture(false);


        // Exposes the bridge to page scripts as window.AndroidInterface, matching
        // JavascriptInterface.name.
        mXWalkView.addJavascriptInterface(new JavascriptInterface(), JavascriptInterface.name);

        mXWalkView.setBackgroundColor(Color.BLACK);

        // With focus disabled, key events reach the activity instead of the page.
        mXWalkView.setFocusable(false);
        mXWalkView.setFocusableInTouchMode(false);

        mXWalkView.setTouchscreenBlocksFocus(true);
        // Also reapplied whenever the window regains focus.
        fixXWalkViewPadding();
        mXWalkView.loadUrl("file:///android_asset/index.html");
    }

    private void setupPresenter() {
        Log.d("ANYSIGN", "ShowActivity.setupPresenter");
        // A presenter that reports itself out of date is replaced, not reused.
        if (mPresenter == null || !mPresenter.isInstanceActual()) {
            mPresenter = new ShowPresenter(this);
        }

        mPresenter.onRestartSceneOnResume();
    }

    public final class JavascriptInterface {
        public static final String name = "AndroidInterface";

        @org.xwalk.core.JavascriptInterface
        public String getCookieVal() {
            return AnySignPreferences.getInstance().getAuthCodeFastLink();
        }

        /**
         * @param data JSON object in a String with the fields "sceneId" and "sceneName"
         * @return "called"
         */
        @org.xwalk.core.JavascriptInterface
        public String sceneReady(String data) {
            Log.d("ANYSIGN_JS", "JavascriptInterface.sceneReady with data: " + data);
            try {
                // Missing fields fall back to 0 and "": {"sceneId":4} gives id 4 and name "". On a
                // parse error the previous values remain, and onSceneReady still runs below.
                final JSONObject json = new JSONObject(data);
                currentSceneId = json.optInt("sceneId");
                currentSceneName = json.optString("sceneName");
                Log.d("ANYSIGN_JS", "currentSceneId: " + currentSceneId + ", currentSceneName: " + currentSceneName);
            } catch (JSONException e) {
                Log.w("ANYSIGN", "JavascriptInterface data parse error");
                e.printStackTrace();
            }
            runOnUiThread(ShowActivity.this::onSceneReady);
            return "called";
        }

        @org.xwalk.core.JavascriptInterface
        public String sceneReadyError() {
            Log.e("ANYSIGN_JS", "JavascriptInterface.sceneReadyError");
            runOnUiThread(ShowActivity.this::onSceneError);
            return "called";
        }

        @org.xwalk.core.JavascriptInterface
        public String sceneReadyCanCallback() {
            Log.e("ANYSIGN_JS", "JavascriptInterface.sceneReadyCanCallback");
            // Returns "can" instead of "called" and triggers nothing on the Android side.
            return "can";
        }

        @org.xwalk.core.JavascriptInterface
        public String sceneEnded() {
            Log.w("ANYSIGN_JS", "JavascriptInterface.sceneEnded");
            runOnUiThread(ShowActivity.this::onSceneEnded);
            return "called";
        }

        @org.xwalk.core.JavascriptInterface
        public String noClientAudio() {
            Log.w("ANYSIGN_JS", "JavascriptInterface.noClientAudio");
            return "called";
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only ACTION_DOWN opens the dialog, so the down and up events of one Back press produce a
        // single dialog. Every key returns true and is consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    new DialogChoice(ShowActivity.this, R.style.AppThemeDialogFullscreen, new IChoiceDialogYesNo() {
                        @Override
                        public void yesAction() {
                            Log.e("ANYSIGN", "APPLICATION CLOSED BY USER!");
                            // Saved before finishing so the close is recorded as the user's
                            // choice.
                            AnySignPreferences.getInstance().saveClosedByUser(true);
                            finish();
                        }

                        @Override
                        public void noAction() {
                        }
                    }).show();
                    break;

            }
            return true;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Left empty without calling super, so the default Back handling never finishes the
        // activity; Back is handled through dispatchKeyEvent.
        Log.w("ANYSIGN", "ShowActivity.onBackPressed");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Log.w("ANYSIGN", "ShowActivity.dispatchTouchEvent");
        // The listener receives every touch with a null view, and because true is returned the
        // XWalk page never receives touches.
        onTouchClickListener.onTouch(null, event);
        return true; // consume all touch events here
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Forwards both down and up events of Back; onKeyDown reacts only to the down event.
            onKeyDown(KeyEvent.KEYCODE_BACK, event);
        }
        return true; // consume all key events to avoid a double reaction
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.w("ANYSIGN", "ShowActivity.onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            fixXWalkViewPadding();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true; // stopped by dispatchTouchEvent
    }


    public void onSceneError() {
        Log.d("ANYSIGN_SPL", "ShowActivity.onSceneError");
        // The presenter is null between a pause and the next setup; callbacks arriving then are
        // ignored.
        if (mPresenter != null)
            mPresenter.onSceneError();
    }

    public void onSceneReady()
    {
        Log.d("ANYSIGN_SPL", "ShowActivity.onSceneReady" + ", process: " + Misc.getCurrentProcessName(this));
        if (mPresenter != null)
            mPresenter.onSceneReady(currentSceneId, currentSceneName);
    }

    public void onSceneEnded()
    {
        Log.d("ANYSIGN_SPL", "ShowActivity.onSceneEnded");
        if (mPresenter != null)
            mPresenter.onSceneEnded();
    }


    public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {


        private Thread.UncaughtExceptionHandler defaultHandler;

        public CustomExceptionHandler() {
            // Captures whatever handler was the default before the ShowActivity constructor
            // installs this one, so the previous handler still runs.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String stacktrace = result.toString();
            printWriter.close();

            Log.e("ANYSIGN_CRASH", stacktrace);
            Log.e("ANYSIGN_CRASH", e.toString());

            // Clears the stored show start time so it does not survive the crash.
            AnySignPreferences.getInstance().saveStrData("timeShowStarted", null);

            // Requests log sending before the previous handler runs.
            sendBroadcast(new Intent("com.pririvex.anysign.anysignjs.send_logs"));

            // the default handler usually terminates the process, so it runs last
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
        }
    }
}
