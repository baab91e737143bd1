/*
 * Builds a Retrofit client for the player-updates service whose calls return response bodies as
 * plain strings through the scalars converter. getStringService assembles a fresh OkHttp client
 * and Retrofit instance on each call, and the nested interface declares the two endpoints: a
 * status report keyed by player code and a fetch of the published APK version text.
 */
package com.pririvex.anysign.anysignjs.services;

import com.pririvex.anysign.anysignjs.network.NetworkRequestsHelper;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

class RetrofitGenerator {
    static AnysignClient getStringService() {
        OkHttpClient httpClient = NetworkRequestsHelper.getHttpClientDirectUserAgent(false);
        Retrofit.Builder builder = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl("https://player-updates.example/")
                .addConverterFactory(ScalarsConverterFactory.create());
        Retrofit retrofit = builder.build();
        return retrofit.create(AnysignClient.class);
    }

    public interface AnysignClient {
        /**
         * @param playerCode player code
         * @param data       data sent with the status
         * @return Response with string
         */
        @GET("players/status-control")
        Call<String> statusControl(@Query("code") String playerCode,
                                   @Query("data") String data);

        /**
         * The path is relative to the base URL, so the request goes to apk-version.txt at the host
         * root.
         */
        @GET("apk-version.txt")
        Call<String> apkVersion();
    }
}
