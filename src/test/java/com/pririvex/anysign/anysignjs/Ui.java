package com.pririvex.anysign.anysignjs;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvex.anysign.anysignjs.view.InitializationActivity;
import com.pririvex.anysign.anysignjs.view.IntroActivity;
import com.pririvex.anysign.anysignjs.view.ShowActivity;

import host.AndroidHost;

import org.xwalk.core.XWalkView;

import java.util.ArrayList;
import java.util.List;

/** What a person does on the app's screens, for the tests. */
public final class Ui {
    private Ui() {
    }

    /** Starts the app from its launcher icon and leaves the intro, as its end would; returns on the setup screen. */
    public static InitializationActivity launchPastIntro(AndroidHost host) {
        host.launch();
        host.runUntil("the intro", 5000, () -> host.activity() instanceof IntroActivity);
        host.activity().setResult(Activity.RESULT_OK);
        host.activity().finish();
        host.runUntil("the setup screen", 5000, () -> host.activity() instanceof InitializationActivity);
        return (InitializationActivity) host.activity();
    }

    /** Taps the drawer menu's row at the position. */
    public static void menu(AndroidHost host, int position) {
        ListView list = host.activity().findViewById(R.id.lv_sliding_menu);
        list.performItemClick(null, position, position);
        host.step();
    }

    public static Fragment content(AndroidHost host, int containerId) {
        return ((AppCompatActivity) host.activity()).getSupportFragmentManager().findFragmentById(containerId);
    }

    /** The views of a type under root, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Taps the screen (down and up on one spot). */
    public static void touch(AndroidHost host) {
        host.activity().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        host.activity().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
        host.step();
    }

    /** Waits for an answer of the registration poll, so that none is on its way when a test goes on. */
    public static void untilPollAnswered(AndroidHost host) {
        long before = toasts(host, R.string.initialization_error_player_not_found);
        host.runUntil("the poll's answer", 6000, () -> toasts(host, R.string.initialization_error_player_not_found) > before);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses and releases a key on the current screen. */
    public static void press(AndroidHost host, int keyCode) {
        host.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        host.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        host.step();
    }

    public static long toasts(AndroidHost host, int textId) {
        String text = host.app.getString(textId);
        return host.shown().stream().filter(line -> line.startsWith("toast") && line.contains(text)).count();
    }

    /**
     * Waits until the show runs and has handed its first scene to the web view (loaded it, or asked
     * for the scene's orientation first), so that no first load is under way when a test leaves.
     */
    public static ShowActivity untilShowStarted(AndroidHost host, long millis) {
        host.runUntil("the show with its first scene", millis, () -> host.activity() instanceof ShowActivity
                && (host.activity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                || String.valueOf(((XWalkView) host.activity().findViewById(R.id.xWalkView)).getUrl()).contains("scene")));
        return (ShowActivity) host.activity();
    }

}
