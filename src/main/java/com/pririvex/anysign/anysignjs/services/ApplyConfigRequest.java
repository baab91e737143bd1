/*
 * Fetches the player's configuration from the server on the calling thread and rebroadcasts two
 * log-upload switches from it as a set_config intent. run builds the request, executes it with a
 * new uncached client, parses the JSON body and turns each integer flag into a boolean. Any
 * failure is logged and no broadcast is sent.
 */
package com.pririvex.anysign.anysignjs.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pririvex.anysign.anysignjs.network.UserAgentInterceptor;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ThrowablePrintedToSystemOut")
public class ApplyConfigRequest implements Runnable {

    /**
     * Appended to the config URL without encoding.
     */
    private final String PLAYER_CODE;
    private final Context context;

    ApplyConfigRequest(String PLAYER_CODE, Context context) {
        this.PLAYER_CODE = PLAYER_CODE;
        this.context  = context;
    }

    @Override
    public void run() {
        Request request;
        try {
            // FORCE_NETWORK skips any cached copy so the latest config is always fetched.
            request = new Request.Builder()
                    .url("https://player-cloud.example/players/player-config?code=" + PLAYER_CODE)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();
        } catch (Exception e) {
            Log.e("ANYSIGN", "ApplyConfigRequest; Failed to create request: " + e.toString()); // if error in url
            e.printStackTrace();
            return;
        }

        try (Response response = getOkHttpClient().newCall(request).execute()) {

            // Throwing here routes HTTP errors to the same catch as parse errors, so no broadcast
            // is sent for them.
            if (!response.isSuccessful())
                throw new Exception("Network error! code: " + response.code() + ", message: " + response.message());

            String bodyStr = response.body().string();

            JSONObject json = new JSONObject(bodyStr);
            Intent iA = new Intent("com.pririvex.anysign.anysignjs.set_config");

            // A missing or non-integer key throws JSONException, which aborts the whole broadcast
            // rather than sending a default.
            iA.putExtra("sendAllLogs",  getIntJsonAsBoolean("sendAllLogs", json));
            iA.putExtra("sendAppLogs",  getIntJsonAsBoolean("sendAppLogs", json));

            context.sendBroadcast(iA);
        } catch (Exception e) {
            Log.e("ANYSIGN", "ApplyConfigRequest; Failed to apply config: " + e.toString());
        }
    }

    private static boolean getIntJsonAsBoolean(String key, JSONObject json) throws JSONException {
        // Any positive value counts as true, e.g. 2 gives true, while 0 or -1 gives false.
        return json.getInt(key) > 0;
    }

    private static OkHttpClient getOkHttpClient() {
        // Built anew for every request, with no cache, 10-second connect and read timeouts,
        // redirects followed and retry on connection failure.
        return new OkHttpClient.Builder()
                .addInterceptor( new UserAgentInterceptor(true) )
                .cache(null)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .followSslRedirects(true)
                .followRedirects(true)
                .retryOnConnectionFailure(true)
                .build();
    }

    @SuppressWarnings("unused")
    private static Proxy getEvilCharlesProxy() {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress("192.168.2.124", 8888));
    }
}
