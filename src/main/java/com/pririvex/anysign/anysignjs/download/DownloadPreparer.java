/*
 * Decides which remote files must be downloaded by comparing the freshly listed external files
 * with the locally known ones. prepareDownloadFiles first gives each external file a local path
 * under the target directory. invokeAllFilesUrlInfo then fills in a missing modification time or
 * size by sending parallel HEAD requests. Finally each file is compared with its internal
 * counterpart, which is looked up by URL and given the size stored in preferences. A static
 * volatile flag is raised while this runs, and a failed probe leaves a file's existing time and
 * size unchanged.
 */
package com.pririvex.anysign.anysignjs.download;

import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.network.NetworkRequestsHelper;
import com.pririvex.anysign.anysignjs.network.UrlInfo;
import com.pririvex.anysign.anysignjs.retrofit.DTO.AnySignData;
import com.pririvex.anysign.anysignjs.retrofit.DTO.File;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadPreparer {

    private static final boolean LOG_BETTER = false;

    /**
     * Set true at the start of prepareDownloadFiles and false just before it returns; volatile so
     * a polling thread sees each change.
     */
    private static volatile boolean isPreparerActive = false;

    public synchronized static boolean getIsPreparerActive(){
        return isPreparerActive;
    }

    private UrlInfoCallable getUrlInfoCallable(String url){
        return new UrlInfoCallable(url);
    }

    /**
     * Instances are created only inside prepareDownloadFiles, so the inner UrlInfoCallable objects
     * have an enclosing preparer whose getUrlInfo they can call.
     */
    private DownloadPreparer(){
    }

    /**
     * Probes every file whose timeUpdate or size is not yet positive, all at once, and returns the
     * UrlInfo of each probe that succeeded; failed probes are simply absent. Returns null if the
     * wait is interrupted, so the caller has to check for null.
     */
    private ArrayList<UrlInfo> invokeAllFilesUrlInfo(HashMap<String, File> externalFiles){
        ArrayList<UrlInfoCallable> callables = new ArrayList<>(externalFiles.size());
        Log.d("ANYSIGN_DLR_EX", "DownloadPreparer.invokeAllFilesUrlInfo");
        for (File f : externalFiles.values()){
            //apenas se não tem informação !!!
            if (f.getTimeUpdate() <= 0 || f.getSize() <= 0){
                callables.add(getUrlInfoCallable(f.getUrl()));
            }
        }
        // A cached pool creates threads on demand, so with N files lacking info up to N HEAD
        // requests run concurrently.
        ThreadPoolExecutor forkExecutor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
        List<Future<UrlInfoResult>> futures = null;
        try{
            // invokeAll blocks until every callable has finished or thrown; an empty list yields
            // an empty futures list at once.
            futures = forkExecutor.invokeAll(callables);
        } catch (InterruptedException e) {
            Log.e("ANYSIGN_DLR_EX", "Failed to invokeAll urlInfoCallable...");
            e.printStackTrace();
            return null;
        } finally {
            forkExecutor.shutdown();
        }
        ArrayList<UrlInfo> urlInfos = new ArrayList<>(futures.size());
        for (Future<UrlInfoResult> f : futures){
            try {
                // Does not block, because invokeAll has already waited; an exception thrown inside
                // call() comes back wrapped here and is logged and skipped.
                UrlInfoResult r = f.get();
                if (r == null) {
                    Log.d("ANYSIGN_DLR_EX", "UrlInfoResult is NULL...");
                    continue;
                }
                urlInfos.add(r.urlInfo);
                // The entry is still returned, and setUrlInfoDataToFile will copy this zero into a
                // file whose timeUpdate is unset.
                if (r.urlInfo.timeModified == 0){
                    Log.d("ANYSIGN_DLR_EX", "urlInfo.timeModified == 0: " + r.urlInfo.url);
                }
            } catch (Exception e){
                Log.d("ANYSIGN_DLR_EX", "Failed to get urlInfo Future...");
                e.printStackTrace();
                continue;
            }
        }
        return urlInfos;
    }

    /**
     * Returns a map from URL to each external File that needs downloading. Every external File is
     * changed in place: inputUrl is always set, timeUpdate, size and internalId may be set.
     * Matching internal files get their size overwritten from preferences. forceDownload queues
     * every file.
     */
    public static HashMap<String, File> prepareDownloadFiles(String dir, AnySignData externalData, HashMap<String, File> internalFiles, boolean forceDownload){
        isPreparerActive = true;
        HashMap<String, File> externalFiles = externalData.getFilesHashMap();
        HashMap<String, File> filesForDownload  = new HashMap<>(externalFiles.size());
        DownloadPreparer preparer = new DownloadPreparer();

        for (File f : externalFiles.values()){
            // For example, dir "/sdcard/AnySignJS" with basename "a.mp4" gives
            // "/sdcard/AnySignJS/a.mp4"; the same path keys the stored-size lookup below.
            f.setInputUrl(new java.io.File(dir, f.getBasenameFixed()).getAbsolutePath());
        }
        ArrayList<UrlInfo> urlInfosArray = preparer.invokeAllFilesUrlInfo(externalFiles);
        Log.d("ANYSIGN_DLR_EX", "DownloadPreparer.invokeAllFilesUrlInfo END");
        if (urlInfosArray != null) {
            for (UrlInfo urlInfo : urlInfosArray){
                if (urlInfo != null)
                    setUrlInfoDataToFile(externalFiles.get(urlInfo.url), urlInfo);
            }
        }
        AnySignPreferences preferences = AnySignPreferences.getInstance();
        for (File f : externalFiles.values()){
            File internalFile = internalFiles.get(f.getUrl());
            if (internalFile != null)
                internalFile.setSize(preferences.getOptionInt("file-size-" + f.getInputUrl()));
            boolean updateNeeded = forceDownload || f.isNewerThan(internalFile);
            if (internalFile != null){
                f.setInternalId(internalFile.getInternalId());
                // A size difference also queues the file. For example, a remote size of 1048576
                // against a stored 1000000 triggers a download even when isNewerThan says false.
                // internalId is copied across so the external file keeps the local id.
                updateNeeded = updateNeeded || f.getSize() != internalFile.getSize();
            }
            if (!updateNeeded) continue;
            filesForDownload.put(f.getUrl(), f);

            Log.d("ANYSIGN_DLR_EX",
                    "TO DOWNLOAD URL:" + f.getUrl()
                            + ", size: " + f.getSize()
                            + ", modified: " + f.getTimeUpdate());
        }

        isPreparerActive = false;
        return filesForDownload;
    }

    /**
     * Only unset values (zero or negative) are filled, so data already supplied in the file list
     * wins over the HEAD headers; a null f is ignored.
     */
    private static void setUrlInfoDataToFile(File f, UrlInfo urlInfo){
        if (f == null) return;
        if (f.getTimeUpdate() <= 0)
            f.setTimeUpdate(urlInfo.timeModified);
        if (f.getSize() <= 0)
            f.setSize(urlInfo.contentLength);
    }



    /**
     * Sends a synchronous HEAD request through the shared client and wraps the response headers in
     * a UrlInfo. Returns null for a URL the builder rejects, a non-success status, empty headers
     * or any exception. "identity" asks the server not to compress, so the reported length is the
     * raw file size.
     */
    private UrlInfo getUrlInfo(String fileUrl){
        Request request = null;
        try {
            request = new Request.Builder()
                    .url(fileUrl)
                    .head()
                    .header("Accept-Encoding", "identity")
                    .build();
        } catch (Exception e){
            Log.w("ANYSIGN_DLR_EX", "getUrlInfo, Failed to build request - unexpected URL? " + fileUrl);
            return null;
        }

        try {
            Response response = NetworkRequestsHelper.getHttpClient().newCall(request).execute();
            // Releases the connection right away; the status code and headers are already held on
            // the Response object and remain readable.
            response.close();
            Headers headers = response.headers();
            if (!response.isSuccessful()){
                Log.w("ANYSIGN_DLR_EX", "getUrlInfo, answer code " + response.code() + ": " + fileUrl);
                return null;
            }
            if (headers == null || headers.size() == 0){
                Log.w("ANYSIGN_DLR_EX", "getUrlInfo, headers is empty: " + fileUrl);
                return null;
            }
            return new UrlInfo(response.headers(), fileUrl);

        } catch (Exception e){
            Log.w("ANYSIGN_DLR_EX", "getUrlInfo Exception: " + e.toString());
            e.printStackTrace();
            return null;
        }
    }






    /**
     * Carries a non-null UrlInfo through a Future; a null result from the callable stands for a
     * failed probe.
     */
    private static final class UrlInfoResult {

        private final UrlInfo urlInfo;

        private UrlInfoResult(UrlInfo urlInfo){
            this.urlInfo = urlInfo;
        }
    }

    /**
     * Non-static, so call() runs the enclosing preparer's getUrlInfo on a pool thread.
     */
    private final class UrlInfoCallable implements Callable<UrlInfoResult> {

        private final String url;

        private UrlInfoCallable(String url){
            this.url = url;
        }

        @Override
        public UrlInfoResult call() throws Exception {
            UrlInfo urlInfo = getUrlInfo(url);
            return urlInfo != null ? new UrlInfoResult(urlInfo) : null;
        }
    }

}
