/*
 * Reads and writes rows of the resourses table, turning each row into a File DTO and back. Every
 * read goes through requestImplement, which walks a cursor over the database handle returned by
 * DataBaseHelper.getMyDataBase and builds one File per row. Writes copy DTO fields into
 * ContentValues and call insert, update or delete on that same handle. The handle is set only when
 * dbSystemStart opens the database, so these calls depend on that having run first.
 */
package com.pririvex.anysign.anysignjs.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.pririvex.anysign.anysignjs.database.ITablFileManagers;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.retrofit.DTO.File;

import java.util.ArrayList;

public class FileModel extends CommonTableHelper implements ITablFileManagers {

    private static final String KEY_ROW_NAME = "holder";
    private static final String KEY_ROW_FILE_ID = "file_id";
    private static final String KEY_ROW_OUT_URL = "out_url";
    private static final String KEY_ROW_INPUT_URL = "input_url";
    private static final String KEY_ROW_TIME_UPDATE = "time_update";
    private static final String KEY_ROW_EXTERNAL_ID = "external_id";
    private static final String KEY_ROW_ORDER_RES = "order_res";


    /**
     * Sets the inherited helper and table name. Every statement below builds its SQL from
     * TABLE_NAME, so both must be set before any call.
     */
    public FileModel(DataBaseHelper dbHelper) {
        this.dbHelper = dbHelper;
        TABLE_NAME = "resourses";
    }

    @Override
    public ArrayList<File> getAllData() {
        ArrayList<File> files = new ArrayList<>();
        try {
            // A failing query is logged and swallowed, so an empty list can mean either an empty
            // table or a failed read.
            requestImplement("SELECT * FROM " + TABLE_NAME, files);
        } catch (SQLiteException e) {
            Log.e("ANYSIGN", getClass().getName() + " : " + e.getMessage());
        }
        return files;
    }

    public File getFileByFileUrl(String fileUrl) {
        ArrayList<File> files = new ArrayList<>();
        try {
            // The URL is bound as an argument. Only the first matching row is returned, and null
            // when none matches or the query fails.
            requestImplement("SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_ROW_OUT_URL + "=?", new String[]{fileUrl}, files);
        } catch (SQLiteException e) {
            Log.e("ANYSIGN", getClass().getName() + " : " + e.getMessage());
        }
        return files.isEmpty() ? null : files.get(0);
    }

    public int saveData(File file) {
        ContentValues cv = new ContentValues();
        // The file name goes into the holder column and the URL into out_url.
        cv.put(KEY_ROW_NAME, file.getName());
        cv.put(KEY_ROW_OUT_URL, file.getUrl());
        cv.put(KEY_ROW_INPUT_URL, file.getInputUrl());
        cv.put(KEY_ROW_TIME_UPDATE, file.getTimeUpdate());
        cv.put(KEY_ROW_EXTERNAL_ID, file.getExternalId());
        // insert gives the new row id, or -1 on failure, narrowed here from long to int.
        return (int) (dbHelper.getMyDataBase().insert(TABLE_NAME, null, cv));
    }

    @Override
    public boolean deleteRow(int id, String file) {
        // The file on disk is removed first, and a null or empty path skips that step. The row is
        // deleted below whether or not the file delete succeeded.
        if (file != null && !file.isEmpty()) {
            java.io.File fileObj = new java.io.File(file);
            boolean deleted = fileObj.delete();
            if (!deleted)
                Log.d("ANYSIGN", "Не удалось удалить файл: " + fileObj);
            else
                Log.d("ANYSIGN", "Файл успешно удален: " + fileObj);
        }
        return dbHelper.getMyDataBase().delete(TABLE_NAME, "id=" + id, null) > 0;
    }

    public boolean deleteRow(int id) {
        return dbHelper.getMyDataBase().delete(TABLE_NAME, "id=" + id, null) > 0;
    }

    public int uploadData(File file) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_ROW_NAME, file.getName());
        cv.put(KEY_ROW_OUT_URL, file.getUrl());
        cv.put(KEY_ROW_INPUT_URL, file.getInputUrl());
        cv.put(KEY_ROW_TIME_UPDATE, file.getTimeUpdate());
        cv.put(KEY_ROW_EXTERNAL_ID, file.getExternalId());
        // Targets the row whose id equals the DTO's internal id: for example, 7 gives the clause
        // id=7. The return value is the number of rows changed, so 0 means no row has that id.
        return dbHelper.getMyDataBase().update(TABLE_NAME, cv, "id=" + file.getInternalId(), null);
    }

    public boolean updateExternalId(String file, int externalId) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_ROW_EXTERNAL_ID, externalId);
        // Rows are matched by out_url rather than id, so every row sharing that URL receives the
        // new external id.
        int status = dbHelper.getMyDataBase().update(TABLE_NAME, cv, KEY_ROW_OUT_URL + "=?", new String[]{String.valueOf(file)});
        return status > 0;
    }

    private ArrayList<File> requestImplement(String request, ArrayList<File> files) {
        return requestImplement(request, null, files);
    }

    private ArrayList<File> requestImplement(String request, String[] selectionArgs, ArrayList<File> files) {
        Cursor cursor = dbHelper.getMyDataBase().rawQuery(request, selectionArgs);
        if (cursor != null) {
            cursor.moveToFirst();
            // The cursor advances once per pass, so each of the getCount rows is read exactly
            // once. With no rows the loop is skipped and the list passed in comes back unchanged.
            for (int i = 0; i < cursor.getCount(); i++) {
                File file = new File();
                file.setInternalId(cursor.getInt(cursor.getColumnIndex("id")));
                file.setName(cursor.getString(cursor.getColumnIndex(KEY_ROW_NAME)));
                file.setUrl(cursor.getString(cursor.getColumnIndex(KEY_ROW_OUT_URL)));
                file.setInputUrl(cursor.getString(cursor.getColumnIndex(KEY_ROW_INPUT_URL)));
                file.setTimeUpdate(cursor.getLong(cursor.getColumnIndex(KEY_ROW_TIME_UPDATE)));
                file.setExternalId(cursor.getInt(cursor.getColumnIndex(KEY_ROW_EXTERNAL_ID)));
                files.add(file);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return files;
    }
}
