package com.pririvex.anysign.anysignjs.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.StandIns;
import com.pririvex.anysign.anysignjs.Ui;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Misc;
import com.pririvex.anysign.anysignjs.view.HandDevicesInitializationActivity;
import com.pririvex.anysign.anysignjs.view.IntroActivity;
import com.pririvex.anysign.anysignjs.view.ShowActivity;

import host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnysignStatusControlServiceTest {
    private static final String APP = "com.pririvex.anysign.anysignjs.";
    private final AndroidHost host = new AndroidHost(true);
    private final List<Intent> broadcasts = new ArrayList<>();

    @After
    public void tearDown() {
        host.stop();
    }

    private void listen(String action) {
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(action));
    }

    private static String records(String code, String name) {
        return StandIns.read(new File(StandIns.RECORDS, code + "/" + name));
    }

    /** The status service as the app starts it, after the user closed the app, so only C:3 launches it. */
    @Test
    public void postsItsStatusAndRunsTheCommandsTheServerAnswers() {
        String code = StandIns.newCode();
        StandIns.data("players/" + code + ".json", "{\"config\": {\"sendAllLogs\": 1, \"sendAppLogs\": 0}}", false);
        StandIns.data("commands/" + code + ".txt", "E:busy\nC:1\nC:2\nC:5\n", false);
        long mark = StandIns.mark();
        AnySignPreferences.getInstance().saveClosedByUser(true);
        listen(APP + "set_config");
        host.step();
        host.app.sendBroadcast(new Intent(APP + "set_auth_code").putExtra("player_code", code));

        // the logs service asks for the same config 15 s after its start, so C:5 is first awaited on the server
        host.runUntil("C:5 served", 30000, () -> records(code, "commands.log").contains("C:5"));
        host.runUntil("C:5 applies the player's config", 30000, () -> broadcasts.stream().anyMatch(config ->
                config.getBooleanExtra("sendAllLogs", false) && !config.getBooleanExtra("sendAppLogs", true)));
        assertNull("E:, C:1, C:2 and C:5 launch nothing", host.activity());
        String device = StandIns.deviceLogSince(mark);
        assertEquals("one reboot, through su", 1, device.split("su -c reboot\n", -1).length - 1);
        assertTrue(device.contains("su -c screencap -p "));
        host.runUntil("the screenshot upload", 5000, () -> StandIns.record(code, "screenshot.jpg") != null);
        assertTrue(records(code, "status.log").contains("\"is_anysign_foreground\":false"));

        StandIns.data("commands/" + code + ".txt", "C:3\n", true);
        host.runUntil("C:3 launches the app", 10000, () -> host.activity() != null);
    }

    /**
     * Demo from the setup screen: the show gets the demo content (group 7) and reports it; the status posts it.
     * Demo is tapped once the first poll has answered, as a poll still on its way would open the show again.
     */
    @Test
    public void postsTheShowsGroupActivityAndSceneFromItsBroadcasts() {
        int start = records("00000000", "status.log").length();
        listen(APP + "scene_wait");
        host.launch();
        host.runUntil("the intro", 5000, () -> host.activity() instanceof IntroActivity);
        host.activity().finish();
        host.runUntil("the setup screen", 5000, () -> host.activity() instanceof HandDevicesInitializationActivity);
        host.runUntil("the poll's answer", 5000, () -> Ui.toasts(host, R.string.initialization_error_player_not_found) > 0);
        host.activity().findViewById(R.id.ibDemo).performClick();
        host.runUntil("a scene waits", 20000, () -> host.activity() instanceof ShowActivity && !broadcasts.isEmpty());
        int scene = broadcasts.get(0).getIntExtra("scene_id", -1);
        host.runUntil("a status of the demo group in the show", 15000, () -> records("00000000", "status.log")
                .substring(start).contains("\"group\":[7,\"Demo group\"],\"group_current\":[7,\"Demo group\"],"
                        + "\"download\":false,\"is_anysign_foreground\":true,\"is_show_activity\":true,"
                        + "\"activity\":\".view.ShowActivity\""));
        ((ShowActivity) host.activity()).new JavascriptInterface().sceneReady("{\"sceneId\":" + scene + "}");
        host.runUntil("a status of the ready scene", 15000,
                () -> records("00000000", "status.log").substring(start).contains("\"scene\":[" + scene + ","));
    }

    /** A scene the show waits for that never gets ready (no scene_show in 27 s) relaunches the closed app. */
    @Test
    public void relaunchesTheAppWhenAWaitedSceneNeverGetsReady() {
        AnySignPreferences.getInstance().saveClosedByUser(true);
        host.step();
        host.app.sendBroadcast(new Intent(APP + "scene_wait").putExtra("scene_id", 2).putExtra("scene_duration", 10));
        host.run(20000);
        assertNull(host.activity());
        host.runUntil("the relaunch", 10000, () -> host.activity() != null);
    }

    /** A command that writes more than a pipe holds before it exits ends, with its whole output. */
    @Test
    public void commandWithLongOutputEnds() throws Exception {
        ArrayList<String> output = new ArrayList<>();
        FutureTask<Boolean> run = new FutureTask<>(() -> Misc.execCmd("head -c 100000 /dev/zero | tr '\\0' a", output));
        new Thread(run).start();
        assertTrue(run.get(20, TimeUnit.SECONDS));
        assertEquals(100000, output.get(0).length());
    }

    /**
     * The app leaves the front and, with no task reported (as newer platforms report to others), the service
     * still posts and brings it back; the status then gives the time it came back as its foreground start.
     */
    @Test
    public void bringsTheAppBackWithNoTaskReportedAndPostsWhenItCameBack() {
        String code = StandIns.newCode();
        AnySignPreferences.getInstance().savePlayerCode(code);
        host.launch();
        host.runUntil("a status in front", 10000, () -> records(code, "status.log").contains("\"is_anysign_foreground\":true"));
        while (host.activity() != null) {
            host.activity().finish();
            host.step();
        }
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        long left = System.currentTimeMillis();
        host.runUntil("the app brought back", 10000, () -> host.activity() != null);
        int back = records(code, "status.log").length();
        host.runUntil("a status in front again", 10000,
                () -> records(code, "status.log").substring(back).contains("\"is_anysign_foreground\":true"));
        Matcher start = Pattern.compile("\"foreground_start\":(\\d+)").matcher(records(code, "status.log").substring(back));
        assertTrue(start.find() && Long.parseLong(start.group(1)) > left);
    }
}
