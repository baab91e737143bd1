package com.pririvex.anysign.anysignjs.view;

import android.widget.Button;
import android.widget.TextView;

import com.pririvex.anysign.anysignjs.R;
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
public class IntroActivityTest {
    private final AndroidHost host = new AndroidHost(true);

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void firstStartShowsTheFiveSlidesWhoseEndIsRecordedAndRegistrationPolls() {
        host.launch();
        host.runUntil("the intro", 5000, () -> host.activity() instanceof IntroActivity);
        int[] titles = {R.string.intro_slide1_title, R.string.intro_slide2_title, R.string.intro_slide3_title,
                R.string.intro_slide4_title, R.string.intro_slide5_title};
        for (int i = 0; i < titles.length; i++) {
            String title = host.app.getString(titles[i]);
            assertTrue(title, Ui.views(host.activity().getWindow().getDecorView(), TextView.class).stream()
                    .anyMatch(text -> text.getText().toString().equals(title)));
            Button button = Ui.views(host.activity().getWindow().getDecorView(), Button.class).get(0);
            assertEquals(i == titles.length - 1 ? "Done" : "Next", button.getText().toString());
            button.performClick();
            host.step();
        }
        host.runUntil("the setup screen", 3000, () -> host.activity() instanceof HandDevicesInitializationActivity);
        assertTrue(AnySignPreferences.getInstance().wasIntroShowed());
        Ui.untilPollAnswered(host);
    }
}
