/*
 * Robolectric tests of the first-run setup screen, driven through an AndroidHost and the
 * AnySignPreferences singleton. A fresh install shows an eight-digit code, which becomes
 * registered once a player record for that code is written into the data folder. A saved code of
 * 55555555 brings the no-auth toast. The demo button stores 00000000 and starts the show. With the
 * no-root marker file present, the storage permission is asked before any code appears. tearDown
 * removes the marker and stops the host after every test.
 */
package com.pririvex.anysign.anysignjs.fragments;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.StandIns;
import com.pririvex.anysign.anysignjs.Ui;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.view.InitializationActivity;

import host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InitializationFragmentTest {
    private final AndroidHost host = new AndroidHost(true);
    /**
     * Marker file that the last test creates before launch. tearDown deletes it after every test;
     * when the file does not exist, delete simply returns false.
     */
    private final File noRoot = new File("target/no-root");

    @After
    public void tearDown() {
        noRoot.delete();
        host.stop();
    }

    /**
     * The alert label's code text, trimmed. It is empty before a code exists and reads as four
     * space-separated digit pairs, such as 12 34 56 78, once one does.
     */
    private String shownCode() {
        return Ui.text(host.activity(), R.id.lb_code_alert).trim();
    }

    @Test
    public void freshInstallShowsItsNewCodeAndRegistersOnceTheCodeIsActivated() throws Exception {
        Ui.launchPastIntro(host);
        host.runUntil("the player code", 5000, () -> shownCode().matches("\\d\\d \\d\\d \\d\\d \\d\\d"));
        String code = AnySignPreferences.getInstance().getPlayerCode();
        // The label groups digits in pairs, so removing the spaces must give back exactly the
        // stored code: 12 34 56 78 becomes 12345678.
        assertEquals(code, shownCode().replace(" ", ""));
        Ui.untilPollAnswered(host);

        // Copies the 00000000 player record under the new code's name, so a later poll finds this
        // code activated. The owner fields asserted next are the ones that record carries.
        StandIns.data("players/" + code + ".json", StandIns.read(new File(StandIns.DATA, "players/00000000.json")), false);
        Ui.untilShowStarted(host, 7000);
        AnySignPreferences prefs = AnySignPreferences.getInstance();
        assertEquals("demo-auth-0000", prefs.getAuthCode());
        assertEquals("Demo Owner", prefs.getNameOwner());
        assertEquals("demo.owner@signage.example", prefs.getsEmail());
        assertTrue(prefs.isInitialized());
    }

    @Test
    public void errorFiveShowsTheShieldToast() {
        AnySignPreferences.getInstance().savePlayerCode("55555555");
        Ui.launchPastIntro(host);
        host.runUntil("the shield toast", 7000, () -> Ui.toasts(host, R.string.initialization_error_player_no_auth) > 0);
        assertTrue(host.activity() instanceof InitializationActivity);
    }

    @Test
    public void leavingWhileAPollAnswerIsOnItsWayToTheScreenDoesNotCrash() throws Exception {
        Ui.launchPastIntro(host);
        // Stops the host while the first poll may still be answering. The test passes as long as
        // nothing throws.
        Thread.sleep(1500);
        host.stop();
    }

    @Test
    public void demoStoresTheDemoCodeAndOpensTheShow() {
        Ui.launchPastIntro(host);
        // A fresh code is not found on the server, so the not-found toast shows that the poll has
        // answered before the demo button is pressed.
        host.runUntil("the poll's answer", 5000, () -> Ui.toasts(host, R.string.initialization_error_player_not_found) > 0);
        host.activity().findViewById(R.id.ibDemo).performClick();
        Ui.untilShowStarted(host, 5000);
        assertEquals("00000000", AnySignPreferences.getInstance().getPlayerCode());
        assertTrue(AnySignPreferences.getInstance().isInitialized());
    }

    @Test
    public void withoutRootItAsksForStorageAndGoesOnAfterTheAnswer() throws Exception {
        assertTrue(noRoot.createNewFile());
        AnySignPreferences.getInstance().setIntroWasShowed();
        host.launch();
        host.runUntil("the storage permission asked", 5000, () -> host.shown()
                .contains("permissions [android.permission.WRITE_EXTERNAL_STORAGE, android.permission.READ_EXTERNAL_STORAGE]"));
        // While the permission request is pending, no code has been shown yet, so the label is
        // empty.
        assertEquals("", shownCode());

        host.answerPermissions(true);
        host.runUntil("the poll's answer", 5000, () -> Ui.toasts(host, R.string.initialization_error_player_not_found) > 0);
        assertTrue(shownCode().matches("\\d\\d \\d\\d \\d\\d \\d\\d"));
        // After the grant, setup goes on: a code in pairs appears and no unknown-init error toast
        // was raised.
        assertEquals(0, Ui.toasts(host, R.string.initialization_error_init_unknown));
    }
}
