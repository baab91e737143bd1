/*
 * Finds or creates the app's album directory on external storage through an album directory
 * factory, and returns null when the directory can't be had.
 */
package com.pririvex.anysign.anysignjs.files_controller;

import android.os.Environment;

import com.pririvex.anysign.anysignjs.helpers.Log;

import java.io.File;

public class DirectoryController {

    private final AlbumStorageDirFactory mAlbumStorageDirFactory;

    public DirectoryController(){
        this.mAlbumStorageDirFactory = new BaseAlbumDirFactory();
    }

    /**
     * Returns null when the directory can't be created. When storage is not mounted, or the
     * factory returns null, storageDir is still null and that is returned.
     */
    public File getAlbumDir() {
        File storageDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());
            if (storageDir != null) {
                // mkdirs also returns false when the directory already exists, so exists()
                // separates that case from a real failure.
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        Log.d("ANYSIGN", "Failed to create directory");
                        return null;
                    }
                }
            }
        } else {
            Log.v("ANYSIGN", "External storage is not mounted READ/WRITE.");
        }
        return storageDir;
    }

    private String getAlbumName() {
        return "AnySignJS";
    }

}
