package com.pririvex.anysign.anysignjs.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.pririvex.anysign.anysignjs.helpers.Misc;
import com.pririvex.anysign.anysignjs.network.BitmapUploaderTask;

import java.io.File;

/**
 * Takes a screenshot through su into a file on external storage, decodes it and uploads it with
 * BitmapUploaderTask on the calling thread. The file name is also the form field name of the
 * upload. The screenshot file is removed afterwards. Any failed step is logged and ends the task.
 */
public class ScreenShotUploaderTask implements Runnable {
    private static final String TAG = "ANYSIGN_SCREENSHOT";

    private final String uploadUrl;
    private final String fileName;

    public ScreenShotUploaderTask(String uploadUrl, String fileName) {
        this.uploadUrl = uploadUrl;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        final File dir = Environment.getExternalStorageDirectory();
        if (dir == null) {
            Log.e(TAG, "Screenshot failed: no external storage directory");
            return;
        }
        if (!dir.exists() && !dir.mkdirs())
            Log.w(TAG, "Failed to create " + dir.getAbsolutePath());
        final File screenFile = new File(dir, fileName);
        // A leftover from an earlier run must not be uploaded as the new screenshot.
        if (screenFile.exists() && !screenFile.delete())
            Log.w(TAG, "Failed to delete old screenshot " + screenFile.getAbsolutePath());

        final String path = screenFile.getAbsolutePath();
        Log.w(TAG, "Taking screenshot to " + path);
        if (!Misc.execCmdSU("screencap -p " + path)) {
            Log.e(TAG, "Screenshot failed: screencap returned an error");
            return;
        }
        if (!screenFile.exists() || screenFile.length() == 0) {
            Log.e(TAG, "Screenshot failed: no file at " + path);
            return;
        }

        final Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path);
        } catch (Throwable e) {
            Log.e(TAG, "Screenshot failed: decoding error " + e.toString());
            screenFile.delete();
            return;
        }
        if (bitmap == null) {
            Log.e(TAG, "Screenshot failed: cannot decode " + path);
            screenFile.delete();
            return;
        }

        new BitmapUploaderTask(bitmap, uploadUrl, fileName).run();

        bitmap.recycle();
        if (!screenFile.delete())
            Log.w(TAG, "Failed to delete screenshot " + path);
    }
}
