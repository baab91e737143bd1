/*
 * Holds a table name and a database helper; clearTable deletes every row of that table and logs
 * any exception instead of throwing it.
 */
package com.pririvex.anysign.anysignjs.database.models;

import com.pririvex.anysign.anysignjs.helpers.Log;

public abstract class CommonTableHelper {
    static final String KEY_ROW_ID = "id";

    String TABLE_NAME = "";

    DataBaseHelper dbHelper;

    public void clearTable(){
        Log.d("ANYSIGN","clearTable "+TABLE_NAME);
        try {
            dbHelper.getMyDataBase().execSQL("DELETE FROM " + TABLE_NAME);
        }catch (Exception e){
            Log.e("ANYSIGN", e.toString());
        }
    }
}
