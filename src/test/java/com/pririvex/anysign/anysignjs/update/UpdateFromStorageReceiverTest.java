package com.pririvex.anysign.anysignjs.update;

import android.content.Intent;

import com.pririvex.anysign.anysignjs.StandIns;

import host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import static com.pririvex.anysign.anysignjs.update.UpdateInternetCheckReceiverTest.APK;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class UpdateFromStorageReceiverTest {
    private final AndroidHost host = new AndroidHost(true);

    @After
    public void tearDown() {
        host.stop();
        APK.delete();
    }

    /** UPDATE_LOCAL (the manifest's receiver) with an older or a broken apk deletes it, installing nothing. */
    @Test
    public void anOlderOrBrokenApkIsDeletedNotInstalled() throws Exception {
        long mark = StandIns.mark();
        UpdateInternetCheckReceiverTest.buildApk("2.91_build-3000", APK);
        host.app.sendBroadcast(new Intent(UpdateFromStorageReceiver.UPDATE_LOCAL_ACTION));
        host.runUntil("the older apk deleted", 5000, () -> !APK.exists());
        Files.write(APK.toPath(), "not an apk".getBytes());
        host.app.sendBroadcast(new Intent(UpdateFromStorageReceiver.UPDATE_LOCAL_ACTION));
        host.runUntil("the broken apk deleted", 5000, () -> !APK.exists());
        assertFalse(StandIns.deviceLogSince(mark).contains("pm install"));
    }
}
