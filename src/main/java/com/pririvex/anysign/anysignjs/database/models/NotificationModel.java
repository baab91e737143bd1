/*
 * Keeps Notification records in the notifications table, with each row holding a name, a scene id,
 * show date and time, a need_show flag and an update stamp. Reads run SQL through
 * requestImplement, which builds one Notification per cursor row and appends it to the caller's
 * list. The single-row and active-only lookups filter that same path. Writes call insert, update
 * or delete on the database handle held by DataBaseHelper.
 */
package com.pririvex.anysign.anysignjs.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.retrofit.DTO.Notification;

import java.util.ArrayList;

public class NotificationModel extends CommonTableHelper {

    private static final String KEY_ROW_NAME = "name";
    private static final String KEY_ROW_SCENE_ID = "scene_id";
    private static final String KEY_ROW_DATE_SHOW = "date_show";
    private static final String KEY_ROW_TIME_SHOW = "time_show";
    private static final String KEY_ROW_UPDATED_AT = "updated_at";
    private static final String KEY_ROW_NEED_SHOW = "need_show";

    public NotificationModel(DataBaseHelper dbHelper) {
        this.dbHelper = dbHelper;
        // Sets the inherited helper and the table name that all statements below are built from.
        TABLE_NAME = "notifications";
    }

    public ArrayList<Notification> getAllData() {
        ArrayList<Notification> notifications = new ArrayList<>();
        try {
            // Query errors are logged and swallowed, leaving an empty list.
            requestImplement("SELECT * FROM " + TABLE_NAME, notifications);
        } catch (SQLiteException e) {
            Log.e("ANYSIGN", getClass().getName() + " : " + e.getMessage());
        }
        return notifications;
    }

    public int saveData(Notification notification) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_ROW_NAME, notification.getName());
        cv.put(KEY_ROW_SCENE_ID, notification.getSceneId());
        cv.put(KEY_ROW_DATE_SHOW, notification.getDateShow());
        cv.put(KEY_ROW_TIME_SHOW, notification.getTimeShow());
        cv.put(KEY_ROW_NEED_SHOW, notification.getNeedShow());
        cv.put(KEY_ROW_UPDATED_AT, notification.getUpdatedAt());
        // Returns the new row id, or -1 when the insert fails.
        return (int) dbHelper.getMyDataBase().insert(TABLE_NAME, null, cv);
    }

    public boolean deleteRow(int id) {
        return dbHelper.getMyDataBase().delete(TABLE_NAME, "id=" + id, null) > 0;
    }

    public Notification getNotificationById(int id) {
        ArrayList<Notification> notifications = new ArrayList<>();
        try {
            // Looks the row up by primary key. The result is null when no row has that id or the
            // query fails.
            requestImplement("SELECT * FROM " + TABLE_NAME + " WHERE id=" + id, notifications);
        } catch (SQLiteException e) {
            Log.e("ANYSIGN", getClass().getName() + " : " + e.getMessage());
        }
        return notifications.isEmpty() ? null : notifications.get(0);
    }

    public ArrayList<Notification> getActiveNotifications() {
        ArrayList<Notification> notifications = new ArrayList<>();
        try {
            // A row counts as active when need_show is above zero: a stored 1 is included, while 0
            // or a negative value is not.
            requestImplement("SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_ROW_NEED_SHOW + " > 0", notifications);
        } catch (SQLiteException e) {
            Log.e("ANYSIGN", getClass().getName() + " : " + e.getMessage());
        }
        // Unlike getAllData, an empty result yields null rather than an empty list, so callers
        // must check for null.
        return notifications.isEmpty() ? null : notifications;
    }

    public int uploadData(Notification notification) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_ROW_NAME, notification.getName());
        cv.put(KEY_ROW_SCENE_ID, notification.getSceneId());
        cv.put(KEY_ROW_DATE_SHOW, notification.getDateShow());
        cv.put(KEY_ROW_TIME_SHOW, notification.getTimeShow());
        cv.put(KEY_ROW_NEED_SHOW, notification.getNeedShow());
        cv.put(KEY_ROW_UPDATED_AT, notification.getUpdatedAt());
        // Matches on the DTO's internal id and returns the count of rows changed, 0 when none
        // matched.
        return dbHelper.getMyDataBase().update(TABLE_NAME, cv, "id=" + notification.getInternalId(), null);
    }

    private ArrayList<Notification> requestImplement(String request, ArrayList<Notification> notifications) {
        Cursor cursor = dbHelper.getMyDataBase().rawQuery(request, null);
        if (cursor != null) {
            cursor.moveToFirst();
            // The cursor moves one row per pass, so each of the getCount rows is read once. With
            // no rows nothing is appended.
            for (int i = 0; i < cursor.getCount(); i++) {
                // date_show and updated_at are read as strings, while time_show and need_show are
                // read as ints.
                Notification notification = new Notification()
                        .withInternalId(cursor.getInt(cursor.getColumnIndex("id")))
                        .withName(cursor.getString(cursor.getColumnIndex(KEY_ROW_NAME)))
                        .withSceneId(cursor.getInt(cursor.getColumnIndex(KEY_ROW_SCENE_ID)))
                        .withDateShow(cursor.getString(cursor.getColumnIndex(KEY_ROW_DATE_SHOW)))
                        .withTimeShow(cursor.getInt(cursor.getColumnIndex(KEY_ROW_TIME_SHOW)))
                        .withNeedShow(cursor.getInt(cursor.getColumnIndex(KEY_ROW_NEED_SHOW)))
                        .withUpdatedAt(cursor.getString(cursor.getColumnIndex(KEY_ROW_UPDATED_AT)));
                notifications.add(notification);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return notifications;
    }
}
