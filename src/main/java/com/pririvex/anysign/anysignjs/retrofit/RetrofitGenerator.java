/*
 * Lazily builds and caches one OkHttp client and two Retrofit instances on the same base URL. One
 * converts JSON through Gson, and the other returns raw bodies through the scalars converter. Both
 * instance getters call setOkHttpClient first, so the builder always receives a non-null client.
 * getAnySignService and getStringService create a new interface proxy on every call over the
 * cached instance.
 */
package com.pririvex.anysign.anysignjs.retrofit;

import com.pririvex.anysign.anysignjs.network.NetworkRequestsHelper;
import com.pririvex.anysign.anysignjs.retrofit.DTO.AnySignData;
import com.pririvex.anysign.anysignjs.retrofit.DTO.InitResult;

import java.io.IOException;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class RetrofitGenerator {
    /**
     * Volatile, so an instance written on one thread is visible to later reads on others.
     */
    private static volatile Retrofit retrofit = null;
    private static volatile Retrofit retrofitString = null;
    private static volatile OkHttpClient okHttpClient = null;

    /**
     * Paths are relative to the base URL. Retrofit appends each query argument as a parameter and
     * leaves it out when the value is null.
     */
    public interface AnysignClient {
        @GET("player-content")
        Call<AnySignData> getContent(@Query("code") String code);
        @GET("apk-version.txt")
        Call<String> apkVersion();
        @GET("players/get-new-code")
        Call<String> newCode();
        @GET("players/verificationid")
        Call<InitResult> initApp(@Query("player_code") String code);
    }

    private static void setOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = NetworkRequestsHelper.createOkhttpClient(false);
        }
    }

    /**
     * Only the converter differs between the two cached instances; client and base URL are shared.
     */
    private static Retrofit createRetrofitWithConverterFactory(Converter.Factory converter_factory) {
        return new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl("https://signage-service.example/")
                .addConverterFactory(converter_factory)
                .build();
    }

    private static Retrofit getRetrofitInstance() {
        setOkHttpClient();
        if (retrofit == null) {
            retrofit = createRetrofitWithConverterFactory(GsonConverterFactory.create());
        }

        return retrofit;
    }

    private static Retrofit getRetrofitStringInstance() {
        setOkHttpClient();
        if (retrofitString == null) {
            retrofitString = createRetrofitWithConverterFactory(ScalarsConverterFactory.create());
        }
        return retrofitString;
    }

    public static AnysignClient getAnySignService() {
        return getRetrofitInstance().create(AnysignClient.class);
    }

    public static AnysignClient getStringService() {
        return getRetrofitStringInstance().create(AnysignClient.class);
    }

    /**
     * Runs synchronously and blocks the caller, so it must not run on Android's main thread. A
     * network failure raises IOException, and a non-2xx reply gives a null body.
     */
    public static String requestNewCode() throws IOException {
        return getAnySignService().newCode().execute().body();
    }
}
