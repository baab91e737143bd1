/*
 * Stores and loads Scene records in the SQLite table "scenes" through the database held by
 * dbHelper. Each read builds a SELECT sorted by order_scenes ascending and hands it to
 * requestImplement, which turns every cursor row into a Scene. Writes copy a Scene's fields into
 * column values, either for an insert or for an update keyed by the internal id.
 */
package com.pririvex.anysign.anysignjs.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.pririvex.anysign.anysignjs.database.ITablScenesManagers;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.retrofit.DTO.Scene;

import java.util.ArrayList;

public class ScenesModel extends CommonTableHelper implements ITablScenesManagers {
    /**
     * Column names shared by the cursor reads in requestImplement and the ContentValues written by
     * saveData and uploadData; the row key is written as the literal "id" instead.
     */
    private static final String KEY_ROW_EXTERNAL_ID = "externalId";

    private static final String KEY_ROW_NAME = "name";
    private static final String KEY_ROW_CONTENT = "content";

    private static final String KEY_ROW_AUDIO = "audio";

    private static final String KEY_ROW_NOTIFICATION = "is_notification";

    private static final String KEY_ORDER_SCENES = "order_scenes";
    private static final String KEY_ORDER_TIMEUPDATE = "time_update";
    private static final String KEY_ORDER_DURATION = "duration";

    public ScenesModel(DataBaseHelper dbHelper) {
        this.dbHelper = dbHelper;
        TABLE_NAME = "scenes";
    }

    @Override
    public ArrayList<Scene> getAllData() {
        ArrayList<Scene> datas = new ArrayList<>();
        // A SQLiteException is logged and swallowed, so the caller gets an empty list, or only the
        // rows mapped before the failure.
        final String query = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + KEY_ORDER_SCENES + "  asc";
        try {
            requestImplement(query, datas);
        } catch (SQLiteException e) {
            Log.e("ANYSIGN", getClass().getName() + " : " + e.getMessage());
        }
        return datas;
    }

    public Scene getSceneById(int id) {
        // Matches id against the order_scenes column, not the id column used by deleteRow and
        // uploadData; returns the first match or null.
        ArrayList<Scene> sDatas = getDatas(KEY_ORDER_SCENES + "=" + id);
        if (!sDatas.isEmpty())
            return sDatas.get(0);
        return null;
    }

    public Scene getSceneByExternalId(int externalId, int isNotification) {
        // Both values must match, so a row with the same external id but the other flag value is
        // not returned.
        ArrayList<Scene> sDatas = getDatas(KEY_ROW_EXTERNAL_ID + "=" + externalId + " AND " + KEY_ROW_NOTIFICATION + "=" + isNotification);
        if (!sDatas.isEmpty())
            return sDatas.get(0);
        return null;
    }

    public boolean deleteRow(int id) {
        // True only when at least one row with that internal id was removed.
        return dbHelper.getMyDataBase().delete(TABLE_NAME, "id=" + id, null) > 0;
    }

    public ArrayList<Scene> getDatas(String where) {
        ArrayList<Scene> datas = new ArrayList<>();
        // The where text goes in verbatim between WHERE and ORDER BY, so it must be a complete
        // SQLite condition with string values already quoted; an empty or invalid clause raises
        // SQLiteException, which is logged and yields an empty list.
        final String query = "SELECT * FROM  " + TABLE_NAME + " WHERE " + where + " ORDER BY " + KEY_ORDER_SCENES + "  asc";
        try {
            requestImplement(query, datas);
        } catch (SQLiteException e) {
            Log.e("ANYSIGN", getClass().getName() + " : " + e.getMessage());
        }
        return datas;
    }

    /**
     * The internal id is not written, so SQLite assigns it; insert returns that row id as a long,
     * narrowed to int here, or -1 when the insert fails.
     */
    public int saveData(Scene scene) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_ROW_NAME, scene.getName());
        cv.put(KEY_ROW_CONTENT, scene.getHtml());
        cv.put(KEY_ROW_EXTERNAL_ID, scene.getScene_id());
        cv.put(KEY_ORDER_DURATION, scene.getDuration());
        cv.put(KEY_ORDER_TIMEUPDATE, scene.getTimeUpdate());
        cv.put(KEY_ROW_NOTIFICATION, scene.getIsNotification());
        cv.put(KEY_ORDER_SCENES, scene.getOrder());
        cv.put(KEY_ROW_AUDIO, scene.getAudio());
        return (int) dbHelper.getMyDataBase().insert(TABLE_NAME, null, cv);
    }

    /**
     * Writes the same eight columns as saveData and returns how many rows changed, so 0 means no
     * row had the scene's internal id.
     */
    public int uploadData(Scene scene) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_ROW_NAME, scene.getName());
        cv.put(KEY_ROW_CONTENT, scene.getHtml());
        cv.put(KEY_ROW_EXTERNAL_ID, scene.getScene_id());
        cv.put(KEY_ORDER_DURATION, scene.getDuration());
        cv.put(KEY_ORDER_TIMEUPDATE, scene.getTimeUpdate());
        cv.put(KEY_ROW_NOTIFICATION, scene.getIsNotification());
        cv.put(KEY_ORDER_SCENES, scene.getOrder());
        cv.put(KEY_ROW_AUDIO, scene.getAudio());
        return dbHelper.getMyDataBase().update(TABLE_NAME, cv, "id=" + scene.getInternalId(), null);
    }

    /**
     * Appends one Scene per row to the caller's list and returns that same list; an empty result
     * has count 0 and adds nothing.
     */
    private ArrayList<Scene> requestImplement(String query, ArrayList<Scene> listData) {
        Cursor cursor = dbHelper.getMyDataBase().rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                Scene scene = new Scene()
                        .withInternalId(cursor.getInt(cursor.getColumnIndex("id")))
                        .withName(cursor.getString(cursor.getColumnIndex(KEY_ROW_NAME)))
                        .withHtml(cursor.getString(cursor.getColumnIndex(KEY_ROW_CONTENT)))
                        .withExternalId(cursor.getInt(cursor.getColumnIndex(KEY_ROW_EXTERNAL_ID)))
                        .withOrder(cursor.getInt(cursor.getColumnIndex(KEY_ORDER_SCENES)))
                        .withDuration(cursor.getInt(cursor.getColumnIndex(KEY_ORDER_DURATION)))
                        .withTimeUpdate(cursor.getInt(cursor.getColumnIndex(KEY_ORDER_TIMEUPDATE)))
                        .withIsNotification(cursor.getInt(cursor.getColumnIndex(KEY_ROW_NOTIFICATION)));
                // saveData and uploadData write audio and the external id from these fields.
                scene.setAudio(cursor.getInt(cursor.getColumnIndex(KEY_ROW_AUDIO)));
                scene.setScene_id(scene.getExternalId());
                listData.add(scene);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return listData;
    }
}
