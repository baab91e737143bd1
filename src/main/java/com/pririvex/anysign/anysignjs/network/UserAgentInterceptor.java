/*
 * Adds a User-Agent header and a www-authenticate header to every request that passes through an
 * OkHttp client. The User-Agent is fixed when the interceptor is built, combining the app name and
 * version with device details. The auth code is read from AnySignPreferences on each request, so a
 * changed code takes effect without building a new client.
 */
package com.pririvex.anysign.anysignjs.network;

import android.os.Build;
import android.support.annotation.NonNull;

import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {
    private final String userAgent;
    private final boolean getAuthDirect;

    private UserAgentInterceptor(String userAgent, boolean getAuthDirect) {
        this.userAgent = userAgent;
        this.getAuthDirect = getAuthDirect;
    }

    private UserAgentInterceptor(String appName, String appVersion, boolean getAuthDirect) {
        // The format is name/version (Android release; model; brand device; language).
        this(String.format(Locale.ENGLISH, "%s/%s (Android %s; %s; %s %s; %s)", appName, appVersion,
                Build.VERSION.RELEASE, Build.MODEL, Build.BRAND, Build.DEVICE, Locale.getDefault()
                        .getLanguage()), getAuthDirect);
    }

    public UserAgentInterceptor(boolean getAuthDirect) {
        this("AnySignTV", "2.92_build-2587 #51", getAuthDirect);
    }

    public UserAgentInterceptor() {
        this("AnySignTV", "2.92_build-2587 #51", false);
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // getAuthDirect selects one of the two stored codes. header() replaces any existing value
        // with the same name.
        String authCode = getAuthDirect ? AnySignPreferences.getInstance().getAuthCode() :
                AnySignPreferences.getInstance().getAuthCodeFastLink();
        return chain.proceed(chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .header("www-authenticate", authCode)
                .build());
    }
}
