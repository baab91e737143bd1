/*
 * Builds the OkHttp clients used for app requests and checks for a connected network.
 * getOkHttpClientBuilder pairs a trust manager that delegates to the platform's default one with
 * OkHttp's standard hostname verifier, and it falls back to a plain builder if that setup throws.
 * getHttpClient and getHttpClientDirectUserAgent start from that builder and differ only in which
 * auth code UserAgentInterceptor sends. createOkhttpClient starts from a plain builder instead.
 * Every client can route through a fixed HTTP proxy when withProxy is true, and it adds header
 * logging when GV.LOG_OKHTTP is set.
 */
package com.pririvex.anysign.anysignjs.network;

import android.content.Context;
import android.net.ConnectivityManager;

import com.pririvex.anysign.anysignjs.helpers.GV;
import com.pririvex.anysign.anysignjs.helpers.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.logging.HttpLoggingInterceptor;

public final class NetworkRequestsHelper {


    public static OkHttpClient.Builder getOkHttpClientBuilder() {
        try {
            // A trust manager that validates certificate chains against the platform's trusted ones
            final TrustManagerFactory platformTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's trusted certificates. The first
            // manager is cast to X509TrustManager, and a failed cast falls through to the catch.
            platformTrust.init((KeyStore) null);
            final X509TrustManager platformTrustManager = (X509TrustManager) platformTrust.getTrustManagers()[0];
            // Each check is forwarded unchanged, so the wrapper accepts exactly the chains the
            // platform manager accepts.
            final TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(
                                java.security.cert.X509Certificate[] chain,
                                String authType) throws CertificateException {
                            platformTrustManager.checkClientTrusted(chain, authType);
                        }

                        @Override
                        public void checkServerTrusted(
                                java.security.cert.X509Certificate[] chain,
                                String authType) throws CertificateException {
                            platformTrustManager.checkServerTrusted(chain, authType);
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return platformTrustManager.getAcceptedIssuers();
                        }
                    }
            };

            // Install the validating trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is presented.
            sslContext.init(null, trustManagers, new java.security.SecureRandom());
            // Create an ssl socket factory with our validating manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder =
                    new OkHttpClient.Builder();
            // OkHttp takes the trust manager alongside the factory, so both must come from this
            // same setup.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Uses OkHttp's default check, which matches the hostname against the names in
                    // the certificate.
                    return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                }
            });
            return builder;
        } catch (Exception e) {
            Log.e("ANYSIGN", "Failed to create OkHttpClient - " + e.toString());
            e.printStackTrace();
        }

        // Reached only after a setup failure, and the caller then gets OkHttp's default TLS
        // configuration.
        return new OkHttpClient.Builder();
    }

    public static OkHttpClient createOkhttpClient(boolean withProxy) {
        // UserAgentInterceptor is added before the logging interceptor, so the logged headers
        // include User-Agent and www-authenticate. The write timeout here is 10 seconds instead of
        // 30.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cache(null)
                .addInterceptor(new UserAgentInterceptor())
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .followSslRedirects(true)
                .followRedirects(true)
                .proxy(withProxy ? getEvilCharlesProxy() : java.net.Proxy.NO_PROXY)
                .retryOnConnectionFailure(true);

        if (GV.LOG_OKHTTP)
            builder.addInterceptor(new HttpLoggingInterceptor()
                    .setLevel(HttpLoggingInterceptor.Level.HEADERS));

        return builder.build();
    }

    public static OkHttpClient getHttpClient() {
        return getHttpClient(false);
    }

    public static OkHttpClient getHttpClient(boolean withProxy) {
        OkHttpClient.Builder builder = getOkHttpClientBuilder()
                .cache(null)
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .followSslRedirects(true)
                .followRedirects(true)
                .proxy(withProxy ? getEvilCharlesProxy() : java.net.Proxy.NO_PROXY)
                .retryOnConnectionFailure(true);

        // Here logging is added before UserAgentInterceptor, so it sees the request before those
        // two headers are set and does not log them.
        if (GV.LOG_OKHTTP)
            builder.addInterceptor(new HttpLoggingInterceptor()
                    .setLevel(HttpLoggingInterceptor.Level.HEADERS));

        builder.addInterceptor(new UserAgentInterceptor());

        return builder.build();
    }
    public static OkHttpClient getHttpClientDirectUserAgent(boolean withProxy) {
        OkHttpClient.Builder builder = getOkHttpClientBuilder()
                .cache(null)
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .followSslRedirects(true)
                .followRedirects(true)
                .proxy(withProxy ? getEvilCharlesProxy() : java.net.Proxy.NO_PROXY)
                .retryOnConnectionFailure(true);

        if (GV.LOG_OKHTTP)
            builder.addInterceptor(new HttpLoggingInterceptor()
                    .setLevel(HttpLoggingInterceptor.Level.HEADERS));

        // Passing true makes the interceptor send the direct auth code instead of the fast-link
        // one.
        builder.addInterceptor(new UserAgentInterceptor(true));

        return builder.build();
    }

    /**
     * This fixed HTTP proxy is used only when withProxy is true. Otherwise NO_PROXY bypasses any
     * system proxy setting.
     */
    private static Proxy getEvilCharlesProxy() {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress("192.168.2.133", 8888));
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true as soon as any network reports CONNECTED. A missing ConnectivityManager or
        // a null network list gives false.
        android.net.NetworkInfo[] allNetworks = manager == null ? null : manager.getAllNetworkInfo();
        if (allNetworks != null) {
            for (android.net.NetworkInfo networkInfo : allNetworks) {
                if (networkInfo.getState() == android.net.NetworkInfo.State.CONNECTED)
                    return true;
            }
            return false;
        }
        return false;
    }

}
