/*
 * Stand-in for the host app's metadata API provider: a real Retrofit over a one-call interface,
 * whose OkHttp client sends every request to the local stand-in server (app.welsaro.stubs.StandInServer).
 */
package com.rmedia.rplayer.features.api;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;

public final class TmdbClientProvider {
    interface Api {
        @GET("configuration") Call<ResponseBody> configuration();
    }

    private static Api api;

    public static synchronized Object getApiService() {
        if (api == null) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                HttpUrl url = chain.request().url();
                return chain.proceed(chain.request().newBuilder().url("http://" + System.getProperty("welsaro.stubs.address")
                        + "/" + url.host() + url.encodedPath() + (url.encodedQuery() == null ? "" : "?" + url.encodedQuery())).build());
            }).build();
            api = new Retrofit.Builder().baseUrl("https://api.themoviedb.org/3/").client(client).build().create(Api.class);
        }
        return api;
    }
}
