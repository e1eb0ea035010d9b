/*
 * Sends GET and POST requests through one shared OkHttpClient and parses each answer as a JSON
 * object. Both public calls build a Request and pass it to enqueue. enqueue runs the call on
 * OkHttp's threads and posts the outcome to the main looper, so callbacks may touch views. Each
 * call ends in exactly one of onSuccess or onError, carrying the exception's text.
 */
package com.velmezo.huaji.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** JSON requests to the backend; answers reach the callback on the main thread. */
public class OkHttpUtils {
    private static final OkHttpUtils INSTANCE = new OkHttpUtils();
    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static OkHttpUtils getInstance() {
        return INSTANCE;
    }

    public abstract static class HttpCallBack {
        public abstract void onSuccess(JSONObject data);

        public abstract void onError(String meg);
    }

    public void postJson(String url, String json, HttpCallBack cb) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        enqueue(new Request.Builder().url(url).post(body).build(), cb);
    }

    public void getJson(String url, Map<String, String> params, HttpCallBack cb) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Each entry becomes an encoded query parameter, so the map {page=1, size=10} on a
            // base URL without a query ends in ?page=1&size=10.
            builder.addQueryParameter(e.getKey(), e.getValue());
        }
        enqueue(new Request.Builder().url(builder.build()).build(), cb);
    }

    private void enqueue(Request request, HttpCallBack cb) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> cb.onError(e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read before the status check. A non-2xx code and a body that is
                    // not a JSON object both go to onError. The finally block closes the response
                    // in every case.
                    String text = response.body().string();
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    JSONObject data = new JSONObject(text);
                    handler.post(() -> cb.onSuccess(data));
                } catch (Exception e) {
                    handler.post(() -> cb.onError(e.toString()));
                } finally {
                    response.close();
                }
            }
        });
    }
}
