/*
 * Tests of the show presenter, run through ShowStart, which starts the show with given content and
 * can push new content to the player. They cover notifications that take over with their scene and
 * are then marked shown, and the player's error codes 2 and 4. They also cover the retry ladder
 * after scene load errors, read-back of stored scenes and files, and polling after a restart while
 * a request was flagged active. The clock asset page is where the view lands when scenes are
 * cleared or the retries are spent. target/device.log is read from a mark, so only lines written
 * during the test count.
 */
package com.pririvex.anysign.anysignjs.presenter;

import com.pririvex.anysign.anysignjs.database.managers.FileManager;
import com.pririvex.anysign.anysignjs.database.managers.MainDBManager;
import com.pririvex.anysign.anysignjs.database.managers.NotificationManager;
import com.pririvex.anysign.anysignjs.database.managers.ScenesManager;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.retrofit.DTO.Scene;
import com.pririvex.anysign.anysignjs.view.HandDevicesInitializationActivity;
import com.pririvex.anysign.anysignjs.view.ShowActivity;
import com.pririvex.anysign.anysignjs.view.ShowStart;

import host.AndroidHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.pririvex.anysign.anysignjs.view.ShowStart.content;
import static com.pririvex.anysign.anysignjs.view.ShowStart.file;
import static com.pririvex.anysign.anysignjs.view.ShowStart.notification;
import static com.pririvex.anysign.anysignjs.view.ShowStart.scene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShowPresenterTest {
    /**
     * The page the view shows once scenes are cleared by error 2, or once scene errors have
     * exhausted their retries.
     */
    private static final String CLOCK = "file:///android_asset/index.html";
    /**
     * File 101, red.png, with zero in its last two fields; every test uses it as the image of
     * scene 11.
     */
    private static final String RED = file(101, "red.png", 0, 0);

    private final AndroidHost host = new AndroidHost(true);
    private final ShowStart show = new ShowStart(host);

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void activeNotificationShowsItsSceneAndIsMarkedShown() {
        // Scene 11 plays file 101 and scene 13 plays file 103; notification 301 points at scene
        // 13.
        String files = RED + "," + file(103, "notice.png", 0, 0);
        String scenes = scene(11, 1, 2, 1, 0, 101) + "," + scene(13, 2, 2, 1, 1, 103);
        show.start(content(files, scenes, notification(301, 13, 1), ""));
        host.runUntil("the notification scene", 15000, () -> show.showing(13));
        NotificationManager notifications = new NotificationManager(MainDBManager.getDataBaseHelper());
        // Once its scene has shown, the notification's need-show value reads 0 in the database.
        assertEquals(0, notifications.getAllData().get(0).getNeedShow());
        // Afterwards, rotation returns to the ordinary scene 11.
        show.playUntil("the scene in rotation", 5000, () -> show.showing(11));

        // a notification that comes while the show plays, with its files already there
        show.player(content(files, scenes, notification(302, 13, 1), ""));
        show.playUntil("the new notification's scene", 12000, () -> show.showing(13));
        // The first stored notification is now 302, and it too is marked shown.
        assertEquals("Notice 302", notifications.getAllData().get(0).getName());
        assertEquals(0, notifications.getAllData().get(0).getNeedShow());
    }

    @Test
    public void serverErrorsClearTheScenesOrStopTheShow() {
        ShowActivity activity = show.start(content(RED, scene(11, 1, 2, 1, 0, 101), "", ""));
        show.playUntil("the scene", 15000, () -> show.showing(11));

        show.player("{\"activated\":true,\"error_code\":2}"); // group not found
        show.playUntil("the clock page", 12000, () -> CLOCK.equals(show.url()));
        // Error 2 empties the scenes table but leaves the player initialized, so the clock shows
        // in place of scenes.
        assertTrue(new ScenesManager(MainDBManager.getDataBaseHelper()).getAllData().isEmpty());
        assertTrue(AnySignPreferences.getInstance().isInitialized());

        show.player("{\"activated\":true,\"error_code\":4}"); // player disabled
        host.runUntil("the setup screen", 12000, () -> host.activity() instanceof HandDevicesInitializationActivity);
        // Error 4 destroys the show activity and clears initialization, sending the app back to
        // hand-device setup.
        assertTrue(activity.isDestroyed());
        assertFalse(AnySignPreferences.getInstance().isInitialized());
    }

    @Test
    public void sceneErrorsRedownloadThreeTimesThenRebootOnceThenShowTheClock() throws Exception {
        show.start(content(RED, scene(11, 1, 2, 1, 0, 101), "", ""));
        host.runUntil("the scene", 15000, () -> show.showing(11));
        File deviceLog = new File("target/device.log");
        // Only log text written after this length counts, so reboot lines from earlier runs are
        // not counted.
        long logMark = deviceLog.length();
        // Each error leads to one more download of red.png, and the wait also needs a response
        // object that differs from the last one. Round 1 expects 2 GETs and round 3 expects 4.
        for (int round = 1; round <= 3; round++) {
            // The show's start made the first download, hence round + 1.
            int downloads = round + 1;
            Object loaded = show.response();
            show.page().sceneReadyError();
            host.runUntil("re-download " + round, 12000, () -> Collections.frequency(show.requests(),
                    "GET content-host.example /files/red.png") == downloads && show.showing(11) && show.response() != loaded);
        }
        // The fourth error, with the three re-downloads spent, writes a reboot to the device log.
        show.page().sceneReadyError();
        host.runUntil("the reboot", 5000, () -> deviceLog(logMark).contains(" reboot"));
        // A fifth error falls back to the clock page.
        show.page().sceneReadyError();
        host.runUntil("the clock page", 5000, () -> CLOCK.equals(show.url()));
        host.run(1000);
        // Waits one more second, then counts the reboots. split with limit -1 keeps trailing empty
        // pieces, so the piece count minus one equals the number of reboot matches, which must be
        // exactly 1.
        assertEquals(1, deviceLog(logMark).split(" reboot", -1).length - 1);
    }

    /** What the show stores: a scene read back and updated keeps its audio and id; files gone from disk are found. */
    @Test
    public void storedScenesAndFilesReadBackWhole() throws Exception {
        ScenesManager scenes = new ScenesManager(MainDBManager.getDataBaseHelper());
        Scene stored = new Scene().withName("Sound").withOrder(1);
        // The external id 11 and audio 1 are set through setters after the builder chain.
        stored.setScene_id(11);
        stored.setAudio(1);
        scenes.saveData(stored);
        // Updates the row that was read back. Audio 1 must survive both the save and the update,
        // and the scene must be found again by external id 11.
        scenes.uploadData(scenes.getAllData().get(0));
        assertEquals(1, scenes.getSceneByExternalId(11).getAudio());

        FileManager files = new FileManager(MainDBManager.getDataBaseHelper());
        com.pririvex.anysign.anysignjs.retrofit.DTO.File kept = downloaded(File.createTempFile("kept", ".png"));
        files.saveData(kept);
        files.saveData(downloaded(new File("target/gone.png")));
        // One saved row points at a path that does not exist on disk, so the availability check
        // returns false.
        assertFalse(files.checkFilesAvailability());
        // Two rows with the same url but different local paths collapse to one entry in a HashSet,
        // so their equality does not depend on the local path.
        assertEquals(1, new HashSet<>(Arrays.asList(kept, downloaded(new File("target/other.png")))).size());
    }

    /**
     * A file row with the fixed red.png url and the given local path as its input url.
     */
    private static com.pririvex.anysign.anysignjs.retrofit.DTO.File downloaded(File file) {
        com.pririvex.anysign.anysignjs.retrofit.DTO.File row = new com.pririvex.anysign.anysignjs.retrofit.DTO.File();
        row.setUrl("https://content-host.example/files/red.png");
        row.setInputUrl(file.getPath());
        return row;
    }

    @Test
    public void aRestartDuringARequestKeepsPolling() throws Exception {
        ShowActivity activity = show.start(content(RED, scene(11, 1, 2, 1, 0, 101), "", ""));
        show.playUntil("the scene", 15000, () -> show.showing(11));
        // Reaches the private presenter and its isTaskActive flag by reflection.
        ShowPresenter presenter = (ShowPresenter) field(ShowActivity.class, "mPresenter").get(activity);
        Field active = field(BaseShowPresenter.class, "isTaskActive");
        active.set(presenter, true); // a request still under way
        // Restarts the scene while the flag says a request is running, then clears the flag.
        // Polling must still go on, which a new player-content request for this code shows.
        presenter.onRestartSceneOnResume();
        active.set(presenter, false);
        show.player(content(RED, scene(11, 1, 2, 1, 0, 101), "", ""));
        show.playUntil("a poll", 12000, () -> show.requests().contains("GET signage-service.example /player-content?code=" + show.code));
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, which is why the flag is
     * looked up on BaseShowPresenter, not on ShowPresenter.
     */
    private static Field field(Class<?> of, String name) throws NoSuchFieldException {
        Field field = of.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Returns the device log from an offset. Math.min keeps substring in range when the file is
     * now shorter than the mark, and the cast is needed because substring takes an int.
     */
    private static String deviceLog(long from) {
        try {
            String log = FileUtils.readFileToString(new File("target/device.log"), StandardCharsets.UTF_8);
            return log.substring((int) Math.min(from, log.length()));
        } catch (java.io.IOException e) {
            // The IOException is rethrown unchecked, so callers, including the wait conditions,
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
