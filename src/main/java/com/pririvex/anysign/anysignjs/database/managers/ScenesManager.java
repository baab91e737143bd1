/*
 * Stores downloaded scenes in a database table and rewrites each scene's HTML so its file
 * placeholders and local paths point to on-device files. It also writes each scene's HTML to a
 * file, stores a per-scene URI and orientation in preferences, and builds a volatile array of
 * show-ready scenes for a rotating cursor. The usual path is updateSceneModel, then
 * writeScenesHtmlFiles, then setScenesForShow, because createSceneForShow reads the "scene_uri_"
 * and "scene_is_vertical-" preferences the first two save. getSceneForShow then steps through the
 * array with a shared atomic index.
 */
package com.pririvex.anysign.anysignjs.database.managers;

import android.content.Context;
import android.util.Base64;

import com.pririvex.anysign.anysignjs.database.ITablScenesManagers;
import com.pririvex.anysign.anysignjs.database.models.DataBaseHelper;
import com.pririvex.anysign.anysignjs.database.models.ScenesModel;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.helpers.Misc;
import com.pririvex.anysign.anysignjs.network.xwalk.AnysignResourceClient;
import com.pririvex.anysign.anysignjs.retrofit.DTO.AnySignData;
import com.pririvex.anysign.anysignjs.retrofit.DTO.File;
import com.pririvex.anysign.anysignjs.retrofit.DTO.LocalFile;
import com.pririvex.anysign.anysignjs.retrofit.DTO.Scene;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

public class ScenesManager extends CommonManager implements ITablScenesManagers {

    /**
     * In scene HTML, a placeholder is a file's external id wrapped on both sides by this marker,
     * such as "%%%12%%%".
     */
    private static final String placeholderBorder = "%%%";
    private final static String[] imageFormats = new String[]{".png", ".jpg", ".jpeg"};

    /**
     * Shared cursor into scenesForShowArray; refreshCurrentIndex resets it and getSceneForShow
     * advances or wraps it.
     */
    private final AtomicInteger curSceneIndex = new AtomicInteger(0);
    /**
     * Volatile, so a newly assigned array is seen by reader threads as a whole.
     */
    private volatile SceneForShow[] scenesForShowArray = null;

    public ScenesManager(DataBaseHelper dataBaseHelper){
        super(new ScenesModel(dataBaseHelper));
    }

    private static String replaceFilesUrlInHTML(String html, List<File> files)
    {
        if(files.isEmpty()){
            Log.d("ANYSIGN", "Scene html prepare, files for replace is empty!");
            return html;
        }
        String htmlNew = html + "";
        for (File f: files)
        {
            String replaceByUrl = "";
            if ((f.getInputUrl() != null) && !f.getInputUrl().isEmpty()) {
                replaceByUrl = "file:///";
                replaceByUrl += f.getInputUrl().replaceFirst("^/+", "");
                replaceByUrl += "?v=" + f.getTimeUpdate();
            }
            else{
                if(isImage(f.getUrl())) {
                    replaceByUrl = "file:///android_asset/image_not_found.png";
                }
                else{
                    Log.e("ANYSIGN", "Scene html prepare, empty file getInputUrl() - " + f.getUrl());
                    continue;
                }
            }
            // replaceAll takes the placeholder as a regex pattern, while replaceLocalFiles below
            // uses a literal replace.
            htmlNew = htmlNew.replaceAll(placeholderBorder + f.getExternalId() + placeholderBorder, replaceByUrl);
        }

        if(htmlNew.equals(html))
            Log.w("ANYSIGN", "Scene html prepare, result html is equals source");

        return htmlNew;
    }

    private static String replaceLocalFiles(String html, List<LocalFile> files)
    {
        String htmlNew = html + "";
        Log.d("ANYSIGN", "ScenesManager.replaceLocalFiles");
        for (LocalFile f: files)
        {
            // Local files without a data path are skipped, and their original path stays in the
            // HTML.
            if(f.getPathInData() != null)
                htmlNew = htmlNew.replace(f.getPath(), f.getPathInData() + "?v=" + f.getTimeUpdate());
        }
        if(htmlNew.equals(html))
            Log.d("ANYSIGN", "Scene html prepare(localFiles), result html is equals source");
        return htmlNew;
    }

