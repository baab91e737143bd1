/*
 * The start driver (README's start command): the app in its host for a given number of seconds
 * (-Dstart.seconds, default 60), from the manifest's MAIN/LAUNCHER activity, printing each screen.
 * -Dstart.taps="Next,Next,Done,Demo" taps those buttons one after another as they show, as a
 * person would.
 */
package host;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Deque<String> taps = new ArrayDeque<>();
        String given = System.getProperty("start.taps", "");
        if (!given.isEmpty()) taps.addAll(Arrays.asList(given.split(",")));
        AndroidHost host = new AndroidHost(true).launch();
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 60) * 1000;
        long nextTap = 0;
        while (System.currentTimeMillis() < end) {
            host.step();
            if (taps.isEmpty() || System.currentTimeMillis() < nextTap) continue;
            Dialog dialog = ShadowDialog.getLatestDialog();
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                    : host.activity() != null ? host.activity().getWindow().getDecorView() : null;
            View button = root == null ? null : find(root, taps.peek());
            if (button != null) {
                System.out.println("HOST tap: " + taps.poll());
                // performClick runs the click handling directly, without the touch events a real
                // tap sends, so touch listeners never see these taps.
                button.performClick();
                nextTap = System.currentTimeMillis() + 1000;
            }
        }
        host.stop();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
