/*
 * Intercepts requests from a Crosswalk view and answers two kinds of them from local storage. The
 * first kind is a scene URL whose fragment encodes the path of a file inside the scenes folder.
 * The second kind is a raw-site URL on one content host, answered from the url-cache that
 * UrlLocalCache fills. Any other request gets null, so the view loads it itself. The constructor
 * creates the cache directory that UrlLocalCache and UrlLocalCacheService read and write.
 */
package com.pririvex.anysign.anysignjs.network.xwalk;

import android.net.Uri;
import android.util.Base64;

import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.helpers.Misc;

import java.io.File;
import java.io.FileInputStream;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

public class AnysignResourceClient extends XWalkResourceClient {

    /**
     * Timeouts in seconds, used by the OkHttp client that UrlLocalCache builds for its downloads.
     */
    public static final int CONNECT_TIMEOUT = 10;
    public static final int READ_WRITE_TIMEOUT = 15;
    public static final String API_SCENE_URI_BASE = "http://content-host.example/SHOW-SCENE";
    private final String extFilesDownloadsDir;

    public AnysignResourceClient(XWalkView view) {
        super(view);
        this.extFilesDownloadsDir = Misc.getExternalFilesDownloadsDir(view.getContext().getApplicationContext());

        // ensure url-cache directory exists on external storage
        File dir = new File(extFilesDownloadsDir.concat("/").concat(UrlLocalCache.CACHE_DIR));
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Both tests must pass: the URL starts with the https base of the content host and contains a
     * get-raw path. Plain http URLs on that host are never taken from the cache.
     */
    private static boolean checkIsGetRawSite(String urlStr) {
        if (!urlStr.startsWith("https://content-host.example/")) {
            return false;
        }
        return urlStr.contains("remote-site/get-raw") || urlStr.contains("remote-site/get-raw-cached");
    }

    @Override
    public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
        final Uri uri = request.getUrl();
        // Without a host there is nothing to match, so returning null leaves the request to the
        // view.
        if (uri == null || uri.getHost() == null) {
            return null;
        }

        final String url = uri.toString();

        // the url fragment holds the base64 (url safe) encoded path of a local scene file, served
        // only from the folder the scene files are written to
        if (url.startsWith(API_SCENE_URI_BASE)) {
            String fileUri = new String(Base64.decode(uri.getFragment(), Base64.URL_SAFE));
            try {
                // The trailing separator stops a sibling folder whose name starts with the same
                // text from passing the prefix test. Canonical paths resolve ".." segments before
                // the comparison.
                String scenesDir = new File(Misc.getDownloadsAnysignFolder(view.getContext())).getCanonicalPath() + File.separator;
                if (!new File(fileUri).getCanonicalPath().startsWith(scenesDir)) {
                    throw new SecurityException("not in " + scenesDir);
                }
                final FileInputStream fis = new FileInputStream(fileUri);
                return createXWalkWebResourceResponse("text/html", "utf-8", fis);
            } catch (Exception e) {
                Log.e(UrlLocalCache.LOG_TAG, "Failed to createXWalkWebResourceResponse for SCENE_URI, path: " + fileUri);
                e.printStackTrace();
            }
        }

        if (checkIsGetRawSite(url)) {
            // read from local cache if in cache
            UrlLocalCache localCache = new UrlLocalCache(uri.toString(), extFilesDownloadsDir);
            // No expiry is checked here. getXWalkResponse gives null when the body or its metadata
            // is not on disk, and the view then fetches the page from the network.
            return localCache.getXWalkResponse(this);
        }

        return null;
    }


}
