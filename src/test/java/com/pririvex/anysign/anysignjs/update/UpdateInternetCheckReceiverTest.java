package com.pririvex.anysign.anysignjs.update;

import android.app.AlarmManager;
import android.content.Context;

import com.pririvex.anysign.anysignjs.StandIns;

import host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateInternetCheckReceiverTest {
    static final File APK = new File(UpdateFromStorageReceiver.APK_PATH);
    private final AndroidHost host = new AndroidHost(true);
    private final File requests = new File(StandIns.RECORDS, "requests.log");
    private final File noRoot = new File("target/no-root");

    @After
    public void tearDown() {
        host.stop();
        StandIns.data("apk-version.txt", "2.92_build-2587\n", false);
        noRoot.delete();
        APK.delete();
    }

    /** A minimal apk whose binary manifest carries the version name. */
    static void buildApk(String versionName, File apk) throws IOException, InterruptedException {
        File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.pririvex.anysign.anysignjs\" android:versionName=\"" + versionName + "\"/>").getBytes());
        apk.getParentFile().mkdirs();
        apk.delete();
        Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        manifest.delete();
    }

    /** Fires the alarm the status service set for this receiver, as the alarm manager would. */
    private void fireUpdateAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream().filter(a -> shadowOf(a.operation)
                .getSavedIntent().getComponent().getClassName().equals(UpdateInternetCheckReceiver.class.getName()))
                .findFirst().get();
        assertEquals(15 * 60 * 1000, alarm.interval);
        alarms.fireAlarm(alarm);
    }

    private String asked(int from) {
        return StandIns.read(requests).substring(from);
    }

    /** A newer version online is downloaded, handed over with UPDATE_LOCAL and installed through su. */
    @Test
    public void aNewerVersionOnlineIsDownloadedAndInstalled() throws Exception {
        File served = new File(StandIns.DATA, "apk/anysign.apk"), aside = new File(served.getPath() + ".aside");
        served.renameTo(aside); // the server's own apk, if it holds one, comes back after the test
        try {
            buildApk("2.93_build-1", served);
            StandIns.data("apk-version.txt", "2.93_build-1\n", false);
            long mark = StandIns.mark();
            host.step();
            fireUpdateAlarm();
            host.runUntil("the install", 20000, () -> StandIns.deviceLogSince(mark).contains(
                    "su -c pm install -r /data/local/tmp/anysign.apk;monkey -p com.pririvex.anysign.anysignjs"));
            host.runUntil("the apk removed", 5000, () -> !APK.exists());
            assertFalse(StandIns.deviceLogSince(mark).contains("chmod 777")); // no other app may write it before the install
        } finally {
            served.delete();
            aside.renameTo(served);
        }
    }

    /** Without root the version is not even asked; the running version online downloads nothing. */
    @Test
    public void withoutRootOrANewerVersionNothingIsDownloaded() throws IOException {
        int from = StandIns.read(requests).length();
        host.step();
        noRoot.createNewFile();
        fireUpdateAlarm();
        host.run(2000);
        assertFalse(asked(from).contains("/apk-version.txt"));
        noRoot.delete();
        fireUpdateAlarm();
        host.runUntil("the version asked", 5000, () -> asked(from).contains("/apk-version.txt"));
        host.run(2000);
        assertFalse(asked(from).contains("/download-apk"));
        assertFalse(APK.exists());
    }
}
