package com.pririvex.anysign.anysignjs.fragments;

import android.app.Activity;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.Ui;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.view.InitializationActivity;
import com.pririvex.anysign.anysignjs.view.IntroActivity;

import host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChangeCodeFragmentTest {
    private final AndroidHost host = new AndroidHost(true);

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void refreshResetsTheAppAndTheReopenedSetupScreenGetsANewCodeAfterTheIntro() {
        Activity first = Ui.launchPastIntro(host);
        Ui.untilPollAnswered(host);
        String oldCode = AnySignPreferences.getInstance().getPlayerCode();
        AnySignPreferences.getInstance().saveAuthCode("old-auth");
        Ui.menu(host, 2);
        assertTrue(Ui.content(host, R.id.content_layout) instanceof ChangeCodeFragment);

        host.activity().findViewById(R.id.btnRefresh).performClick();
        host.runUntil("the intro of the reopened setup screen", 5000, () -> host.activity() instanceof IntroActivity);
        assertTrue(first.isDestroyed());
        assertEquals(1, Ui.toasts(host, R.string.btn_refresh_text));
        assertFalse(AnySignPreferences.getInstance().wasIntroShowed());
        assertEquals("", AnySignPreferences.getInstance().getAuthCodeFastLink());

        long answers = Ui.toasts(host, R.string.initialization_error_player_not_found);
        host.run(1500);
        assertEquals("no poll before the intro ends", answers, Ui.toasts(host, R.string.initialization_error_player_not_found));
        host.activity().setResult(Activity.RESULT_OK);
        host.activity().finish();
        host.runUntil("the reopened setup screen", 3000, () -> host.activity() instanceof InitializationActivity);
        Ui.untilPollAnswered(host);
        String newCode = AnySignPreferences.getInstance().getPlayerCode();
        assertNotEquals(oldCode, newCode);
        assertEquals(newCode, Ui.text(host.activity(), R.id.lb_code_alert).replace(" ", ""));
    }
}
