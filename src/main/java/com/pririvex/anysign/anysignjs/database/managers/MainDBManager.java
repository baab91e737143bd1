package com.pririvex.anysign.anysignjs.database.managers;

import android.content.Context;
import android.widget.Toast;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.database.models.DataBaseHelper;
import com.pririvex.anysign.anysignjs.helpers.Log;

public class MainDBManager {


    // Instance handles
    private static volatile MainDBManager db_manager = null;
    // -----------------

    private volatile DataBaseHelper dataBaseHelper;

    private MainDBManager(Context context) {

        this.dataBaseHelper = new DataBaseHelper(context);
        dbPreparation();
    }

    /**
     * Use createDBManager for initialization MainDBManager before.
     * @return present instance
     */
    public synchronized static MainDBManager getDbManager() {
        // Stays null until createDBManager succeeds, and also after a failed creation.
        return db_manager;
    }

    public static synchronized DataBaseHelper getDataBaseHelper() {
        // Throws NullPointerException if createDBManager has not succeeded.
        return db_manager.dataBaseHelper;
    }


    public static synchronized void createDBManager(Context context) {
        try {
            db_manager = new MainDBManager(context);
        } catch (Exception er) {
            Log.e("ANYSIGN_APP", "MainDBManager CREATE ERROR\n" + er.toString());
            er.printStackTrace();
            Toast.makeText(context, R.string.initialization_error_unknown, Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d("ANYSIGN", "MainDataBase path:" + db_manager.dataBaseHelper.getDataBasePath());
    }

    private synchronized void dbPreparation() {
        dataBaseHelper.dbSystemStart();
    }

    public synchronized void resetDataBase(Context context) {
        dataBaseHelper.resetDataBase();
        // The reset helper is replaced by a new one. Helpers obtained earlier from
        // getDataBaseHelper still point to the old one.
        dataBaseHelper = new DataBaseHelper(context);
        dbPreparation();
    }

}
