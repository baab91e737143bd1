/*
 * Base activity for the app's non-web screens. It keeps the window fullscreen and untitled,
 * records itself as the application's current activity, and tracks whether the user left the app.
 * The shared closed-by-user preference is set true in onUserLeaveHint and reset to false in
 * onCreate and onResume. While the screen is resumed, a ResetAppReceiver listens for the reset
 * broadcast, which relaunches the init screen and finishes this activity.
 */
package com.pririvex.anysign.anysignjs.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.pririvex.anysign.anysignjs.helpers.AnySignApplication;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.helpers.Misc;
import com.pririvex.anysign.anysignjs.helpers.MiscActivity;

public abstract class AnySignActivity extends AppCompatActivity {
    private ResetAppReceiver resetAppReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before any content view is set, so subclasses
        // call setContentView only after this super.onCreate returns.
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
    public void onResume() {
        super.onResume();
        Misc.keyEventWakeup();
        AnySignPreferences.getInstance().saveClosedByUser(false);

        setupSystemUI();

        ((AnySignApplication) getApplication()).setCurrentActivity(this);

        // A fresh receiver is registered on each resume and unregistered in onPause, so it only
        // reacts while this screen is in the foreground.
        resetAppReceiver = new ResetAppReceiver();
        registerReceiver(resetAppReceiver, new IntentFilter("com.pririvex.anysign.anysignjs.RESET_APP"));
    }

    @Override
    public void onPause() {
        super.onPause();

        if(resetAppReceiver != null) {
            unregisterReceiver(resetAppReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver was usually already removed in onPause; this second unregister relies on
        // the overridden unregisterReceiver swallowing the resulting exception.
        if(resetAppReceiver != null) {
            unregisterReceiver(resetAppReceiver);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setupSystemUI();
    }

    protected void setupSystemUI() {
        MiscActivity.setupSystemUIforFullscreen(this);
    }

    @Override
    protected void onUserLeaveHint() {
        Log.d("ANYSIGN", "onUserLeaveHint");
        AnySignPreferences.getInstance().saveClosedByUser(true);

        super.onUserLeaveHint();
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Any exception from unregistering, for example for a receiver that is no longer
        // registered, is ignored, so lifecycle callbacks can unregister more than once.
        try {
            super.unregisterReceiver(receiver);
        } catch (Exception e) {
            // skip
        }
    }

    /**
     * Inner, non-static class, so finish() closes the enclosing activity after the init activity
     * has been started with the save-code flag taken from the broadcast intent.
     */
    public final class ResetAppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ANYSIGN", "AnySignActivity.ResetAppReceiver.onReceive action: " + intent.getAction());
            if (intent.getAction() != null && intent.getAction().equals("com.pririvex.anysign.anysignjs.RESET_APP")) {
                MiscActivity.startInitActivityForAppReset(context.getApplicationContext(), Misc.getIsNeedSaveCodeFromIntent(intent));
                finish();
            }
        }
    }
}
