/*
 * Static helpers for three jobs: running shell commands, optionally as root, and collecting their
 * output lines; handling files and the folder the app writes downloads into; and formatting byte
 * counts, time zone offsets, file names and extensions. Every root helper wraps its command in "su
 * -c" and ends in execCmd. The InThread variants make the same calls on a new thread so the caller
 * never waits. checkSU_AndSave stores its probe result in preferences under "su_available".
 */
package com.pririvex.anysign.anysignjs.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;

public class Misc {
    private static final String ReservedChars = "|\\?*<\":>+[]/'";

    /**
     * Deletes every plain file under the directory, recursing into subdirectories, but leaves the
     * directories themselves. Delete results are ignored, so it returns true in every case,
     * including a missing or unlistable directory.
     */
    public static boolean cleanDirectory(File directory){
        if(directory.exists()){
            File[] files = directory.listFiles();
            if(files == null)
                return true;
            for (File file : files) {
                if (file.isDirectory()) {
                    cleanDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        return true;
    }
    /**
     * Picks the largest unit that fits by taking floor(log(bytes)/log(unit)). With si false, 1536
     * gives exp 1, prefix "Ki" and "1.5 KiB". With si true, 1500 gives "1.5 kB". Values below one
     * unit print as whole bytes, and Locale.ENGLISH keeps the decimal point a dot.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * An existing file is removed first so that createNewFile can succeed. An IOException from
     * createNewFile propagates, while any failure during JPEG compression at quality 100 is
     * swallowed and returns false.
     */
    public static boolean writeBitmapToFile(Bitmap bm, File imageFile) throws Exception {
        if (imageFile.exists())
            imageFile.delete();
        if(!imageFile.createNewFile()){
            Log.w("ANYSIGN", "writeBitmapToFile, failed to create imageFile");
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return true;
        } catch (Throwable ignored) {
        }
        return false;
    }
    /**
     * Blocks while the su probe runs; checkSuInThread runs it on a new thread instead.
     */
    public static boolean checkSU_AndSave(AnySignPreferences data){
        boolean available = checkSu();
        data.saveData("su_available", available);
        if(!available)
            Log.w("ANYSIGN_SU", "Su permissions not granted!");
        return available;
    }
    /**
     * Root counts as available when a harmless listing run through su exits with code zero.
     */
    public static boolean checkSu(){
        return execCmdSU("ls");
    }
    /**
     * The command sits inside double quotes, so the outer sh expands $ and backquotes before su
     * runs it. execCmdSingleQuotedSU defers that expansion to the root shell.
     */
    public static boolean execCmdSU(String cmd){
        return execCmd("su -c \"" + cmd + "\"", null);
    }

    public static boolean execCmdSU(String cmd, ArrayList<String> output){
        return execCmd("su -c \"" + cmd + "\"", output);
    }

    public static boolean execCmdSingleQuotedSU(String cmd, ArrayList<String> output){
        return execCmd("su -c '" + cmd + "'", output);
    }
    /**
     * Returns true only when the process starts and exits with code zero, in which case output
     * receives the stdout lines. On a nonzero exit, output receives the stderr lines and the
     * method returns false, so callers can show the error text. Start, read or interrupt failures
     * also return false. Lines are appended to output, which is never cleared.
     */
    public static boolean execCmd(String cmd, ArrayList<String> output){
        Process process;
        try {
            process = Runtime.getRuntime().exec(new String[]{ "sh", "-c", cmd});
        } catch (IOException e) {
            Log.d("ANYSIGN_SU", "execCmd failed");
            e.printStackTrace();
            return false;
        }
        int result;
        byte[] stdout, stderr;
        try {
            // Both pipes are read to their end before the wait (stderr on its own thread), so a
            // child with more output than a pipe holds never blocks on a full pipe.
            FutureTask<byte[]> errorRead = new FutureTask<>(() -> IOUtils.toByteArray(process.getErrorStream()));
            new Thread(errorRead).start();
            stdout = IOUtils.toByteArray(process.getInputStream());
            stderr = errorRead.get();
            // The exit code is awaited only after both streams have reached end of file.
            result = process.waitFor();
        } catch (InterruptedException | IOException | ExecutionException e) {
            Log.d("ANYSIGN_SU", "execCmd waitFor failed");
            e.printStackTrace();
            return false;
        }
        if(result != 0){
            Log.d("ANYSIGN_SU", "result code : " + result);
            BufferedReader errorReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(stderr)));
            String error;
            try {
                while ((error = errorReader.readLine()) != null) {
                    if(output != null)
                        output.add(error);
                    Log.d("ANYSIGN_SU", "Error: " + error);
                }
                return false;
            } catch (IOException e) {
                Log.d("ANYSIGN_SU", "execCmd not zero result processing failed");
                e.printStackTrace();
                return false;
            }
        }else{
            BufferedReader outputReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(stdout)));
            String outStrings;
            try {
                while ((outStrings = outputReader.readLine()) != null) {
                    if(output != null)
                        output.add(outStrings);
                    Log.d("ANYSIGN_SU", outStrings);
                }
            } catch (IOException e) {
                Log.d("ANYSIGN_SU", "execCmd zero result processing failed");
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }
    public static void keyEventWakeup(){
        execSuInThread("input keyevent KEYCODE_WAKEUP");
    }
    public static void checkSuInThread(){
        new Thread(() -> {
            Misc.checkSU_AndSave(AnySignPreferences.getInstance());
        }).start();
    }
    public static void execSuInThread(String cmd){
        new Thread(() -> {
            Misc.execCmdSU(cmd);
        }).start();
    }

    public static void grantWriteSettings(){
        Misc.execCmdSU("pm grant com.pririvex.anysign.anysignjs android.permission.WRITE_SECURE_SETTINGS");
    }
    public static void grantStoragePermissions(){
        Misc.execCmdSU(
                "pm grant com.pririvex.anysign.anysignjs android.permission.WRITE_EXTERNAL_STORAGE;" +
                        "pm grant com.pririvex.anysign.anysignjs android.permission.READ_EXTERNAL_STORAGE");
    }

    /**
     * Only the exact string "false" turns saving off. A missing extra or any other value, such as
     * "FALSE", yields true.
     */
    public static boolean getIsNeedSaveCodeFromIntent(Intent intent){
        String save = intent.getStringExtra("save_code");
        if(save == null || !save.equals("false"))
            return true;
        else
            return false;
    }
    static String getRandomCode(){
        return "0";
    }
    public static boolean copyFile(File sourceFile, File destFile) {
        return copyFile(sourceFile.getPath(), destFile.getPath());
    }
    /**
     * A missing source counts as success and creates nothing at the destination. Otherwise the
     * destination is created or truncated and filled in 1444-byte reads. Any exception is logged
     * and returns false, and a partly written destination may remain.
     */
    public static boolean copyFile(String sourcePath, String destPath) {
        try {
            File sourceFile = new File(sourcePath);
            if (!sourceFile.exists())
                return true;

            try (InputStream in = new FileInputStream(sourcePath);
                 OutputStream out = new FileOutputStream(destPath)) {
                byte[] buf = new byte[1444];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
            return true;
        } catch (Exception e) {
            Log.w("ANYSIGN", "Failed to copy file, from: " + sourcePath + ", to:" + destPath);
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Returns null when external storage is unavailable; otherwise the path ends with a slash.
     */
    public static String getExternalFilesDir(Context context, String type){
        File file = context.getExternalFilesDir(type);
        if(file == null)
            return null;
        return file.getAbsolutePath().concat("/");
    }
    public static String getExternalFilesDownloadsDir(Context context) throws NullPointerException {
        return getExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS);
    }
    /**
     * Prefers the public Downloads folder and falls back to the app's own external Downloads
     * folder, then appends "AnySignJS/". Nothing is created on disk. If both folders are
     * unavailable, concat on the null path throws NullPointerException.
     */
    public static String getDownloadsAnysignFolder(Context context){
        File publicDirectory = Misc.getPublicDownloadsDir();
        String parentDirPath;
        if(publicDirectory != null) // if pubic dir exists and writable
            parentDirPath = publicDirectory.getAbsolutePath();
        else // ANDROID APPLICATION DATA
            parentDirPath = Misc.getExternalFilesDownloadsDir(context);

        String result = parentDirPath.concat("/");

        result = result.concat("AnySignJS").concat("/");
        return result;
    }
    public static File getAnysignDataFile(Context context){
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }
    /**
     * Turns auto-rotate off and sets user rotation 0 through system settings, as root on a
     * background thread.
     */
    public static void prepareOrientationSU() {
        execSuInThread("settings put system user_rotation 0;" +
                "settings put system accelerometer_rotation 0;" +
                "setprop persist.sys.app.rotation rotation_return_in_landscap");
    }
    /**
     * Returns null when the folder is missing or not writable; getDownloadsAnysignFolder treats
     * that null as the signal to fall back to app storage.
     */
    public static File getPublicDownloadsDir(){
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        boolean exist = downloadsDir.exists();
        boolean canWrite = downloadsDir.canWrite();
        if(!exist)
            Log.e("ANYSIGN", "PUBLIC DIRECTORY_DOWNLOADS not exists!");
        if(!canWrite)
            Log.e("ANYSIGN", "PUBLIC DIRECTORY_DOWNLOADS not writable!");
        boolean disabled = !exist || !canWrite;

        if(disabled)
            Log.w("ANYSIGN", "USING APPLICATION DATA DIRECTORY!");
        else
            Log.w("ANYSIGN", "USING PUBLIC DOWNLOADS DIRECTORY!");

        return disabled ? null : downloadsDir;
    }
    public static long currentTimeMillis(){
        return Calendar.getInstance().getTimeInMillis();
    }
    /**
     * Replaces each of | ? * < " : > + [ ] / ' with an underscore, so "a/b:c" becomes "a_b_c".
     */
    public static String fixFileName(String str){
        return str.replaceAll("[|?*<\":>+\\[\\]/']", "_");
    }


    /**
     * Returns null when the activity manager is absent or no running process has this pid.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null)
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.pid == pid) {
                    Log.d("ANYSIGN", "getCurrentProcessName: " + process.processName);
                    return process.processName;
                }
            }
        return null;
    }
    /**
     * The writer wraps out, so closing it at the end also closes the caller's stream. chunkSize
     * shrinks only for the final partial piece: 10 chars with a chunk of 4 are written as 4, 4 and
     * 2.
     */
    public static void stringBufferToOutputStream(StringBuffer sb, OutputStream out, String charsetName, int chunkSize) throws IOException {
        char[] buf = new char[chunkSize];
        try (OutputStreamWriter writerS = new OutputStreamWriter(out, charsetName)) {
            // start at beginning
            int index = 0;
            while (index < sb.length()) {
                // get that many characters from sb, but not more than there are ...
                chunkSize = Math.min(chunkSize, sb.length() - index);

                // copy from sb to buf starting at index index into buf starting at 0
                sb.getChars(index, index + chunkSize, buf, 0);

                // continue at next chunk
                index += chunkSize;
                writerS.write(buf, 0, chunkSize);
            }
        }
    }

   /**
    * end is clamped to the length: 10 chars with chunkSize 4 go out as [0,4), [4,8) and [8,10).
    * chunkSize also sizes the BufferedWriter buffer, and append true adds to the file instead of
    * truncating it.
    */
   public static void stringBufferWriteToFile(StringBuffer sb, File file, boolean append, String charsetName, int chunkSize) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file, append), charsetName), chunkSize)) {
            int start = 0;
            int end;
            int length = sb.length();
            char[] charbuffer = new char[chunkSize];

            while (start < length) {
                end = Math.min(start + chunkSize, length);
                sb.getChars(start, end, charbuffer, 0);
                writer.write(charbuffer, 0, end - start);
                start = end;
            }
            writer.flush();
        } catch (IOException e) {
            throw (e);
        }
    }

    /**
     * Integer division truncates toward zero, so both parts keep the offset's sign; abs strips it,
     * and a separate test adds it back. For UTC-5:30, -19800000 ms gives 5 hours and -330 % 60 =
     * -30 minutes, hence "GMT-05:30". The offset includes daylight saving time at the current
     * instant.
     */
    public static String getCurrentTimezoneOffset() {

        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        offset = "GMT" + (offsetInMillis >= 0 ? "+" : "-") + offset;

        return offset;
    }
    public static long getCurrentTimeStamp(){
        long currentTimestamp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            currentTimestamp = android.icu.util.Calendar.getInstance().getTimeInMillis();
        else
            currentTimestamp = Calendar.getInstance().getTimeInMillis();
        return currentTimestamp;
    }
    public static String getFileExtension(File file){
        return getFilePathExtension(file.getName());
    }
    /**
     * Keeps the text from the last dot on, dot included: "photo.tar.gz" gives ".gz", "README"
     * gives "", and ".bashrc" gives the whole name.
     */
    public static String getFilePathExtension(String filePath){
        String extension = filePath;
        int dot = extension.lastIndexOf(".");
        if (dot == -1) {
            extension = "";
        } else {
            extension = extension.substring(dot);
        }
        return extension;
    }
    /**
     * Climbs to the root thread group so that threads in every group are searched. The 100 spare
     * slots are there because activeCount is only an estimate and enumerate silently drops threads
     * that do not fit. Returns the first exact name match, or null.
     */
    public static Thread getThreadByName(String threadName) {
        Thread t = Thread.currentThread();
        ThreadGroup group = t.getThreadGroup();
        while (true) {
            ThreadGroup parent = group.getParent();
            if (parent != null) {
                group = parent;
            } else {
                break;
            }
        }

        Thread[] list = new Thread[group.activeCount() + 100];
        group.enumerate(list, true);
        for (Thread thread : list) {
            // unused slots at the end of the array stay null
            if(thread != null && thread.getName() != null && thread.getName().equals(threadName))
                return thread;
        }
        return null;
    }
    /**
     * A thread that is found but has terminated counts as absent.
     */
    public static boolean isThreadExists(String threadName){
        Thread thread = getThreadByName(threadName);
        return thread != null && thread.isAlive();
    }
}
