/*
 * Stores HdmiIN records in the hdmi table, where each row holds a rectangle, a scene id, a camera
 * id and an update time. On write, the rectangle's Coords object is flattened into the x, y, w and
 * h columns. On read it is rebuilt as a nested Coords. Reads go through requestImplement, which
 * turns each cursor row into an HdmiIN. Writes call insert, update or delete on the database
 * handle held by DataBaseHelper.
 */
package com.pririvex.anysign.anysignjs.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.retrofit.DTO.Coords;
import com.pririvex.anysign.anysignjs.retrofit.DTO.HdmiIN;

import java.util.ArrayList;

public class HDMIModel extends CommonTableHelper {

    private static final String KEY_ROW_X = "x";
    private static final String KEY_ROW_Y = "y";
    private static final String KEY_ROW_W = "w";
    private static final String KEY_ROW_H = "h";
    private static final String KEY_ROW_SCENE_ID = "scene_id";
    private static final String KEY_ROW_TIME_UPDATE = "time_update";
    private static final String KEY_ROW_CAMERA_ID = "camera_id";

    /**
     * Sets the inherited helper and the table name that every statement below uses.
     */
    public HDMIModel(DataBaseHelper dbHelper) {
        this.dbHelper = dbHelper;
        TABLE_NAME = "hdmi";
    }

    public ArrayList<HdmiIN> getAllData() {

        ArrayList<HdmiIN> hdmis = new ArrayList<>();
        try {
            // Query errors are logged and swallowed, so an empty list may mean no rows or a failed
            // read.
            requestImplement("SELECT * FROM " + TABLE_NAME, hdmis);
        } catch (SQLiteException e) {
            Log.e("ANYSIGN", getClass().getName() + " : " + e.getMessage());
        }
        return hdmis;
    }

    public ArrayList<HdmiIN> getAllDataForScene(int sceneID) {

        ArrayList<HdmiIN> hdmis = new ArrayList<>();
        try {
            // Keeps only rows for the given scene: for example, 3 gives WHERE scene_id=3.
            requestImplement("SELECT * FROM " + TABLE_NAME + " WHERE scene_id=" + sceneID, hdmis);
        } catch (SQLiteException e) {
            Log.e("ANYSIGN", getClass().getName() + " : " + e.getMessage());
        }
        return hdmis;
    }

    public int saveData(HdmiIN hdmiIN) {
        ContentValues cv = new ContentValues();
        // getCoords() is dereferenced for each of the four rectangle values, so the DTO must carry
        // a Coords object.
        cv.put(KEY_ROW_X, hdmiIN.getCoords().getX());
        cv.put(KEY_ROW_Y, hdmiIN.getCoords().getY());
        cv.put(KEY_ROW_W, hdmiIN.getCoords().getW());
        cv.put(KEY_ROW_H, hdmiIN.getCoords().getH());
        cv.put(KEY_ROW_SCENE_ID, hdmiIN.getSceneId());
        cv.put(KEY_ROW_TIME_UPDATE, hdmiIN.getTimeUpdate());
        cv.put(KEY_ROW_CAMERA_ID, hdmiIN.getCameraId());
        // Returns the new row id, or -1 if the insert fails.
        return (int) dbHelper.getMyDataBase().insert(TABLE_NAME, null, cv);
    }

    public boolean deleteRow(int id) {
        return dbHelper.getMyDataBase().delete(TABLE_NAME, "id=" + id, null) > 0;
    }

    public int uploadData(HdmiIN hdmiIN) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_ROW_X, hdmiIN.getCoords().getX());
        cv.put(KEY_ROW_Y, hdmiIN.getCoords().getY());
        cv.put(KEY_ROW_W, hdmiIN.getCoords().getW());
        cv.put(KEY_ROW_H, hdmiIN.getCoords().getH());
        cv.put(KEY_ROW_SCENE_ID, hdmiIN.getSceneId());
        cv.put(KEY_ROW_TIME_UPDATE, hdmiIN.getTimeUpdate());
        cv.put(KEY_ROW_CAMERA_ID, hdmiIN.getCameraId());
        // The row is matched by the DTO's internal id. The result is the count of rows changed, 0
        // when no row has that id.
        return dbHelper.getMyDataBase().update(TABLE_NAME, cv, "id=" + hdmiIN.getInternalId(), null);
    }

    private ArrayList<HdmiIN> requestImplement(String request, ArrayList<HdmiIN> hdmis) {
        Cursor cursor = dbHelper.getMyDataBase().rawQuery(request, null);
        if (cursor != null) {
            // With an empty result getCount is 0, so the loop never runs and the list stays as
            // passed in.
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                // Each value is read from the column found by name in the current row. The four
                // rectangle columns are gathered back into one Coords.
                HdmiIN hdmi = new HdmiIN()
                        .withInternalId(cursor.getInt(cursor.getColumnIndex("id")))
                        .withSceneId(cursor.getInt(cursor.getColumnIndex(KEY_ROW_SCENE_ID)))
                        .withTimeUpdate(cursor.getInt(cursor.getColumnIndex(KEY_ROW_TIME_UPDATE)))
                        .withCoords(new Coords()
                                .withX(cursor.getInt(cursor.getColumnIndex(KEY_ROW_X)))
                                .withY(cursor.getInt(cursor.getColumnIndex(KEY_ROW_Y)))
                                .withW(cursor.getInt(cursor.getColumnIndex(KEY_ROW_W)))
                                .withH(cursor.getInt(cursor.getColumnIndex(KEY_ROW_H)))
                        )
                        .withCameraId(cursor.getInt(cursor.getColumnIndex(KEY_ROW_CAMERA_ID)));
                hdmis.add(hdmi);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return hdmis;
    }
}
