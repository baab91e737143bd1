/*
 * Checks the about screen's labels for owner name, email, player code, creation time and app
 * version. Before registration, the owner fields read the no_data string and the code is the one
 * the app generated. After registering with 00000000 and leaving the show for setup, the owner
 * fields carry that player's values. assertAbout holds the checks both cases share.
 */
package com.pririvex.anysign.anysignjs.fragments;

import android.app.Dialog;
import android.widget.ListView;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.Ui;
import com.pririvex.anysign.anysignjs.database.ItemSlideMenu;
import com.pririvex.anysign.anysignjs.dialogs.DialogChoice;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.view.InitializationActivity;

import host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TextInformationFragmentTest {
    private final AndroidHost host = new AndroidHost(true);

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Requires the about fragment to be the current content, and expects the version label to be
     * the literal 2.92_build-2587 in both cases.
     */
    private void assertAbout(String name, String email, String code) {
        assertTrue(Ui.content(host, R.id.content_layout) instanceof TextInformationFragment);
        assertEquals(name, Ui.text(host.activity(), R.id.tvNameOwnerValue));
        assertEquals(email, Ui.text(host.activity(), R.id.tvEmailOwnerValue));
        assertEquals(code, Ui.text(host.activity(), R.id.tvUserCodeValue));
        assertEquals("2.92_build-2587", Ui.text(host.activity(), R.id.tvVersionOfAppValue));
    }

    @Test
    public void beforeRegistrationTheOwnerIsNoData() {
        Ui.launchPastIntro(host);
        Ui.untilPollAnswered(host);
        // In the default menu, entry 4 opens the about screen.
        Ui.menu(host, 4);
        String noData = host.app.getString(R.string.no_data);
        assertAbout(noData, noData, AnySignPreferences.getInstance().getPlayerCode());
        assertEquals(noData, Ui.text(host.activity(), R.id.tvCreatedOwnerValue));
    }

    @Test
    public void afterRegistrationTheShowsMenuWithoutMainOpensTheOwnersAbout() {
        AnySignPreferences.getInstance().setIntroWasShowed();
        AnySignPreferences.getInstance().savePlayerCode("00000000");
        host.launch();
        Ui.untilShowStarted(host, 8000);
        // Touching the show brings up a choice dialog; pressing yes opens the setup activity with
        // main mode off.
        Ui.touch(host);
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question instanceof DialogChoice && question.isShowing());
        question.findViewById(R.id.btnChoiceYes).performClick();
        host.runUntil("the setup screen", 3000, () -> host.activity() instanceof InitializationActivity);
        assertFalse(((InitializationActivity) host.activity()).getMainRegime());

        ListView menu = host.activity().findViewById(R.id.lv_sliding_menu);
        // Without main mode, the menu has four entries with Refresh code at index 1, so the about
        // screen is entry 3 here rather than 4.
        assertEquals(4, menu.getAdapter().getCount());
        assertEquals("Refresh code", ((ItemSlideMenu) menu.getAdapter().getItem(1)).getTitle());
        Ui.menu(host, 3);
        assertAbout("Demo Owner", "demo.owner@signage.example", "00000000");
        // Only the shape of the creation time is checked, a date then hh:mm:ss, and the day may be
        // either of two values.
        assertTrue(Ui.text(host.activity(), R.id.tvCreatedOwnerValue).matches("2023-11-1[45] \\d\\d:\\d\\d:\\d\\d"));
    }
}
