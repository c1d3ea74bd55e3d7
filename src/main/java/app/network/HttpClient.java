package app.network;

import android.app.Activity;

import app.map.StringUtils;

import i.a0;
import i.c0;
import i.e_2;
import i.f_2;
import i.q;
import i.s;
import i.v;
import i.x;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class HttpClient {

    public static final x httpClient;
    public static String uuid;
    public static int securityCode;


    static {
        v.a("application/json; charset=utf-8");
        x.b clientBuilder = new x().s();
        clientBuilder.b(30, TimeUnit.SECONDS);
        clientBuilder.a(20, TimeUnit.SECONDS);
        httpClient = clientBuilder.a();
        securityCode = 0;
        uuid = null;
    }










    public static void requestV4Json(Map<String, String> params, SuccessCallback<JSONObject> success, FailureCallback failure) {
        if (StringUtils.checkUrl("http://v4.gateway.example/")) {
            String url = buildUrl("http://v4.gateway.example/", params);
            Map<String, String> requestParams = stripRoutingParams(params);
            requestJson(url, requestParams, success, failure);
        }
    }

    public static void requestStream(HttpMethod method, String url, Map<String, String> params, SuccessCallback<InputStream> success, FailureCallback failure) {
        executeStream(method, null, url, params, success, failure);
    }

    public static String buildUrl(String base, Map<String, String> params) {
        String module = "";
        String method = "";
        if (params != null && params.containsKey("module") && params.containsKey("method")) {
            module = params.get("module");
            method = params.get("method");
            base = base + module + "/" + method;
        }

        return base;
    }

    public static Map<String, String> stripRoutingParams(Map<String, String> params) {
        if (params != null) {
            params.remove("module");
            params.remove("method");
        }

        return params;
    }

    public static void requestOnUiThread(Activity activity, Map<String, String> params, SuccessCallback<JSONObject> success, FailureCallback failure) {
        requestV4Json(params, json ->  activity.runOnUiThread(() -> success.onSuccess(json)), exception -> {
            if (failure != null)  activity.runOnUiThread(() -> failure.onFailure(exception));
        });
    }

    public static void requestJson(String url, Map<String, String> params, SuccessCallback<JSONObject> success, FailureCallback failure) {
        executeJson(HttpMethod.POST, url, params, success, failure);
    }

    public static void executeStream(HttpMethod method, Map<String, String> headers, String url, Map<String, String> params, SuccessCallback<InputStream> success, FailureCallback failure) {
        final FailureCallback finalFailCallback = failure;
        final SuccessCallback<InputStream> finalSuccessCallback = success;
        url = buildUrl(url, params);
        params = stripRoutingParams(params);


        buildAndEnqueue(method, url, headers, params, new f_2() {
            @Override
            public void a(e_2 call, IOException exception) {
                if (finalFailCallback != null) {
                    finalFailCallback.onFailure(exception);
                } else {
                    exception.printStackTrace();
                }
            }

            @Override
            public void a(e_2 call, c0 response) {

                if (response.f()) {
                    HttpClient.saveSecurityCode(response.e());
                    if (finalSuccessCallback != null) {
                        InputStream stream = response.a().a();
                        try {
                            finalSuccessCallback.onSuccess(stream);
                        } finally {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    a(call, new IOException("response not success:" + response.v().g()));
                }
            }
        });
    }

    public static void executeJson(HttpMethod method, String url, Map<String, String> params, SuccessCallback<JSONObject> success, FailureCallback failure) {
        final FailureCallback finalFailCallback = failure;
        final SuccessCallback<JSONObject> finalSuccessCallback = success;

        executeRequest(method, url, params, new f_2() {
            @Override
            public void a(e_2 call, IOException exception) {
                if (finalFailCallback != null) {
                    finalFailCallback.onFailure(exception);
                } else {
                    exception.printStackTrace();
                }
            }

            @Override
            public void a(e_2 call, c0 response) {
                if (response.f()) {
                    HttpClient.saveSecurityCode(response.e());
                    String message = null;

                    try {
                        message = response.a().p();

                        if (finalSuccessCallback != null) {
                            JSONObject json = new JSONObject(message);
                            finalSuccessCallback.onSuccess(json);
                        }

                    } catch (JSONException e) {
                        a(call, new IOException("can not convert json", e));
                        String dateTime = "onResponse: " + response.v() + "\n" + message;
                        e.printStackTrace();
                    }

                } else {
                    a(call, new IOException("response not success:" + response.v().g()));
                }
            }
        });
    }

    public static void executeRequest(HttpMethod method, String url, Map<String, String> params, f_2 callback) {
        buildAndEnqueue(method, url, null, params, callback);
    }

    public static void buildAndEnqueue(HttpMethod method, String url, Map<String, String> headers, Map<String, String> params, f_2 callback) {
        q.a bodyBuilder = new q.a();

        if (params != null)
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bodyBuilder.a(entry.getKey(), entry.getValue());
            }

        a0.a requestBuilder = new a0.a();
        requestBuilder.b(url);


        Map<String, String> headerParams = buildHeaders();
        s sheaders = s.a(headerParams);


        requestBuilder.a(sheaders);


        if (headers != null)
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            requestBuilder.a(entry.getKey(), entry.getValue());
        }

        if (method == HttpMethod.GET) {
            requestBuilder.b();
        } else if (method == HttpMethod.POST) {
            requestBuilder.a(bodyBuilder.a());
        } else if (method == HttpMethod.PUT) {
            requestBuilder.b(bodyBuilder.a());
        }

        a0 request = requestBuilder.a();
        e_2 call = httpClient.a(request);
        call.a(callback);
    }




    public enum HttpMethod {
        POST, PUT, GET
    }



    public static Map<String, String> buildHeaders(){
        Map<String, String> headerParams = new HashMap<>();

        double currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
        String dynamicValue = String.valueOf(currentTime + Math.random() * 1000) + Math.random() * 30544;
        String sign = signRequest(securityCode, dynamicValue);
        headerParams.put("RIS-Content-Validator", sign + "-" + dynamicValue + "-" + securityCode);
        headerParams.put("uuid", uuid);
        headerParams.put("RIS-Security", String.valueOf(Math.random() * 30544));
        return headerParams;
    }

    public static String signRequest(int sec, String seed) {
        String salt = "SIGNING_SALT_PLACEHOLDER";
        int hash = 0x7750 ^ sec;
        seed = StringUtils.hash(seed + salt + hash);
        return seed;
    }

    public static void saveSecurityCode(s headers) {
        if (headers != null) {
            String temp = headers.a("X-RIS-Sec");
            if (temp != null) {
                securityCode = Integer.valueOf(temp);
            }
        }
    }

    public interface SuccessCallback<T> {
        void onSuccess(T json);
    }

    public interface FailureCallback {
        void onFailure(Exception e);
    }


}
