/*
 * Static logging facade: the level methods forward straight to android.util.Log with no throwable,
 * initLogger registers CSV disk and logcat adapters with the orhanobut Logger, and
 * getLogFilesPaths collects the .csv files in the logger folder on external storage.
 */
package com.pririvex.anysign.anysignjs.helpers;

import android.os.Environment;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Log {

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message, null);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message, null);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message, null);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message, null);
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message, null);
    }

    public static void initLogger(){
        // Adapters are added, not replaced, so calling initLogger twice registers each adapter
        // again and every message is logged twice.
        Logger.addLogAdapter(new DiskLogAdapter(CsvFormatStrategy.newBuilder().tag(GV.LOG_TITLE).build()));

        Logger.addLogAdapter(
                new AndroidLogAdapter(
                        PrettyFormatStrategy.newBuilder().tag(GV.LOG_TITLE).build()));
    }

    public static String[] getLogFilesPaths(){
        List<String> r = new ArrayList<>();

        final String fpath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "logger";
        final File log_dir = new File(fpath);

        File[] logs = log_dir.listFiles();
        // listFiles() returns null when the log directory does not exist
        if(logs == null){
            return new String[0];
        }

        int len;
        for(File log: logs){
            final String fullpath = log.getAbsolutePath();
            len = fullpath.length();
            // Compares the last four characters, case-sensitively: ".../logger/logs_0.csv" is
            // kept, while "logs_0.txt" or "LOGS.CSV" is skipped.
            final boolean isCsv = fullpath.substring(len - 4).equals(".csv");
            d(GV.LOG_TITLE, "THE LOG CSV FILE: " + fullpath + " isCsv: " + isCsv);
            if(isCsv){
                r.add(log.getAbsolutePath());
            }
        }

        // Returns an empty array, never null, when no CSV files are found.
        return r.toArray(new String[r.size()]);
    }
}
