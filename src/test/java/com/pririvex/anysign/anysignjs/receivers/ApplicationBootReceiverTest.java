package com.pririvex.anysign.anysignjs.receivers;

import android.content.Intent;

import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.services.AnysignLogsService;
import com.pririvex.anysign.anysignjs.services.AnysignStatusControlService;
import com.pririvex.anysign.anysignjs.view.InitializationActivity;

import host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationBootReceiverTest {
    private final AndroidHost host = new AndroidHost(true);

    @After
    public void tearDown() {
        host.stop();
        InitializationActivity.initActivityTV = false;
    }

    /** BOOT_COMPLETED reaches the manifest's receiver, which starts both services and the TV setup screen. */
    @Test
    public void bootStartsBothServicesAndTheSetupScreenOfTheRegime() {
        AnySignPreferences.getInstance().saveClosedByUser(true); // the status service does not launch the app itself
        host.step();
        host.stop(); // the services the application started are gone: only the receiver can start them
        InitializationActivity.initActivityTV = true;
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.runUntil("the setup screen", 5000, () -> host.activity() != null);
        assertTrue(host.shown().stream().anyMatch(screen -> screen.startsWith("TVInitializationActivity")));
        assertFalse(host.shown().stream().anyMatch(screen -> screen.startsWith("HandDevicesInitializationActivity")));
        assertNotNull(host.service(AnysignStatusControlService.class));
        assertNotNull(host.service(AnysignLogsService.class));
    }
}