    /**
     * Matches an extension anywhere in the name, not only at the end, so "x.png.txt" counts as an
     * image.
     */
    private static boolean isImage(String name){
        for (String extension : imageFormats) {
            if(name.contains(extension)){
                return true;
            }
        }
        return false;
    }

    /**
     * Immutable snapshot of a scene for display. The two volatile flags are its only mutable
     * fields, so a write from one thread is visible to others.
     */
    public static class SceneForShow {

        public final int id;
        public final boolean vertical;
        public final String name;
        public final String uri;
        public final int duration;
        public final boolean isNotification;

        public volatile boolean isSceneReady = false;
        public volatile boolean isSceneError = false;

        private SceneForShow(int id, boolean vertical, String name, String uri, int duration, boolean isNotification) {
            this.id = id;
            this.vertical = vertical;
            this.name = name;
            this.uri = uri;
            this.duration = duration;
            this.isNotification = isNotification;
        }
    }

    public void refreshCurrentIndex()
    {
        Log.d("ANYSIGN", "ScenesManager.refreshCurrentIndex");
        curSceneIndex.set(0);
    }

    public Scene getSceneById(int internalId) {
        return getSceneModelManager().getSceneById(internalId);
    }

    public Scene getSceneByExternalId(int externalId) {
        return getSceneModelManager().getSceneByExternalId(externalId, 0);
    }
    /**
     * Returns null when no row matches; otherwise builds the snapshot from the stored scene and
     * its saved preferences.
     */
    public SceneForShow getNotifySceneByExternalId(int externalId) {
        Scene scene = getSceneModelManager().getSceneByExternalId(externalId, 1);
        if (null == scene)
            return null;
        AnySignPreferences preferences = AnySignPreferences.getInstance();
        return createSceneForShow(scene, preferences);
    }

    @Override
    public ArrayList<Scene> getAllData() {
        return getSceneModelManager().getAllData();
    }

    public ArrayList<Scene> getAllNotNotificationScene(){
        return getSceneModelManager().getDatas("is_notification=0");
    }

    public boolean deleteRow(int internalId) {
        Log.d("ANYSIGN", "DELETESCENES" + internalId);
        return getSceneModelManager().deleteRow(internalId);
    }

    public void uploadData(Scene scene) {
        getSceneModelManager().uploadData(scene);
    }

    /**
     * An internal id of 0 marks a scene not yet stored: it is inserted and given the id the insert
     * returns, while any other id updates the existing row.
     */
    public void saveData(Scene scene) {
        if(scene.getInternalId() != 0){
            getSceneModelManager().uploadData(scene);
        }else{
            scene.setInternalId(getSceneModelManager().saveData(scene));
        }
    }

    private ScenesModel getSceneModelManager(){
        return (ScenesModel) table;
    }

    /**
     * Clears the table first, so only scenes from this data remain. File placeholders are replaced
     * before local paths, and each scene's orientation is saved under its id for
     * createSceneForShow.
     */
    public void updateSceneModel(AnySignData data, AnySignPreferences preferences){
        ArrayList<File> files = data.getFiles();
        ArrayList<LocalFile> localFiles = data.getLocalFiles();
        getSceneModelManager().clearTable();
        for(Scene scene : data.getScenes()) {
            scene.setHtml(replaceFilesUrlInHTML(scene.getHtml(), files));
            scene.setHtml(replaceLocalFiles(scene.getHtml(), localFiles));
            saveData(scene);
            preferences.saveData("scene_is_vertical-" + scene.getId(), scene.isVertical());
        }

    }

