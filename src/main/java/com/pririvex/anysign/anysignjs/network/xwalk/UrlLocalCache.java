/*
 * Downloads one URL into the url-cache folder and serves it back to the view. Each URL maps to its
 * SHA-256 hex name: the body is stored under that name, the response metadata as name.json and the
 * save time as name.time. download() streams the body into a timestamped temporary file, renames
 * it over the body only on a 2xx answer, and then writes the metadata. getXWalkResponse builds a
 * response from the body plus the JSON, and gives null when either file is missing.
 */
package com.pririvex.anysign.anysignjs.network.xwalk;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.pririvex.anysign.anysignjs.helpers.GV;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.network.NetworkRequestsHelper;
import com.pririvex.anysign.anysignjs.network.UserAgentInterceptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkWebResourceResponse;

/**
 * This class will download a particular url and save it in external storage. This object is
 * executed into a separate thread, inside a ThreadPool in {@link UrlLocalCacheService}
 */
class UrlLocalCache {

    /**
     * Also used as the log tag by AnysignResourceClient and UrlLocalCacheService.
     */
    static final String LOG_TAG = "ANYSIGN_URL_CACHE";
    static final String CACHE_DIR = "url-cache";
    /**
     * 15 × 60 × 1000 = 900000 ms. UrlLocalCacheService uses it as its refresh period.
     */
    static final int EXPIRED_MS = 15 * 60 * 1000; /* 15 min */


    /**
     * Asks the server for an uncompressed body, so the bytes written to disk are served back
     * exactly as they were stored.
     */
    private static final String[] requestHeaders = new String[]{
            "Accept-Encoding",
            "identity"
    };

    private final String url;
    private final String cachePath;
    private final String fileName;
    private final File destFile;
    /**
     * Set only after a 2xx download was written and renamed. UrlLocalCacheService reads it to
     * decide whether to retry.
     */
    volatile boolean success = false;

    UrlLocalCache(String url, String downloadsPath) { // /Downloads
        this.url = url;
        this.cachePath = getCachePath(downloadsPath);
        this.fileName = getUrlFileName(url);
        this.destFile = new File(cachePath, fileName);
    }

    static String getCachePath(String downloadsPath) {
        return downloadsPath.concat("/").concat(CACHE_DIR);
    }

    /**
     * The 64-character lowercase hex name is the same for every visit to a URL. It contains no
     * "-t-", so splitting temporary names on that marker is not confused by the hash.
     */
    private static String getUrlFileName(String url) {
        HashCode hash = Hashing.sha256()
                .hashString(url, StandardCharsets.UTF_8);
        return hash.toString();
    }

