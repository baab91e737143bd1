/*
 * Runs the library tutorial slides unchanged, except that leaving the screen by a user action is
 * recorded in preferences.
 */
package com.pririvex.anysign.anysignjs.view;

import android.os.Bundle;

import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Log;

import za.co.riggaroo.materialhelptutorial.tutorial.MaterialTutorialActivity;

public class IntroActivity extends MaterialTutorialActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
        Log.d("ANYSIGN", "onUserLeaveHint");
        // Same flag InitializationActivity sets, so leaving during the intro is also recorded as a
        // close by the user.
        AnySignPreferences.getInstance().saveClosedByUser(true);
        super.onUserLeaveHint();
    }
}
