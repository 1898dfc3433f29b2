/*
 * Builds the Retrofit client behind service interfaces such as MyService. It combines an OkHttp
 * client with fixed timeouts, the base URL, Gson for bodies, and an RxJava 1 call adapter so that
 * methods return Observables. When the vcc.server system property is set, an interceptor redirects
 * each outgoing request to that server.
 */
package com.quamera.vcc.services;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {

    private static final String BASE_URL = "https://service.example/VCCWebServiceV2/";
    public static final String MICROSITE_URL = "https://service.example/vcc_micro/";

    /**
     * Both timeouts are in milliseconds: 10 s to connect and 20 s between reads.
     */
    private static final long CONNECT_TIMEOUT = 10000;
    private static final long READ_TIMEOUT = 20000;

    /**
     * When this system property holds a server such as http://127.0.0.1:8080, every request, the
     * absolute ones included, goes to that server instead of the host in its URL.
     */
    public static final String SERVER_PROPERTY = "vcc.server";

    /**
     * Each call builds a new OkHttpClient and Retrofit instance, so callers should keep the
     * returned service rather than create one per request.
     */
    public static <T> T createService(Class<T> serviceClass) {

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                ;
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && !server.isEmpty()) {
            // Only the scheme, host and port are replaced, so each request keeps its path and
            // query. A malformed property value makes HttpUrl.get throw IllegalArgumentException
            // when the service is created.
            final HttpUrl target = HttpUrl.get(server);
            okHttpClientBuilder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(chain.request().url().newBuilder()
                            .scheme(target.scheme()).host(target.host()).port(target.port()).build())
                    .build()));
        }

        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(serviceClass);

    }

}