    /**
     * An existing file is recreated empty, and a failure there returns false. A missing file is
     * left for the Okio sink to create.
     */
    private static boolean createDestFile(File destFile) {
        if (destFile.exists()) {
            destFile.delete();
            try {
                if (!destFile.createNewFile()) {
                    throw new Exception("NOT CREATED!");
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "DestFile create failed: " + e.toString());
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private static Request getDownloadRequest(String url) {
        // FORCE_NETWORK skips any HTTP cache so each refresh fetches a fresh copy.
        return new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header(requestHeaders[0], requestHeaders[1])
                .url(url)
                .build();
    }

    private static OkHttpClient getRequestsHelperHttpClient() {
        OkHttpClient.Builder builder = NetworkRequestsHelper.getOkHttpClientBuilder()
                .addInterceptor(new UserAgentInterceptor())
                .cache(null)
                .connectTimeout(AnysignResourceClient.CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(AnysignResourceClient.READ_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(AnysignResourceClient.READ_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .followSslRedirects(true)
                .followRedirects(true)
                .proxy(Proxy.NO_PROXY)
                .retryOnConnectionFailure(true)
                ;

        if (GV.LOG_OKHTTP) {
            builder.addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.HEADERS));
        }

        return builder.build();
    }

    private static OkHttpClient getHttpClient() {
        // A new client per download, with no HTTP cache and no proxy. Redirects are followed, and
        // headers are logged when GV.LOG_OKHTTP is set.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cache(null)
                .addInterceptor(new UserAgentInterceptor())
                .connectTimeout(AnysignResourceClient.CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(AnysignResourceClient.READ_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(AnysignResourceClient.READ_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .followSslRedirects(true)
                .followRedirects(true)
                .proxy(Proxy.NO_PROXY)
                .retryOnConnectionFailure(true);

        if (GV.LOG_OKHTTP) {
            builder.addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.HEADERS));
        }

        return builder.build();
    }

    private static JSONObject headersToJson(Map<String, String> headersMap) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : headersMap.keySet()) {
            json.put(key, headersMap.get(key));
        }
        return json;
    }

    /**
     * Reverses headersToJson. Each value is read back with getString.
     */
    private static Map<String, String> jsonToHeadersMap(JSONObject json) throws JSONException{
        Map<String, String> headersMap = new HashMap<>();
        Iterator<String> keys = json.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            headersMap.put(key, json.getString(key));
        }
        return headersMap;
    }

    /** Once downloaded, get the data from the cache */
    XWalkWebResourceResponse getXWalkResponse(AnysignResourceClient xWebViewClient) {
        Log.d(LOG_TAG, "getXWalkResponse from cache : " + MD5(url));
        XWalkWebResourceResponse response = null;
        try {
            response = createResponseFromCache(xWebViewClient);
        } catch (JSONException | FileNotFoundException e) {
            Log.e(LOG_TAG, "getXWalkResponse failed : " + MD5(url) + " error: " + e.getMessage());
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Gives null both for a missing file and for a read error.
     */
    private String readCacheFileString(String fileName) {
        File file = new File(cachePath, fileName);
        if (!file.exists()) {
            return null;
        }

        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(LOG_TAG, "readCacheFileString failed: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    private JSONObject getSavedCache() {
        String rawJSON = readCacheFileString(fileName + ".json");

        // Metadata counts only while the body file exists too, so a half-removed entry is treated
        // as not cached.
        if (rawJSON == null || rawJSON.isEmpty() || !destFile.exists()) {
            return null;
        }

        JSONObject jsonData = null;

        try {
            jsonData = new JSONObject(rawJSON);
        } catch (Exception e) {
            Log.w(LOG_TAG, "getSavedCache - Failed to parse rawJSON: " + rawJSON);
            e.printStackTrace();
            return null;
        }

        return jsonData;
    }

    private boolean isJsonExpired() {
        String rawTime = readCacheFileString(fileName + ".time");

        if (rawTime == null || rawTime.isEmpty()  || !destFile.exists()) {
            return true;
        }

        // check time
        long currentTimeMillis = (new Date()).getTime();
        long fileSavedTimeMillis = Long.valueOf(rawTime);
        return currentTimeMillis - fileSavedTimeMillis > EXPIRED_MS;
    }

    /**
     * The "encoding" key holds the MIME type, as saveCacheDownloaded stores it. It is passed as
     * the response's MIME argument.
     */
    private XWalkWebResourceResponse createResponseFromCache(AnysignResourceClient xWebViewClient) throws JSONException, FileNotFoundException {
        JSONObject jsonData = getSavedCache();

        if (jsonData == null) {
            return null;
        }

        Log.d(LOG_TAG, "Serving from cache, url:" + url);

        // The open stream is handed to the Crosswalk response, which reads the body from it.
        final FileInputStream fileStream = new FileInputStream(destFile);
        return xWebViewClient.createXWalkWebResourceResponse(
                jsonData.getString("encoding"), // encoding
                jsonData.getString("charset"), // charset
                fileStream,
                jsonData.getInt("code"), // statusCode
                jsonData.getString("message"), // reasonPhrase
                jsonToHeadersMap(jsonData.getJSONObject("headers")) // responseHeaders
        );

    }

    /**
     * Runs on a pool thread. It writes to "<hash>-t-<seconds>" first, so the served body file is
     * only replaced by a complete 2xx download. Metadata is written last, and only on success.
     */
    void download() {
        Log.d(LOG_TAG, "UrlLocalCache.download() URL: " + url);
        final long currentTime = System.currentTimeMillis() / 1000;
        final File destFileTmp = new File(cachePath, fileName.concat("-t-").concat(Long.toString(currentTime))); // WARNING: string here will be parsed below when renaming to destFile
        // Fails only when an existing temporary file of the same second cannot be recreated.
        if (!createDestFile(destFileTmp)) return;

        Request request;
        try {
            // The builder throws for a URL it cannot parse, which ends the download here.
            request = getDownloadRequest(url);
        } catch (Exception e){
            Log.w(LOG_TAG, "Failed to build request, unexpected url? " + url);
            return;
        }

        OkHttpClient httpClient = getHttpClient();
        final Call call = httpClient.newCall(request);
        final Response response;

        try {
            response = call.execute();
        } catch (IOException e) {
            Log.d(LOG_TAG, "Execute failed: " + e.toString());
            return;
        }
        final ResponseBody body = response.body();
        if (body == null || call.isCanceled()) {
            Log.d(LOG_TAG, "ResponseBody is null");
            return;
        }
        // Status, headers and content type are captured now, before the body stream is consumed
        // and closed.
        Map<String, String> headersMap = OkHttpUtils.toRegularMap(response.headers().toMultimap());
        final String charset = OkHttpUtils.getCharset(body.contentType());
        final String mimeType = OkHttpUtils.getMimeType(body.contentType());
        final int code = response.code();
        final String reasonPhrase = response.message();

        final BufferedSource okioSource = body.source();
        BufferedSink sink;
        try {
            // If the file cannot be opened, the body is closed so the connection is released.
            sink = Okio.buffer(Okio.sink(destFileTmp));
        } catch (FileNotFoundException e) {
            try {
                okioSource.close();
            } catch (IOException ignored) {
            }
            body.close();
            Log.d(LOG_TAG, "Failed to create Okio.buffer" + e.toString());
            return;
        }
        final Buffer sinkBuf = sink.buffer();
        boolean isSuccess = true;

        try {
            // read source file to destFileTmp
            while (okioSource.read(sinkBuf, 5 * 1024) != -1) {

                // Check if thread has been canceled
                if (Thread.currentThread().isInterrupted()) {
                    throw new Exception("Thread canceled or interrupted, file: " + url);
                }

                sink.emit();
            }

        } catch (IOException e) {
            Log.d(LOG_TAG, "ERROR: " + url + ", failed to read source: \n" + e.toString());
            isSuccess = false;
        } catch (Exception e) {
            Log.d(LOG_TAG, "ERROR: " + url + "\n" + e.toString());
            isSuccess = false;
        }

        // Runs after both success and failure. A close error also counts as failure, and the sink
        // and body are then closed quietly.
        try {
            sink.flush();
            sink.close();
            okioSource.close();
        } catch (IOException e) {
            Log.d(LOG_TAG, "ERROR: " + fileName + ", failed to close sink or source: \n" + e.toString());
            isSuccess = false;
            IOUtils.closeQuietly(sink);
            body.close();
        }

        // an error answer's body does not replace the cached page
        if (isSuccess && code >= 200 && code < 300) {
            // once data downloaded - rename destFileTmp=>destFile

            for (File file : destFile.getParentFile().listFiles()) {

                // Only names containing this URL's hash are considered: the body, its .json and
                // .time files and its temporary files. Names without "-t-" split into one part and
                // are skipped.
                if (!file.getName().contains(destFile.getName())) {
                    continue;
                }

                // compare the timestamps of the temporary downloads of this url
                String[] temporalFileName = file.getName().split("-t-");

                if (temporalFileName.length > 1) {
                    // The first temporary file found that is not newer than this download triggers
                    // the rename. For example, with currentTime 120, "<hash>-t-120" passes and
                    // "<hash>-t-130" is skipped.
                    long fileTimeSeconds = Long.parseLong(temporalFileName[1]);

                    if (currentTime >= fileTimeSeconds) {

                        Log.d(LOG_TAG, "RENAMING to dest: " + destFile.getPath() + ", url: " + url);
                        destFile.delete();
                        // The old body is deleted first, and a failed rename makes isSuccess false
                        // so no metadata is written.
                        isSuccess = destFileTmp.renameTo(destFile);
                        break;

                    } else {
                        Log.d(LOG_TAG, "SKIPPED RENAMING to dest: " + destFile.getPath() + ", url: " + url);
                    }

                }
            }

        } else {
            // if not - delete destFileTmp
            destFileTmp.delete();
        }

        if (!isSuccess) {
            return;
        }

        // A non-2xx answer leaves the old body and metadata untouched. success stays false, so the
        // service retries once.
        if (code < 200 || code >= 300) {
            Log.w(LOG_TAG, "Download code is not 200-299, code: " + code + ", url: " + url);
            return;
        }

        // success is set before the metadata is saved. Failures while saving are only logged.
        success = true;
        saveCacheDownloaded(mimeType, charset, code, reasonPhrase, headersMap);
    }

    /**
     * Both "time-create" and the .time file hold the same millisecond time.
     */
    private void saveCacheDownloaded(String mimeType, String charset, int code, String reasonPhrase, Map<String, String> headersMap) {
        Log.d(LOG_TAG, "Saving to cache, url: " + url);

        JSONObject jsonObject = new JSONObject();
        Date date = new Date();
        long time = date.getTime();

        try {
            jsonObject.put("charset", charset);
            jsonObject.put("encoding", mimeType);
            jsonObject.put("code", code);
            jsonObject.put("message", reasonPhrase);
            jsonObject.put("headers", headersToJson(headersMap));
            jsonObject.put("time-create", time);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to save json cache: " + e.getMessage());
            e.printStackTrace();
        }

        try {
            FileUtils.write(new File(cachePath, fileName + ".json"), jsonObject.toString(), StandardCharsets.UTF_8);
            FileUtils.write(new File(cachePath, fileName + ".time"), String.valueOf(time), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to save data of cache: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Used only in log lines. OR-ing with 0x100 forces three hex digits and substring(1,3) keeps
     * the last two, so 0x0a gives "10a" and then "0a". Returns null if MD5 is unavailable.
     */
    private static String MD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

}
