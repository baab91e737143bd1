package com.pririvex.anysign.anysignjs.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

import com.google.gson.Gson;
import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.Ui;
import com.pririvex.anysign.anysignjs.database.managers.FileManager;
import com.pririvex.anysign.anysignjs.database.managers.LocalFileManager;
import com.pririvex.anysign.anysignjs.database.managers.MainDBManager;
import com.pririvex.anysign.anysignjs.database.managers.NotificationManager;
import com.pririvex.anysign.anysignjs.database.managers.ScenesManager;
import com.pririvex.anysign.anysignjs.download.AnysignFilesDownloader;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;

import host.AndroidHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.pririvex.anysign.anysignjs.view.ShowStart.content;
import static com.pririvex.anysign.anysignjs.view.ShowStart.file;
import static com.pririvex.anysign.anysignjs.view.ShowStart.notification;
import static com.pririvex.anysign.anysignjs.view.ShowStart.scene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShowActivityTest {
    private static final String ONE_SCENE = content(file(101, "red.png", 0, 0), scene(11, 1, 2, 1, 0, 101), "", "");

    private final AndroidHost host = new AndroidHost(true);
    private final ShowStart show = new ShowStart(host);

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void downloadsTheContentAndPlaysItsScenesInTurn() throws Exception {
        String files = file(101, "red.png", 0, 0) + "," + file(102, "blue.png", 0, 0);
        String scenes = scene(11, 1, 2, 1, 0, 101) + "," + scene(12, 2, 2, 1, 0, 102);
        ShowActivity activity = show.start(content(files, scenes, notification(301, 12, 0), ""));
        assertEquals("file:///android_asset/index.html", show.url());
        List<Intent> sceneShows = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sceneShows.add(intent);
            }
        }, new IntentFilter("com.pririvex.anysign.anysignjs.scene_show"));

        host.runUntil("the first scene", 15000, () -> show.showing(11));
        assertTrue(show.requests().containsAll(List.of("GET signage-service.example /player-content?code=" + show.code,
                "HEAD content-host.example /files/red.png", "HEAD content-host.example /files/blue.png",
                "GET content-host.example /files/red.png", "GET content-host.example /files/blue.png")));
        assertTrue(host.shown().contains("dialog LoadDialog [Loading…, Files: 0 / 2, Speed: 0.00 MB/s, Downloaded: 0 B / 230 B]"));
        assertEquals(2, new ScenesManager(MainDBManager.getDataBaseHelper()).getAllData().size());
        assertEquals(2, new FileManager(MainDBManager.getDataBaseHelper()).getAllData().size());
        assertEquals(1, new LocalFileManager(MainDBManager.getDataBaseHelper()).getAllData().size());
        assertEquals(1, new NotificationManager(MainDBManager.getDataBaseHelper()).getAllData().size());
        // the scene's file, served from its scene<id>.html, shows the downloaded file by its file:/// URL
        String sceneFile = new String(Base64.decode(show.url().substring(show.url().indexOf('#') + 1), Base64.URL_SAFE));
        String served = show.served();
        assertEquals(FileUtils.readFileToString(new File(sceneFile), StandardCharsets.UTF_8), served);
        Matcher image = Pattern.compile("src=\"file:///(.+/red\\.png)\\?v=\\d+\"").matcher(served);
        assertTrue(served, image.find());
        assertEquals(115, new File("/" + image.group(1)).length());

        show.page().sceneReady("{\"sceneId\":11,\"sceneName\":\"Scene 11\"}");
        long ready = System.currentTimeMillis();
        host.step();
        assertEquals(11, sceneShows.get(sceneShows.size() - 1).getIntExtra("scene_id", 0));
        host.runUntil("the second scene", 5000, () -> show.showing(12));
        assertTrue(System.currentTimeMillis() - ready >= 1600); // its duration, 2 s, less 300 ms
        show.page().sceneReady("{\"sceneId\":12,\"sceneName\":\"Scene 12\"}");
        show.page().sceneEnded(); // the page ends its scene before the duration
        host.runUntil("the first scene again", 1000, () -> show.showing(11));

        show.player(content(files, scenes, notification(301, 12, 0), "")); // unchanged
        show.playUntil("two polls", 12000, () -> Collections.frequency(show.requests(), "GET signage-service.example /player-content?code=" + show.code) >= 2);
        assertFalse(show.requests().toString(), show.requests().toString().contains("GET content-host.example /files/"));
        show.player(content(file(101, "red.png", 1800000000, 0) + "," + file(102, "blue.png", 0, 0), scenes, notification(301, 12, 0), ""));
        show.playUntil("the changed file", 40000, () -> show.requests().contains("GET content-host.example /files/red.png"));
        assertFalse(show.requests().contains("GET content-host.example /files/blue.png"));
        assertEquals(activity, host.activity());
    }

    @Test
    public void twoUrlsAskedTogetherLoadTheLastOnce() throws Exception {
        ShowActivity activity = show.start(ONE_SCENE);
        host.runUntil("the scene", 15000, () -> show.showing(11));
        Thread timer = new Thread(() -> {
            activity.setXWalkUrl("http://content-host.example/a", false);
            activity.setXWalkUrl("file:///android_asset/index.html", false);
        });
        timer.start();
        timer.join();
        host.step();
        assertEquals("file:///android_asset/index.html", show.url());
    }

    @Test
    public void verticalSceneTurnsTheScreenToPortraitBeforeItLoads() {
        RuntimeEnvironment.setQualifiers("+land");
        ShowActivity activity = show.start(content(file(101, "red.png", 0, 0), scene(11, 1, 2, 2, 0, 101), "", ""));
        host.runUntil("the vertical scene", 15000, () -> show.showing(11));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(Configuration.ORIENTATION_PORTRAIT, activity.getResources().getConfiguration().orientation);
    }

    @Test
    public void touchAsksAndYesOpensTheSetupScreenWithoutMain() {
        ShowActivity activity = show.start(ONE_SCENE);
        host.runUntil("the scene", 15000, () -> show.showing(11));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 102, 103, 0));
        host.step();
        assertTrue(host.shown().contains("dialog DialogChoice [Are you sure?, Yes, No]"));
        ShowActivity.JavascriptInterface page = show.page();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnChoiceYes).performClick();
        host.runUntil("the setup screen", 5000, () -> host.activity() instanceof HandDevicesInitializationActivity);
        assertTrue(activity.isFinishing());
        page.sceneReady("{\"sceneId\":11}"); // the page reports after the show paused
        page.sceneEnded();
        page.sceneReadyError();
        assertFalse(((InitializationActivity) host.activity()).getMainRegime());
        assertEquals(4, ((ListView) host.activity().findViewById(R.id.lv_sliding_menu)).getAdapter().getCount());
    }

    @Test
    public void backAsksAndYesClosesTheShowClosedByUser() {
        ShowActivity activity = show.start(ONE_SCENE);
        host.runUntil("the scene", 15000, () -> show.showing(11));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.step();
        assertTrue(host.shown().contains("dialog DialogChoice [Are you sure?, Yes, No]"));
        assertFalse(AnySignPreferences.getInstance().getClosedByUser());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnChoiceYes).performClick();
        host.runUntil("the show closed", 5000, () -> host.activity() == null);
        assertTrue(AnySignPreferences.getInstance().getClosedByUser());
    }

    /** The files downloader: a file the server answers with an error fails; a cancel while it runs calls back once. */
    @Test
    public void downloaderFailsAnErrorAnswerAndCallsBackOnceOnCancel() {
        InitializationActivity activity = Ui.launchPastIntro(host);
        List<Boolean> errors = new CopyOnWriteArrayList<>();
        AnysignFilesDownloader.downloadFiles(activity, null, files("missing.png"), (c, map, erroneous) -> errors.add(erroneous), 0);
        host.runUntil("the download's end", 20000, () -> !errors.isEmpty());
        assertEquals(List.of(true), errors);
        AnysignFilesDownloader downloader = AnysignFilesDownloader.downloadFiles(activity, null, files("blue.png"),
                (canceled, map, e) -> errors.add(canceled), 0);
        host.run(300);
        downloader.cancelDownloads();
        host.run(1500);
        assertEquals(List.of(true, true), errors);
    }

    private static HashMap<String, com.pririvex.anysign.anysignjs.retrofit.DTO.File> files(String name) {
        com.pririvex.anysign.anysignjs.retrofit.DTO.File file = new Gson().fromJson(file(104, name, 0, 0), com.pririvex.anysign.anysignjs.retrofit.DTO.File.class);
        return new HashMap<>(Map.of(file.getUrl(), file));
    }
}
