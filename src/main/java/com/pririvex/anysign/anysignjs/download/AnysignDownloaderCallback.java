/*
 * Receives the end of a download run: the cancel flag, the file map passed in, and an error flag.
 */
package com.pririvex.anysign.anysignjs.download;

import com.pririvex.anysign.anysignjs.retrofit.DTO.File;

import java.util.HashMap;

public interface AnysignDownloaderCallback {
    void callback(boolean canceled, HashMap<String, File> filesHashMapAfterDownload, boolean errors);
}
