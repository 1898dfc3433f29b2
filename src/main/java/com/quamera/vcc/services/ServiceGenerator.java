package com.quamera.vcc.services;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Each createService call builds its own OkHttpClient and Retrofit. Services created by separate
 * calls do not share a connection pool.
 */
public class ServiceGenerator {

    /**
     * Retrofit rejects a base URL whose path does not end in "/", so keep the trailing slash.
     */
    private static final String BASE_URL = "https://service.example/VCCWebServiceV2/";
    public static final String MICROSITE_URL = "https://service.example/vcc_micro/";

    /**
     * Both timeouts are in milliseconds: 10 s to connect and 20 s between reads.
     */
    private static final long CONNECT_TIMEOUT = 10000;
    private static final long READ_TIMEOUT = 20000;

    public static <T> T createService(Class<T> serviceClass) {

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                ;

        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(serviceClass);

    }

}
