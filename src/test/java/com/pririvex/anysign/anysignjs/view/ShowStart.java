package com.pririvex.anysign.anysignjs.view;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.StandIns;
import com.pririvex.anysign.anysignjs.Ui;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;

import host.AndroidHost;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.IOUtils;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceResponse;

/**
 * For the show's tests: starts the app from the launcher, passes the intro and lets the setup screen
 * register its player code, for which the test writes the server stand-in's player file, so the setup
 * screen opens ShowActivity. Reads what the web view stand-in loaded and served, calls the scene
 * page's JavaScript interface, and reads the server stand-in's request log.
 */
public final class ShowStart {
    private static final File REQUESTS = new File(StandIns.RECORDS, "requests.log");

    public final AndroidHost host;
    public String code;
    private long requestsMark;

    public ShowStart(AndroidHost host) {
        this.host = host;
    }

    /** The player's content: files, scenes, notifications and preload URLs as JSON array items. */
    public static String content(String files, String scenes, String notifications, String preloadUrls) {
        return "{\"activated\":true,\"error_code\":0,\"auth_code\":\"test-auth\",\"content\":{\"need_update\":false,"
                + "\"group_id\":5,\"group_name\":\"Test group\",\"files\":[" + files + "],\"localFiles\":[{\"externalId\":201,\"name\":\"Logo\","
                + "\"path\":\"/sdcard/Download/logo.png\",\"dir\":\"/sdcard/Download\",\"local\":true,\"time_update\":1700000000}],\"scenes\":["
                + scenes + "],\"notifications\":[" + notifications + "],\"hdmiINs\":[],\"preloadUrls\":[" + preloadUrls + "]}}";
    }

    public static String file(int id, String name, long timeUpdate, long size) {
        return "{\"externalId\":" + id + ",\"basename\":\"" + name + "\",\"url\":\"https://content-host.example/files/" + name
                + "\",\"external\":true,\"local\":false,\"user_media\":false,\"time_update\":" + timeUpdate + ",\"size\":" + size + "}";
    }

    /** A scene showing file fileId; orientation 1 is horizontal, 2 vertical. */
    public static String scene(int id, int order, int duration, int orientation, int isNotification, int fileId) {
        return "{\"externalId\":" + id + ",\"scene_id\":" + id + ",\"name\":\"Scene " + id + "\",\"order\":" + order
                + ",\"is_notification\":" + isNotification + ",\"is_debug\":false,\"duration\":" + duration
                + ",\"time_update\":1700000000,\"audio\":0,\"orientation\":" + orientation
                + ",\"html\":\"<html><body><img src=\\\"%%%" + fileId + "%%%\\\"></body></html>\"}";
    }

    public static String notification(int id, int sceneId, int needShow) {
        return "{\"externalId\":" + id + ",\"name\":\"Notice " + id + "\",\"scene_id\":" + sceneId + ",\"group_id\":5,"
                + "\"date_show\":\"2024-01-01 09:00:00\",\"time_show\":2,\"need_show\":" + needShow
                + ",\"updated_at\":\"2024-01-01 09:00:00\",\"owner_id\":1}";
    }

    /** Starts the app and the show for a player whose file holds the given JSON. */
    public ShowActivity start(String player) {
        Ui.launchPastIntro(host);
        host.runUntil("the player code", 10000, () -> !"0".equals(AnySignPreferences.getInstance().getPlayerCode()));
        code = AnySignPreferences.getInstance().getPlayerCode();
        player(player);
        host.runUntil("the show", 15000, () -> host.activity() instanceof ShowActivity && view() != null);
        return (ShowActivity) host.activity();
    }

    /** Writes (or rewrites) the server stand-in's file of this player; from here on requests() counts. */
    public void player(String json) {
        requestsMark = REQUESTS.length();
        StandIns.data("players/" + code + ".json", json, false);
    }

    /** The server stand-in's requests since the player file was last written, as "GET host /path?query". */
    public List<String> requests() {
        List<String> lines = new ArrayList<>();
        try {
            byte[] all = Files.readAllBytes(REQUESTS.toPath());
            for (String line : new String(all, (int) requestsMark, all.length - (int) requestsMark, StandardCharsets.UTF_8).split("\n")) {
                if (line.contains(" ")) lines.add(line.substring(line.indexOf(' ') + 1, line.lastIndexOf(" auth=")));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return lines;
    }

    /** Runs the host until the condition holds, the scene page shown and each one loaded later reporting ready. */
    public void playUntil(String what, long millis, BooleanSupplier condition) {
        String[] last = {null};
        host.runUntil(what, millis, () -> {
            String now = url();
            if (now != null && !now.equals(last[0]) && now.contains("SHOW-SCENE?")) {
                page().sceneReady("{\"sceneId\":" + now.substring(now.indexOf('?') + 1, now.indexOf('#')) + "}");
            }
            last[0] = now;
            return condition.getAsBoolean();
        });
    }

    public boolean showing(int sceneId) {
        return url() != null && url().startsWith("http://content-host.example/SHOW-SCENE?" + sceneId + "#");
    }

    public XWalkView view() {
        return host.activity() == null ? null : host.activity().findViewById(R.id.xWalkView);
    }

    public String url() {
        return view() == null ? null : view().getUrl();
    }

    /** What the web view stand-in was served for its last load (null when it loads the URL itself). */
    public String served() throws Exception {
        XWalkWebResourceResponse response = response();
        return response == null ? null : IOUtils.toString(response.getData(), StandardCharsets.UTF_8);
    }

    /** The response the web view stand-in keeps from its last load; each load gives a new one. */
    public XWalkWebResourceResponse response() {
        return (XWalkWebResourceResponse) field(view(), "mResponse");
    }

    /** The JavaScript interface ShowActivity gave the web view, as the scene page calls it. */
    @SuppressWarnings("unchecked")
    public ShowActivity.JavascriptInterface page() {
        return (ShowActivity.JavascriptInterface) ((Map<String, Object>) field(view(), "mJavascriptInterfaces")).get("AndroidInterface");
    }

    private static Object field(Object of, String name) {
        try {
            Field field = of.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(of);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
