package com.pririvex.anysign.anysignjs.services;

import android.content.Intent;

import com.pririvex.anysign.anysignjs.StandIns;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Misc;

import host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnysignLogsServiceTest {
    private static final String SEND_LOGS = "com.pririvex.anysign.anysignjs.send_logs";
    private final AndroidHost host = new AndroidHost(true);
    private final String code = StandIns.newCode();
    private final File noRoot = new File("target/no-root");

    @After
    public void tearDown() {
        noRoot.delete();
        host.stop();
    }

    /** The player's config on the server; then the services as the app starts them, with this code. */
    private void start(String config) {
        StandIns.data("players/" + code + ".json", "{\"config\": " + config + "}", false);
        AnySignPreferences.getInstance().savePlayerCode(code);
        host.step();
    }

    private static String unzip(File zip) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            while (in.getNextEntry() != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
        }
        return out.toString("UTF-8");
    }

    /**
     * A send_logs before any config is held until the service fetches the config (15 s in); then the
     * app's own device log lines (zipped at the next flush) go up, and an upload the server fails is
     * retried.
     */
    @Test
    public void heldSendLogsUploadsTheAppsLinesWhenConfigArrivesRetryingAFailedUpload() throws IOException {
        File blocked = new File(StandIns.RECORDS, code);
        Files.write(blocked.toPath(), new byte[0]); // the server cannot keep this player's uploads: it answers 500
        File requests = new File(StandIns.RECORDS, "requests.log");
        String upload = "POST signage-service.example /players/debug?code=" + code;
        long mark = StandIns.mark();
        start("{\"sendAllLogs\": 0, \"sendAppLogs\": 1}");
        host.app.sendBroadcast(new Intent(SEND_LOGS));

        host.runUntil("an upload", 30000, () -> StandIns.read(requests).contains(upload));
        String asked = StandIns.read(requests);
        assertTrue("config first", asked.indexOf("/players/player-config?code=" + code) < asked.indexOf(upload));
        assertTrue(blocked.delete());
        host.runUntil("the upload retried", 15000, () -> StandIns.record(code, "logcat.zip") != null);
        String logs = unzip(StandIns.record(code, "logcat.zip"));
        assertTrue("its last line at least (the pid is looked up while the first read runs)",
                logs.contains("app web view line"));
        assertFalse("other processes' lines", logs.contains("WindowManager"));
        String device = StandIns.deviceLogSince(mark);
        assertTrue(device.contains("su -c logcat\n") && device.contains("su -c ps | grep anysign\n"));
    }

    /**
     * With a config (applied through the status service's C:5) that asks for all logs, app logs past
     * their limit go up unasked, and send_logs sends every process's lines but the noise. Root is
     * granted only after the first start, so the setup screen waits on the storage permission and the
     * app's folder is not made yet: the service's flushes fail until then, and go on after.
     */
    @Test
    public void allLogsAndAppLogsPastTheirLimitGoUp() throws IOException {
        StandIns.data("commands/" + code + ".txt", "C:5\n", false);
        assertTrue(noRoot.createNewFile());
        start("{\"sendAllLogs\": 1, \"sendAppLogs\": 1}");
        host.runUntil("the storage permission asked", 5000, () -> host.shown().stream().anyMatch(s -> s.startsWith("permissions")));
        long mark = StandIns.mark();
        assertTrue(noRoot.delete());
        host.runUntil("full reads and their failed flushes", 20000,
                () -> StandIns.deviceLogSince(mark).split("] su -c logcat\n", -1).length > 3);
        host.answerPermissions(true); // the app's first run, which empties its folder
        char[] big = new char[600_000];
        Arrays.fill(big, 'x');
        Files.write(new File(Misc.getDownloadsAnysignFolder(host.app), "app_log.1000.log").toPath(), new String(big).getBytes());

        host.runUntil("app logs past 512 KB uploaded", 30000, () -> StandIns.record(code, "logcat.zip") != null);
        assertTrue(unzip(StandIns.record(code, "logcat.zip")).contains("xxxxxxxx"));
        host.app.sendBroadcast(new Intent(SEND_LOGS));
        host.runUntil("all logs uploaded", 15000, () -> StandIns.record(code, "logcat.log") != null);
        String all = StandIns.read(StandIns.record(code, "logcat.log"));
        assertTrue(all.contains("Window focus changed"));
        assertFalse("noise", all.contains("registered graphic buffer"));
    }
}
