/*
 * Drives the setup screen's side menu with key events and the drawer. DPAD presses change the menu
 * adapter's current selection. BACK with the drawer open only closes it; a second BACK shows a
 * choice dialog, and yes finishes the activity and sets the closed-by-user flag. Started directly
 * with main set to false, the menu's highlight stops at index 3.
 */
package com.pririvex.anysign.anysignjs.presenter;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.view.KeyEvent;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.Ui;
import com.pririvex.anysign.anysignjs.adapters.SlidingMenuAdapter;
import com.pririvex.anysign.anysignjs.dialogs.DialogChoice;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.view.HandDevicesInitializationActivity;
import com.pririvex.anysign.anysignjs.view.InitializationActivity;

import host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InitializationPresenterTest {
    private final AndroidHost host = new AndroidHost(true);

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void dpadMovesTheHighlightOnlyWithTheDrawerOpenAndBackClosesItOrAsksBeforeClosingTheApp() {
        InitializationActivity setup = Ui.launchPastIntro(host);
        Ui.untilPollAnswered(host);
        SlidingMenuAdapter menu = (SlidingMenuAdapter) setup.getListViewSliding().getAdapter();
        Ui.press(host, KeyEvent.KEYCODE_DPAD_DOWN);
        // With the drawer still closed, the selection reads 1 after one down press.
        assertEquals(1, menu.getCurrentSelection());

        setup.getDrawerLayout().openDrawer(GravityCompat.START);
        host.runUntil("the open drawer", 3000, () -> setup.getDrawerLayout().isDrawerOpen(GravityCompat.START));
        Ui.press(host, KeyEvent.KEYCODE_DPAD_DOWN);
        Ui.press(host, KeyEvent.KEYCODE_DPAD_DOWN);
        Ui.press(host, KeyEvent.KEYCODE_DPAD_UP);
        // Down, down, up from 1 gives 2, 3, then 2 again.
        assertEquals(2, menu.getCurrentSelection());

        // The first BACK only closes the drawer: no dialog is showing and the same activity stays
        // in front.
        Ui.press(host, KeyEvent.KEYCODE_BACK);
        host.runUntil("the closed drawer", 3000, () -> !setup.getDrawerLayout().isDrawerOpen(GravityCompat.START));
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(before == null || !before.isShowing());
        assertSame(setup, host.activity());

        Ui.press(host, KeyEvent.KEYCODE_BACK);
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question instanceof DialogChoice && question.isShowing());
        // The closed-by-user flag stays false while the question is open; it is set only after
        // yes.
        assertFalse(AnySignPreferences.getInstance().getClosedByUser());
        question.findViewById(R.id.btnChoiceYes).performClick();
        host.step();
        // Pressing yes finishes the activity, so the host has none left in front.
        assertNull(host.activity());
        assertTrue(AnySignPreferences.getInstance().getClosedByUser());
    }

    @Test
    public void withoutMainTheHighlightStopsAtTheLastEntry() {
        AnySignPreferences.getInstance().setIntroWasShowed();
        // Starts the hand-device setup directly, with main false. NEW_TASK is needed because the
        // start comes from the application context, not from an activity.
        host.app.startActivity(new Intent(host.app, HandDevicesInitializationActivity.class)
                .putExtra("main", false).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        InitializationActivity setup = (InitializationActivity) host.activity();
        setup.getDrawerLayout().openDrawer(GravityCompat.START);
        host.runUntil("the open drawer", 3000, () -> setup.getDrawerLayout().isDrawerOpen(GravityCompat.START));
        // Without main mode the menu has four entries, indices 0 to 3, and three down presses
        // leave the highlight on index 3.
        for (int i = 0; i < 3; i++) Ui.press(host, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(3, ((SlidingMenuAdapter) setup.getListViewSliding().getAdapter()).getCurrentSelection());
    }
}