    /**
     * The URI is the scene API base, "?", the external id, "#", then the file's absolute path in
     * URL-safe Base64. The URI is stored even when the write fails.
     */
    public void writeScenesHtmlFiles(Context context, AnySignPreferences preferences) {
        ArrayList<Scene> scenes = getAllData();
        for (Scene scene : scenes) {
            String html = scene.getHtml();
            java.io.File file = new java.io.File(Misc.getDownloadsAnysignFolder(context),"scene"+scene.getId()+".html");
            try {
                FileUtils.write(file, html, StandardCharsets.UTF_8);
            } catch (IOException e) {
                Log.e("ANYSIGN", "Failed to write scene html: " + e.getMessage());
            }
            String url = AnysignResourceClient.API_SCENE_URI_BASE + "?" + scene.getExternalId() + "#" + Base64.encodeToString(file.getAbsolutePath().getBytes(), Base64.URL_SAFE);
            preferences.saveStrData("scene_uri_" + scene.getId(), url);
        }
    }

    public SceneForShow getSceneForShow(boolean switchToNext){
        // Read once: another thread may replace the array while this runs.
        final SceneForShow[] scenesForShow = scenesForShowArray;
        if(scenesForShow == null || scenesForShow.length == 0) {
            Log.w("ANYSIGN_EXTRA_DBG", "getSceneForShow scenesForShow.isEmpty()");
            return null;
        }
        // With 3 scenes and index 2, switching to the next gives 3, which is past the end, so the
        // cursor wraps to 0. The same reset covers an index left over from a longer earlier array.
        int curIndex = switchToNext ? curSceneIndex.incrementAndGet() : curSceneIndex.get();
        if(scenesForShow.length <= curIndex){
            //Переброс индекса на начало, если был достигнут конечный массив
            curSceneIndex.set(0);
            curIndex = 0;
        }
        return scenesForShow[curIndex];
    }

    public void clearScenesTable(){
        Log.d("ANYSIGN", "Clearing scenes table!");
        getSceneModelManager().clearTable();
        clearScenesForShow();
    }

    /**
     * An empty array rather than null, so getSceneForShow returns null until setScenesForShow runs
     * again.
     */
    public void clearScenesForShow(){
        scenesForShowArray = new SceneForShow[0];
    }

    /**
     * Only non-notification scenes enter the rotation. An empty result still publishes an empty
     * array and replaces the old one.
     */
    public void setScenesForShow(AnySignPreferences preferences){
        ArrayList<Scene> scenes = getAllNotNotificationScene();
        // Filled before it is published, so readers never see an unfilled slot.
        final SceneForShow[] scenesForShow = new SceneForShow[scenes.size()];
        if(scenes == null || scenes.isEmpty()) {
            scenesForShowArray = scenesForShow;
            return;
        }
        int i = 0;
        for(Scene scene : scenes){
            scenesForShow[i] = createSceneForShow(scene, preferences);
            i++;
        }
        scenesForShowArray = scenesForShow;
    }

    /**
     * When two scenes share an external id, the later one in the list overwrites the earlier.
     */
    private static HashMap<Integer, Scene> list2map(List<Scene> list){
        HashMap<Integer, Scene> resultMap = new HashMap<>(list.size());
        for(Scene scene : list){
            resultMap.put(scene.getExternalId(), scene);
        }
        return resultMap;
    }

    /**
     * The URI is present only if writeScenesHtmlFiles has already run for this scene id, and a
     * stored notification value above zero marks a notification scene.
     */
    private static SceneForShow createSceneForShow(Scene scene, AnySignPreferences preferences) {
        boolean isVertical = preferences.getOptionBoolean("scene_is_vertical-" + scene.getId());
        String uri = preferences.getOptionString("scene_uri_" + scene.getId());
        return new SceneForShow(scene.getId(), isVertical, scene.getName(), uri, scene.getDuration(), scene.getIsNotification() > 0);
    }

    /**
     * Copies onto a Scene the same two saved preferences that createSceneForShow reads.
     */
    public static void setSceneAttrsFromPrefs(Scene scene, AnySignPreferences preferences) {
        boolean isVertical = preferences.getOptionBoolean("scene_is_vertical-" + scene.getId());
        String uri = preferences.getOptionString("scene_uri_" + scene.getId());
        scene.setIsVertical(isVertical);
        scene.setUri(uri);
    }
}
