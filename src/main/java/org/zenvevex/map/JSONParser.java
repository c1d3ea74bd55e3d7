package org.zenvevex.map;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.HttpClient;

/**
 * Posts the parameters as a form to the URL and reads the reply as a JSON object, on the calling
 * thread; null when the server could not be reached or did not answer with JSON.
 */
public class JSONParser {

    public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
        FormBody.Builder form = new FormBody.Builder();
        for (NameValuePair param : params)
            form.add(param.getName(), param.getValue() == null ? "" : param.getValue());
        Request request = new Request.Builder().url(url).post(form.build()).build();
        // Blocks the calling thread; try-with-resources closes the response even when the body is
        // not JSON.
        try (Response response = HttpClient.httpClient.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        } catch (IOException | JSONException e) {
            Log.e("JSONParser", "no JSON from " + url, e);
            return null;
        }
    }
}
