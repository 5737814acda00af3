/*
 * Retrofit interface for the backend's three calls, built once as a shared instance on
 * AppConfig.BASE_URL, with Gson mapping JSON bodies onto the model classes. The callback executor
 * posts through a main-looper Handler, so enqueue callbacks may touch views. execute() still runs
 * on the calling thread, which is how the tests call it.
 */
package net.taldano.satellitemaps.api;

import android.os.Handler;
import android.os.Looper;

import net.taldano.satellitemaps.AppConfig;
import net.taldano.satellitemaps.model.ConfigResp;
import net.taldano.satellitemaps.model.PayListResp;
import net.taldano.satellitemaps.model.WXCodeResp;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The app's backend. Callbacks run on the main thread, as on a device.
 */
public interface ApiService {

    /**
     * Interface fields are implicitly static and final, so the Retrofit client is built once, when
     * ApiService is first used.
     */
    ApiService INSTANCE = new Retrofit.Builder()
            .baseUrl(AppConfig.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor(new Handler(Looper.getMainLooper())::post)
            .build()
            .create(ApiService.class);

    static ApiService getInstance() {
        return INSTANCE;
    }

    /**
     * GET with uid, version and channel as query parameters; the body fills ConfigResp.config.
     */
    @GET("api/config")
    Call<ConfigResp> getConfig(@Query("uid") String uid, @Query("version") String version, @Query("channel") String channel);

    /** amount in fen */
    @FormUrlEncoded
    @POST("api/order")
    Call<WXCodeResp> createOrder(@Field("uid") String uid, @Field("amount") int amount);

    /**
     * PayListActivity's rows come from this call; PayActivityTest reads the newest order at index
     * 0.
     */
    @GET("api/paylist")
    Call<PayListResp> getPayList(@Query("uid") String uid);
}
