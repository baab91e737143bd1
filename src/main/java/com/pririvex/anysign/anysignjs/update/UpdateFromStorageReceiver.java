/*
 * Installs an APK left at a fixed temporary path, but only if the versionName in its manifest is
 * newer than the running build. onReceive sets up preferences and calls doUpdate. doUpdate reads
 * the version through checkIsNewVersion, then either deletes the file or runs a root shell command
 * that reinstalls the app, relaunches it and removes the APK. isUpdateInProgress reuses the same
 * check, so other code can tell that a newer APK is waiting on disk.
 */
package com.pririvex.anysign.anysignjs.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Xml;

import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Misc;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.TimerTask;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.xmlpull.v1.XmlPullParser;

public class UpdateFromStorageReceiver extends BroadcastReceiver {
    public static final String UPDATE_LOCAL_ACTION = "com.pririvex.anysign.anysignjs.UPDATE_LOCAL";
    private static final String TAG = "ANYSIGN_UPDT";
    /**
     * UpdateInternetCheckReceiver downloads into this same path through getApkFile.
     */
    static final String APK_PATH = "/data/local/tmp/anysign.apk";

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        Log.d(TAG, "onReceive() called with: intent = [" + intent + "]");
        // Runs before doUpdate so the preferences singleton is ready while the update is checked.
        AnySignPreferences.setInstance(context.getApplicationContext());
        doUpdate();
    }

    private void doUpdate() {
        @NonNull
        File apkFile = getApkFile();
        final String apkPath = apkFile.getAbsolutePath();
        Log.w(TAG, "Starting update from local storage");
        // A false result covers a missing file, an unreadable or unparsable manifest and a version
        // that is not newer than the build, so each of these cases deletes the file.
        if (!checkIsNewVersion(apkPath)) {
            Log.w(TAG, "Downloaded apk file version is lower or equals current or apk file is broken.");
            apkFile.delete();
        } else {
            // install, relaunch the app, then remove the apk
            String cmd = "pm install -r " + apkPath + ";" +
                    "monkey -p com.pririvex.anysign.anysignjs -c android.intent.category.LAUNCHER 1;" +
                    "rm " + apkPath;
            // The three commands are joined with semicolons, so each runs even if the one before
            // it fails; rm still removes the APK after a failed install.
            Misc.execCmdSU(cmd);
        }
    }

    @NonNull
    static File getApkFile() {
        return new File(APK_PATH);
    }

    /**
     * True only while a newer APK is on disk; an older or broken file at the path reads as no
     * update.
     */
    public static boolean isUpdateInProgress() {
        File apkFile = getApkFile();
        return apkFile.exists() && checkIsNewVersion(apkFile.getAbsolutePath());
    }

    public static boolean checkIsNewVersion(String apkPath) {
        try {
            if (new File(apkPath).exists()) {
                final JarFile jarFile = new JarFile(apkPath);
                final JarEntry entry = jarFile.getJarEntry("AndroidManifest.xml");
                InputStream is = jarFile.getInputStream(entry);
                // available() is taken as the whole size of the entry, and readFully then reads
                // exactly that many bytes.
                byte[] ibuf = new byte[is.available()];
                new DataInputStream(is).readFully(ibuf);
                jarFile.close();
                // AndroidManifest.xml inside an APK is binary XML, so it is turned into text
                // before the pull parser reads it; an empty result skips parsing and ends in
                // false.
                String axml = AndroidXMLDecompress.decompressXML(ibuf);
                if (!axml.isEmpty()) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(axml.getBytes());
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(bais, null);
                    // nextTag moves to the first start tag, the root element; only a root named
                    // manifest, in any letter case, yields a version.
                    parser.nextTag();
                    if (parser.getName().equalsIgnoreCase("Manifest")) {
                        // Namespace processing is off, so the attribute is looked up by its plain
                        // name with a null namespace; a missing attribute gives null, which
                        // Version treats as invalid, meaning no update.
                        String pakVersion = parser.getAttributeValue(null, "versionName");
                        Log.d(TAG, "UpdateFromStorageReceiver.checkIsNewVersion, pakVersion:" + pakVersion);
                        return Version.isNeedApkUpdate(pakVersion);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a missing manifest entry or a parser error, is logged and
            // falls through to false.
            Log.e(TAG, "checkIsNewVersion() failed!");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes the APK only if its modification time still equals the stamp given when the task was
     * created, so a file replaced in the meantime is kept.
     */
    private static final class UpdateCleanerTask extends TimerTask {
        private final String apkPath;
        private final long apkStamp;

        private UpdateCleanerTask(String apkPath, long apkStamp) {
            this.apkPath = apkPath;
            this.apkStamp = apkStamp;
        }

        @Override
        public void run() {
            File apkFile = new File(apkPath);
            if (apkFile.lastModified() != apkStamp) {
                Log.w(TAG, "UpdateCleanerTask. apkFile.lastModified() != apkStamp");
                return;
            }
            if (!apkFile.delete()) {
                Log.w(TAG, "UpdateCleanerTask. apkFile.delete() is failed");
            }
        }
    }
}
