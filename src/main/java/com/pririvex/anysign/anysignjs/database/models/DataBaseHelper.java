package com.pririvex.anysign.anysignjs.database.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.pririvex.anysign.anysignjs.database.DB_GV;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Main database helper. The database is shipped ready-made in assets and copied to the app
 * database path, so onCreate and onUpgrade do nothing and the schema always comes from the copied
 * file.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    //Версия базы данных
    private final static int DATABASE_VERSION = 5;

    /**
     * Volatile because tryOpenDataBase replaces this handle while table models read it through
     * getMyDataBase, possibly on other threads.
     */
    private volatile SQLiteDatabase myDataBase;
    private final Context context;

    SQLiteDatabase getMyDataBase() {
        return myDataBase;
    }

    public DataBaseHelper(Context context) {
        super(context, DB_GV.DB_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Инициализация главной базы данных во время запуска.
     * Если версия базы в настройках устарела или базу не удалось открыть,
     * база удаляется и заново копируется из assets.
     */
    public void dbSystemStart(){
        boolean db_exist = true;
        //сравниваем версию бд с версией в настройках
        if(AnySignPreferences.getInstance().checkNewVersionOfDB(DATABASE_VERSION)){
            db_exist = false;
        }
        //если удалось открыть БД, значит с ней все Ок, можно работать
        //если нет, ее нужно создать
        else if (!tryOpenDataBase()){
            db_exist = false;
        }
        // Order matters: resetDataBase closes the handle and deletes the file, then the copy
        // writes a new file, then it is reopened.
        if(!db_exist){
            try {
                resetDataBase();
                dataBaseCreate();
                if(!tryOpenDataBase()){
                    throw new Exception("Error creating main database, after recreate!");
                }
            } catch (IOException e) {
                Log.e("ANYSIGN", "Error creating main database!");
                // Only a failed copy is fatal and rethrown as Error; any other exception,
                // including a failed reopen, is only logged and dbSystemStart returns normally.
                throw new Error("Error creating main database");
            } catch (Exception e){
                Log.e("ANYSIGN", e.toString());
            }
        }
    }

    /**
     * Пытается открыть основную базу данных на чтение и запись.
     */
    private boolean tryOpenDataBase() {
        try {
            // Opened directly rather than through getWritableDatabase, so the helper's onCreate
            // and onUpgrade never run for this file.
            myDataBase = SQLiteDatabase.openDatabase(getDataBasePath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        catch (SQLiteException e) {
            Log.w("ANYSIGN", "tryOpenDataBase openDatabase SQLiteException: " + e.toString());
            return false;
        }catch (Exception e){
            Log.w("ANYSIGN", "tryOpenDataBase openDatabase Exception: " + e.toString());
            return false;
        }

        return  (myDataBase != null);
    }

    /**
     * This copies the database from the local assets-folder to the database
     * file in the system folder, from where it can be accessed and
     * handled. This is done by transferring bytestream.
     * @throws IOException
     */
    private void dataBaseCreate() throws IOException {
        //Open your local db as the input stream
        InputStream myInput = context.getAssets().open(DB_GV.DB_NAME);
        File newFile = new File(getDataBasePath());

        //если файла не существует
        if (!newFile.exists()) {
            newFile.createNewFile();
        }
        OutputStream myOutput = new FileOutputStream(newFile);
        //transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the copy; each chunk is at most 1024 bytes.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    @Override
    public synchronized void close() {

        // Closes the directly opened handle as well as anything the parent helper opened.
        if(myDataBase != null)
            myDataBase.close();

        super.close();

    }

    /**
     * Закрывает базу и удаляет ее файл.
     */
    public void resetDataBase() {
        // The handle is closed first so no open connection refers to the file being deleted.
        close();
        File f;
        f = new File(getDataBasePath());
        if(f.exists())
            f.delete();
    }

    public String getDataBasePath() {
        return context.getDatabasePath(DB_GV.DB_NAME).getAbsolutePath();
    }

    public Context getContext(){
        return context;
    }
}
