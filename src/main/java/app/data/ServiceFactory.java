/*
 * Hands out the shared database connection and Retrofit service proxies for two remote endpoints.
 * Each Retrofit is built lazily on first use and cached in a static field, while each call to a
 * getter creates a fresh proxy from it. The secure variant differs from the plain one only by
 * adding an RxJava2 call adapter.
 */
package app.data;

import android.content.Context;

import app.network.api.MapApi;
import app.network.api.WhereApi;

import java.sql.Connection;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceFactory {
    public static Retrofit whereIsRetrofit;
    public static Retrofit neshanRetrofit;
    public static Retrofit neshanSecureRetrofit;

    public static synchronized Connection getConnection(Context context) {
        // Goes through the DatabaseHelper singleton, so the name and version here take effect only
        // if this call creates it.
        return DatabaseHelper.getInstance(context, "tehranV2", 1001).openConnection();
    }

    public static WhereApi getWhereIsService() {
        if (whereIsRetrofit == null) {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl("http://locator.example/");
            builder.addConverterFactory(GsonConverterFactory.create());
            whereIsRetrofit = builder.build();
        }
        return whereIsRetrofit.create(WhereApi.class);
    }

    public static MapApi getNeshanService() {
        if (neshanRetrofit == null) {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl("http://gateway.example/service/");
            builder.addConverterFactory(GsonConverterFactory.create());
            neshanRetrofit = builder.build();
        }
        return neshanRetrofit.create(MapApi.class);
    }

    public static MapApi getNeshanSecureService() {
        if (neshanSecureRetrofit == null) {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl("http://gateway.example/service/");
            builder.addConverterFactory(GsonConverterFactory.create());
            // The RxJava2 adapter lets MapApi methods return RxJava 2 types; otherwise this shares
            // the plain service's base URL and converter.
            builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
            neshanSecureRetrofit = builder.build();
        }
        return neshanSecureRetrofit.create(MapApi.class);
    }

    /**
     * These four aliases all return the same plain, non-Rx service.
     */
    public static MapApi getApiService() {
        return getNeshanService();
    }

    public static MapApi getService() {
        return getNeshanService();
    }

    public static MapApi getMapApi() {
        return getNeshanService();
    }

    public static MapApi getBusService() {
        return getNeshanService();
    }

    public static MapApi getSecureService() {
        return getNeshanSecureService();
    }

    public static boolean isSuccessful(Response<?> response) {
        // Null responses count as failures and only codes 200 to 299 as success: 204 gives true,
        // while 304 and 404 give false.
        return (response == null || response.code() < 200 || response.code() >= 300) ? false : true;
    }
}
