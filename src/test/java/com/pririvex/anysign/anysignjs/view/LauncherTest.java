package com.pririvex.anysign.anysignjs.view;

import android.widget.ListView;

import com.pririvex.anysign.anysignjs.R;

import host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final AndroidHost host = new AndroidHost(true);

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void launcherShowsTheSetupScreenWithItsMenu() {
        host.launch();
        host.runUntil("the intro over the setup screen", 5000, () -> host.activity() instanceof IntroActivity);
        host.activity().finish();
        host.runUntil("the setup screen", 5000, () -> host.activity() instanceof HandDevicesInitializationActivity);
        ListView menu = host.activity().findViewById(R.id.lv_sliding_menu);
        assertEquals(5, menu.getAdapter().getCount());
        assertTrue(host.shown().get(1).startsWith("IntroActivity"));
    }
}
