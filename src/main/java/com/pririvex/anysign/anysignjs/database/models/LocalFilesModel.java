/*
 * Maps LocalFile DTOs to rows of the local_files table and back, using the database handle held by
 * DataBaseHelper. Writes copy the DTO's fields into ContentValues, either for an insert or for an
 * update keyed on the internal id. Reads pass through requestImplement, which builds one LocalFile
 * per cursor row.
 */
package com.pririvex.anysign.anysignjs.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.retrofit.DTO.LocalFile;

import java.util.ArrayList;

public class LocalFilesModel extends CommonTableHelper {

    private static final String KEY_ROW_NAME = "name";
    private static final String KEY_ROW_INPUT_URL = "path";
    private static final String KEY_ROW_TIME_UPDATE = "time_update";
    private static final String KEY_ROW_WEB_INDEX = "web_index";
    private static final String KEY_ROW_DIR = "dir";

    public LocalFilesModel(DataBaseHelper dbHelper) {
        this.dbHelper = dbHelper;
        TABLE_NAME = "local_files";
    }

    public ArrayList<LocalFile> getAllData() {
        ArrayList<LocalFile> localFiles = new ArrayList<>();
        try {
            // Errors are logged and swallowed, so callers receive an empty list on a failed read.
            requestImplement("SELECT * FROM " + TABLE_NAME, localFiles);
        } catch (SQLiteException e) {
            Log.e("ANYSIGN", getClass().getName() + " : " + e.getMessage());
        }
        return localFiles;
    }

    public int saveData(LocalFile file) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_ROW_NAME, file.getName());
        // The input URL is stored in the path column and the external id in web_index.
        // requestImplement reads both back from the same columns.
        cv.put(KEY_ROW_INPUT_URL, file.getInputUrl());
        cv.put(KEY_ROW_TIME_UPDATE, file.getTimeUpdate());
        cv.put(KEY_ROW_WEB_INDEX, file.getExternalId());
        cv.put(KEY_ROW_DIR, file.getDir());
        // Gives the new row id, or -1 when the insert fails.
        return (int) dbHelper.getMyDataBase().insert(TABLE_NAME, null, cv);
    }

    public boolean deleteRow(int id) {
        return dbHelper.getMyDataBase().delete(TABLE_NAME, "id=" + id, null) > 0;
    }

    public int uploadData(LocalFile file) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_ROW_NAME, file.getName());
        cv.put(KEY_ROW_INPUT_URL, file.getInputUrl());
        cv.put(KEY_ROW_TIME_UPDATE, file.getTimeUpdate());
        cv.put(KEY_ROW_WEB_INDEX, file.getExternalId());
        cv.put(KEY_ROW_DIR, file.getDir());
        // Updates the row whose id equals the DTO's internal id and returns how many rows changed.
        return dbHelper.getMyDataBase().update(TABLE_NAME, cv, "id=" + file.getInternalId(), null);
    }

    private ArrayList<LocalFile> requestImplement(String request, ArrayList<LocalFile> localFiles) {
        Cursor cursor = dbHelper.getMyDataBase().rawQuery(request, null);
        if (cursor != null) {
            cursor.moveToFirst();
            // One row is consumed per pass. An empty cursor has a count of 0, so nothing is added.
            for (int i = 0; i < cursor.getCount(); i++) {
                LocalFile localFile = new LocalFile();
                localFile.setInternalId(cursor.getInt(cursor.getColumnIndex("id")));
                localFile.setName(cursor.getString(cursor.getColumnIndex(KEY_ROW_NAME)));
                localFile.setInputUrl(cursor.getString(cursor.getColumnIndex(KEY_ROW_INPUT_URL)));
                localFile.setTimeUpdate(cursor.getInt(cursor.getColumnIndex(KEY_ROW_TIME_UPDATE)));
                localFile.setExternalId(cursor.getInt(cursor.getColumnIndex(KEY_ROW_WEB_INDEX)));
                localFile.setDir(cursor.getString(cursor.getColumnIndex(KEY_ROW_DIR)));
                localFiles.add(localFile);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return localFiles;
    }
}
