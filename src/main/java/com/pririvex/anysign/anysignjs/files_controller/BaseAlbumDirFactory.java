package com.pririvex.anysign.anysignjs.files_controller;

import android.os.Environment;

import java.io.File;

/**
 * The album folder sits directly in the root of external storage. Only the path is built here;
 * DirectoryController creates the folder.
 */
public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStorageDirectory(), albumName);
    }
}
