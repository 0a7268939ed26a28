/*
 * Builds a Retrofit client for a token service on an OkHttp stack that pins certificates and adds
 * platform and credential headers to outgoing requests. The constructor registers two network
 * interceptors, one for device and SDK headers and one for Basic authorization and User-Agent,
 * then wraps the client in Retrofit with a Moshi converter. Both request methods create an
 * AcquireToken proxy from the shared Retrofit instance and enqueue the call, so results arrive
 * asynchronously through the caller's Callback.
 */
package com.drarevel.blinkup.retrofit;

import android.os.Build;

import com.drarevel.blinkup.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class ImpOkHttpClient {

    private final Retrofit retrofit;

    public ImpOkHttpClient (String baseUrl, String apiKey) {

        // Network interceptors run in the order they are added, so the build-info headers are
        // attached before the authorization ones.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().addNetworkInterceptor(createBuildInfoInterceptor())
                .certificatePinner(createCertificatePinner());

        try {
            // Base64 flag 2: no line wrapping
            String authStringEnc = Base64.encodeToString((apiKey + ":").getBytes("UTF-8"), 2);
            final String authLineFull = "Basic " + authStringEnc;

            // Registered only when the encoding succeeds; if UTF-8 is unsupported, requests carry
            // no Authorization or User-Agent header.
            builder.addNetworkInterceptor(new Interceptor() {
                @Override
                    public Response intercept(Chain chain) throws IOException {
                        // addHeader appends, so a header of the same name already on the request
                        // is kept alongside.
                        return chain.proceed(chain.request().newBuilder()
                                .addHeader("Authorization", authLineFull)
                                .addHeader("User-Agent", System.getProperty("http.agent") + " v6.3.3")
                                .build());}
            });
        } catch (UnsupportedEncodingException ex) {
        }

        retrofit = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(builder.build())
            .addConverterFactory(MoshiConverterFactory.create())
            .build();
    }

    /**
     * The plan id goes into the request body object, and the callback receives the parsed Token.
     */
    public void acquireSetupToken(String plan_id, Callback<Token> callback) {
        AcquireToken token = retrofit.create(AcquireToken.class);
        AcquireToken.AcquireTokenRequest req = new AcquireToken.AcquireTokenRequest();
        req.plan_id = plan_id;
        retrofit2.Call<Token> tok = token.acquire(req);
        tok.enqueue(callback);
    }

    /**
     * The status reply stays a raw ResponseBody, leaving parsing to the caller.
     */
    public void getTokenStatus(String token, Callback<ResponseBody> callback) {
        AcquireToken catalog = retrofit.create(AcquireToken.class);
        catalog.status(token).enqueue(callback);
    }

    /**
     * A connection to a listed host succeeds if any of that host's pins matches its certificate
     * chain; hosts not listed are not pinned.
     */
    public static CertificatePinner createCertificatePinner() {
        final String[] KEYS = new String[]{
                "sha256/h6801m+z8v3zbgkRHpq6L29Esgfzhj89C1SyUCOQmqU=",
                "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=",
                "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=",
                "sha256/NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k=",
                "sha256/9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U=",
                "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I="
        };

        CertificatePinner.Builder builder = new CertificatePinner.Builder();

        for (int i = 0; i < KEYS.length; i++) {
            builder.add("api.service.example", KEYS[i]);
        }

        builder.add("api.az.service.example", "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=");

        return builder.build();
    }

    public static Interceptor createBuildInfoInterceptor(){
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request requestWithUserAgent = originalRequest.newBuilder()
                    .addHeader("X-EI-Mobile-Platform", "Android")
                    .addHeader("X-EI-Mobile-SDK-Version", "6.3.3")
                    .addHeader("X-EI-Mobile-SDK-Hardware-OS", Build.VERSION.RELEASE)
                    .addHeader("X-EI-Mobile-SDK-Hardware-Version", Build.MODEL)
                    .build();
                return chain.proceed(requestWithUserAgent);
            }
        };
    }




}
