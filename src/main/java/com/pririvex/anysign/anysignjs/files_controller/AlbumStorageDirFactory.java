package com.pririvex.anysign.anysignjs.files_controller;

import java.io.File;

/**
 * Tells where the folder of a given album name lives.
 */
public abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
