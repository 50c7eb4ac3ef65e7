package com.lanvavia.sas.http;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asynchronous HTTP calls. Callbacks run on OkHttp's threads, not the UI thread. onSuccess gets
 * the body text (never null) of a 2xx answer; a failed call or any other status reaches onFailure,
 * an HTTP status as "HTTP <code>".
 */
public final class OkHttpUtil {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private OkHttpUtil() {
    }

    public interface OkHttpCallback {
        void onSuccess(String response);

        void onFailure(IOException e);
    }

    /** Form-encoded POST; null values are sent as "". */
    public static void postFormAsync(String url, Map<String, String> params, Context context, OkHttpCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        enqueue(new Request.Builder().url(url).post(form.build()).build(), callback);
    }

    public static void getAsync(String url, OkHttpCallback callback) {
        enqueue(new Request.Builder().url(url).get().build(), callback);
    }

    private static void enqueue(Request request, OkHttpCallback callback) {
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        callback.onFailure(new IOException("HTTP " + response.code()));
                        return;
                    }
                    callback.onSuccess(body == null ? "" : body.string());
                } catch (IOException e) {
                    callback.onFailure(e);
                }
            }
        });
    }
}
