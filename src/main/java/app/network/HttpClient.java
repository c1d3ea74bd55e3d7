/*
 * Sends form-encoded HTTP requests through one shared OkHttp client and delivers results to
 * callbacks, either parsed as JSON or as a raw stream. Callers put the routing keys module and
 * method in the parameter map. buildUrl turns those keys into a path, and stripRoutingParams
 * removes them before the rest become the form body. Every request carries headers signed with a
 * security code, and each successful response may replace that code from its X-RIS-Sec header, so
 * the static code is state shared across calls. Callbacks run on OkHttp's background threads
 * unless routed through requestOnUiThread.
 */
package app.network;

import android.app.Activity;

import app.map.StringUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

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

    public static final OkHttpClient httpClient;
    public static String uuid;
    /**
     * Holds the last value received in an X-RIS-Sec header, starting at 0; it is mixed into the
     * signature and sent back in every request's validator header.
     */
    public static int securityCode;


    static {
        MediaType.parse("application/json; charset=utf-8");
        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        clientBuilder.readTimeout(30, TimeUnit.SECONDS);
        clientBuilder.connectTimeout(20, TimeUnit.SECONDS);
        httpClient = clientBuilder.build();
        securityCode = 0;
        uuid = null;
    }










    public static void requestV4Json(Map<String, String> params, SuccessCallback<JSONObject> success, FailureCallback failure) {
        // When StringUtils.checkUrl rejects the base, nothing is sent and neither callback is ever
        // called.
        if (StringUtils.checkUrl("http://v4.gateway.example/")) {
            String url = buildUrl("http://v4.gateway.example/", params);
            // Stripping must follow buildUrl, which reads the module and method keys; it removes
            // them from the caller's own map, not a copy.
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
            // Both keys are required: with module "user" and method "login" the base becomes base
            // + "user/login", and with either key missing the base is returned unchanged.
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
        // Both results are posted to the activity's UI thread; success is invoked unconditionally
        // and so must be non-null, while a null failure makes errors disappear without a trace.
        requestV4Json(params, json ->  activity.runOnUiThread(() -> success.onSuccess(json)), exception -> {
            if (failure != null)  activity.runOnUiThread(() -> failure.onFailure(exception));
        });
    }

    public static void requestJson(String url, Map<String, String> params, SuccessCallback<JSONObject> success, FailureCallback failure) {
        // Always uses POST, so the parameters travel as a form body.
        executeJson(HttpMethod.POST, url, params, success, failure);
    }

    public static void executeStream(HttpMethod method, Map<String, String> headers, String url, Map<String, String> params, SuccessCallback<InputStream> success, FailureCallback failure) {
        final FailureCallback finalFailCallback = failure;
        final SuccessCallback<InputStream> finalSuccessCallback = success;
        // Unlike executeJson, this resolves the module/method route itself before sending.
        url = buildUrl(url, params);
        params = stripRoutingParams(params);


        buildAndEnqueue(method, url, headers, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                if (finalFailCallback != null) {
                    finalFailCallback.onFailure(exception);
                } else {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {

                if (response.isSuccessful()) {
                    HttpClient.saveSecurityCode(response.headers());
                    if (finalSuccessCallback != null) {
                        InputStream stream = response.body().byteStream();
                        try {
                            // The stream is closed as soon as onSuccess returns, so the callback
                            // must read it fully before returning.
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
                    // Non-2xx responses reuse the failure path with an IOException naming the
                    // request URL.
                    onFailure(call, new IOException("response not success:" + response.request().url()));
                }
            }
        });
    }

    public static void executeJson(HttpMethod method, String url, Map<String, String> params, SuccessCallback<JSONObject> success, FailureCallback failure) {
        final FailureCallback finalFailCallback = failure;
        final SuccessCallback<JSONObject> finalSuccessCallback = success;

        executeRequest(method, url, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                if (finalFailCallback != null) {
                    finalFailCallback.onFailure(exception);
                } else {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    HttpClient.saveSecurityCode(response.headers());
                    String message = null;

                    try {
                        message = response.body().string();

                        // The body is parsed only when a success callback exists; a body that is
                        // not a JSON object reaches onFailure wrapped as "can not convert json".
                        if (finalSuccessCallback != null) {
                            JSONObject json = new JSONObject(message);
                            finalSuccessCallback.onSuccess(json);
                        }

                    } catch (JSONException e) {
                        onFailure(call, new IOException("can not convert json", e));
                        String dateTime = "onResponse: " + response.request() + "\n" + message;
                        e.printStackTrace();
                    } catch (IOException e) {
                        onFailure(call, e);
                    }

                } else {
                    onFailure(call, new IOException("response not success:" + response.request().url()));
                }
            }
        });
    }

    public static void executeRequest(HttpMethod method, String url, Map<String, String> params, Callback callback) {
        buildAndEnqueue(method, url, null, params, callback);
    }

    public static void buildAndEnqueue(HttpMethod method, String url, Map<String, String> headers, Map<String, String> params, Callback callback) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();

        if (params != null)
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bodyBuilder.add(entry.getKey(), entry.getValue());
            }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);


        // headers() replaces everything set so far with the signed defaults, and the caller's
        // extra headers are then appended with addHeader, so a repeated name is sent twice rather
        // than overriding.
        Map<String, String> headerParams = buildHeaders();
        Headers sheaders = Headers.of(headerParams);


        requestBuilder.headers(sheaders);


        if (headers != null)
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            requestBuilder.addHeader(entry.getKey(), entry.getValue());
        }

        // GET sends no body even when parameters were given; the form body is attached only for
        // POST and PUT.
        if (method == HttpMethod.GET) {
            requestBuilder.get();
        } else if (method == HttpMethod.POST) {
            requestBuilder.post(bodyBuilder.build());
        } else if (method == HttpMethod.PUT) {
            requestBuilder.put(bodyBuilder.build());
        }

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);
        // enqueue returns at once; the callback fires later on an OkHttp worker thread.
        call.enqueue(callback);
    }




    public enum HttpMethod {
        POST, PUT, GET
    }



    public static Map<String, String> buildHeaders(){
        Map<String, String> headerParams = new HashMap<>();

        // The division is integer division, so currentTime holds whole seconds before it is
        // widened to double.
        double currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
        // The seed is the seconds value plus a random offset below 1000, followed directly by the
        // text of a second random double below 30544, so it differs on every request.
        String dynamicValue = String.valueOf(currentTime + Math.random() * 1000) + Math.random() * 30544;
        String sign = signRequest(securityCode, dynamicValue);
        // The header carries the signature, the seed and the code it was signed with, joined by
        // hyphens.
        headerParams.put("RIS-Content-Validator", sign + "-" + dynamicValue + "-" + securityCode);
        headerParams.put("uuid", uuid);
        headerParams.put("RIS-Security", String.valueOf(Math.random() * 30544));
        return headerParams;
    }

    public static String signRequest(int sec, String seed) {
        String salt = "SIGNING_SALT_PLACEHOLDER";
        // The code is XORed with 0x7750 before hashing; with code 0 the appended number is 30544.
        int hash = 0x7750 ^ sec;
        seed = StringUtils.hash(seed + salt + hash);
        return seed;
    }

    public static void saveSecurityCode(Headers headers) {
        if (headers != null) {
            String temp = headers.get("X-RIS-Sec");
            if (temp != null) {
                // Parsed as a decimal int; a non-numeric value throws NumberFormatException inside
                // the response handler.
                securityCode = Integer.valueOf(temp);
            }
        }
    }

    /**
     * T is JSONObject for executeJson and InputStream for executeStream, whatever the parameter
     * name says.
     */
    public interface SuccessCallback<T> {
        void onSuccess(T json);
    }

    public interface FailureCallback {
        void onFailure(Exception e);
    }


}
