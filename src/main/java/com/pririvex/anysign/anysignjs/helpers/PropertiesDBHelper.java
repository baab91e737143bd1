/*
 * Stores named settings in a single SQLite table, where each row holds a text value plus an
 * integer copy parsed from it so callers can read either form. String-only inserts and updates
 * derive the integer through parseIntValue. Name lookups return a cursor already moved to its
 * first match, which getIntValue and getStringValue read by column position and then close. A
 * version bump, through onUpgrade, or a call to resetDataBase drops and recreates the table,
 * discarding every stored row.
 */
package com.pririvex.anysign.anysignjs.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PropertiesDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "properties.sqlite";
    /**
     * Raising this makes onUpgrade run on the next open, which drops the table and loses all
     * stored values.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String PROPS_TABLE_NAME = "properties";
    private static final String PROPS_COLUMN_ID = "id";
    private static final String PROPS_COLUMN_NAME = "name";
    private static final String PROPS_COLUMN_VALUE = "value";
    private static final String PROPS_COLUMN_VALUE_INT = "value_int";
    /**
     * Column order fixes the positions read elsewhere: 0 id, 1 name, 2 value, 3 value_int, so
     * getStringValue reads index 2 and getIntValue reads index 3. The name column has no UNIQUE
     * constraint, so one name can appear in several rows.
     */
    private final String DB_CREATE_STATEMENT = "CREATE TABLE " + PROPS_TABLE_NAME + '(' + PROPS_COLUMN_ID + " INTEGER PRIMARY KEY, " + PROPS_COLUMN_NAME + " TEXT, " + PROPS_COLUMN_VALUE + " TEXT, " + PROPS_COLUMN_VALUE_INT + " INTEGER)";
    private final String DB_CLEAR_STATEMENT = "DROP TABLE IF EXISTS " + PROPS_TABLE_NAME;

    PropertiesDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Null, empty or unparsable text gives 0. For example, "42" gives 42, while "4.2" logs the
     * exception and gives 0, so a stored 0 cannot tell a real zero from a non-number.
     */
    private static int parseIntValue(String value) {
        int res = 0;
        if (value != null && !value.isEmpty()) {
            try {
                res = Integer.parseInt(value);
            } catch (Exception e) {
                android.util.Log.d("ANYSIGN", "PropertiesDBHelper: " + e.toString());
                e.printStackTrace();
            }
        }

        return res;
    }

    /**
     * The drop runs before the create, so the create never meets an existing table. Every row is
     * lost.
     */
    public synchronized void resetDataBase() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(DB_CLEAR_STATEMENT);
        db.execSQL(DB_CREATE_STATEMENT);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_STATEMENT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DB_CLEAR_STATEMENT);
        onCreate(db);
    }

    /**
     * Always appends a new row, even when the name already exists. Callers wanting one row per
     * name should use updateValue(name, value) when the name is present.
     */
    boolean insertValue(String name, String value) {
        int valInt = parseIntValue(value);
        return insertValue(name, value, valInt);
    }

    boolean insertValue(String name, String value, int valInt) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(PROPS_COLUMN_NAME, name);
        contentValues.put(PROPS_COLUMN_VALUE, value);
        contentValues.put(PROPS_COLUMN_VALUE_INT, valInt);
        db.insert(PROPS_TABLE_NAME, null, contentValues);
        return true;
    }

    public int numberOfRows() {
        SQLiteDatabase db = getWritableDatabase();
        return (int) DatabaseUtils.queryNumEntries(db, PROPS_TABLE_NAME);
    }

    public boolean updateValue(Integer id, String name, String value) {
        int valInt = parseIntValue(value);
        return updateValue(id, name, value, valInt);
    }

    private boolean updateValue(Integer id, String name, String value, int valInt) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(PROPS_COLUMN_NAME, name);
        contentValues.put(PROPS_COLUMN_VALUE, value);
        contentValues.put(PROPS_COLUMN_VALUE_INT, valInt);

        // The id is unboxed for Integer.toString, so it must not be null. The name, text and
        // integer columns are all overwritten.
        db.update(PROPS_TABLE_NAME, contentValues, PROPS_COLUMN_ID + " = ? ", new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * Changes every row with this name and leaves the name column as is. If no row matches,
     * nothing is written and no row is created.
     */
    boolean updateValue(String name, String value) {
        int valInt = parseIntValue(value);
        return updateValue(name, value, valInt);
    }

    boolean updateValue(String name, String value, int valInt) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(PROPS_COLUMN_VALUE, value);
        contentValues.put(PROPS_COLUMN_VALUE_INT, valInt);
        db.update(PROPS_TABLE_NAME, contentValues, PROPS_COLUMN_NAME + " = ? ", new String[]{name});
        return true;
    }

    public Integer deleteValue(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns how many rows were deleted, which is 0 when no row has the id.
        return db.delete(PROPS_TABLE_NAME, PROPS_COLUMN_ID + " = ? ", new String[]{Integer.toString(id)});
    }

    /**
     * The cursor is positioned before its first row, and the caller must close it.
     */
    public Cursor getValue(int id) {
        String query = String.format("SELECT * FROM %s WHERE %s=?", PROPS_TABLE_NAME, PROPS_COLUMN_ID);
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery(query, new String[]{Integer.toString(id)});
    }

    /**
     * Unlike the id lookup, this moves the cursor to its first row before returning. When several
     * rows share the name, only that first row is read by the getters below.
     */
    Cursor getValue(String name) {
        String query = String.format("SELECT * FROM %s WHERE %s=?", PROPS_TABLE_NAME, PROPS_COLUMN_NAME);
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{name});
        cursor.moveToNext();
        return cursor;
    }

    int getIntValue(String name) {
        try (Cursor cursor = getValue(name)) {
            return cursor.getCount() > 0 ? cursor.getInt(3) : 0;
        }
    }

    String getStringValue(String name) {
        try (Cursor cursor = getValue(name)) {
            // An absent name yields the empty string rather than null.
            return cursor.getCount() > 0 ? cursor.getString(2) : "";
        }
    }

    /**
     * The caller owns and must close this cursor over every row.
     */
    public Cursor getAllValues() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT * FROM " + PROPS_TABLE_NAME, null);
    }

}
