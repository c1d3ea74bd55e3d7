package app.data;

import android.content.Context;

import app.network.api.MapApi;
import app.network.api.WhereApi;

import e.d.a.a.a.g_2;

import java.sql.Connection;

import l.Response;
import l.m;

public class ServiceFactory {
    public static m whereIsRetrofit;
    public static m neshanRetrofit;
    public static m neshanSecureRetrofit;

    public static synchronized Connection getConnection(Context context) {
        return DatabaseHelper.getInstance(context, "tehranV2", 1001).openConnection();
    }

    public static WhereApi getWhereIsService() {
        if (whereIsRetrofit == null) {
            m.b builder = new m.b();
            builder.a("http://locator.example/");
            builder.a(l.p.a.a.a());
            whereIsRetrofit = builder.a();
        }
        return whereIsRetrofit.a(WhereApi.class);
    }

    public static MapApi getNeshanService() {
        if (neshanRetrofit == null) {
            m.b builder = new m.b();
            builder.a("http://gateway.example/service/");
            builder.a(l.p.a.a.a());
            neshanRetrofit = builder.a();
        }
        return neshanRetrofit.a(MapApi.class);
    }

    public static MapApi getNeshanSecureService() {
        if (neshanSecureRetrofit == null) {
            m.b builder = new m.b();
            builder.a("http://gateway.example/service/");
            builder.a(l.p.a.a.a());
            builder.a(g_2.a());
            neshanSecureRetrofit = builder.a();
        }
        return neshanSecureRetrofit.a(MapApi.class);
    }

    public static boolean isSuccessful(Response<?> response) {
        return (response == null || response.b() < 200 || response.b() >= 300) ? false : true;
    }
}
