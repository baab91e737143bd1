package com.pririvex.anysign.anysignjs.view;

import android.app.Activity;
import android.content.Intent;

import com.pririvex.anysign.anysignjs.Ui;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;

import host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnySignActivityTest {
    private final AndroidHost host = new AndroidHost(true);

    @After
    public void tearDown() {
        host.stop();
    }

    private Activity reset(Activity open, String saveCode) {
        AnySignPreferences.getInstance().saveAuthCode("auth-1");
        Intent reset = new Intent("com.pririvex.anysign.anysignjs.RESET_APP");
        host.app.sendBroadcast(saveCode == null ? reset : reset.putExtra("save_code", saveCode));
        host.runUntil("the restarted setup screen", 3000, () -> host.activity() != open && host.activity() instanceof InitializationActivity);
        assertTrue(open.isDestroyed());
        assertTrue(host.activity().getIntent().getBooleanExtra("RESET_APP", false));
        assertEquals("", AnySignPreferences.getInstance().getAuthCode());
        return host.activity();
    }

    @Test
    public void resetBroadcastRestartsTheSetupScreenWhichResetsKeepingTheCodeUnlessSaveCodeIsFalse() {
        Activity setup = Ui.launchPastIntro(host);
        Ui.untilPollAnswered(host);
        String code = AnySignPreferences.getInstance().getPlayerCode();
        Activity restarted = reset(setup, null);
        assertEquals(code, AnySignPreferences.getInstance().getPlayerCode());
        reset(restarted, "false");
        assertEquals("0", AnySignPreferences.getInstance().getPlayerCode());
    }
}
