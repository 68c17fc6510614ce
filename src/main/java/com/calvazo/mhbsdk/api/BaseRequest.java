package com.calvazo.mhbsdk.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Sends the SDK's HTTP requests off the main thread and hands the answer back on it.
public class BaseRequest {
    private static final String TAG = "BaseRequest";
    private static final int TIMEOUT_MS = 15000;

    private ProcListener listener;

    public interface ProcListener {
        // The answer's body.
        void onResponse(String response);

        // No answer: the request failed or the body was empty.
        void onNoResponse();
    }

    protected void setListener(ProcListener listener) {
        this.listener = listener;
    }

    // GET: the URL may hold the request's JSON, so it is encoded as a URL must be.
    protected void get(Context context, String url) {
        send(Uri.encode(url, ":/?&="), null);
    }

    // POST of a JSON body.
    protected void post(Context context, String url, String body) {
        send(url, body);
    }

    private void send(String url, String body) {
        new Thread(() -> {
            String response = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (body != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                try (InputStream in = connection.getInputStream()) {
                    response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                Log.e(TAG, "request failed: " + url, e);
            }
            String answer = response;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (TextUtils.isEmpty(answer)) {
                    listener.onNoResponse();
                } else {
                    listener.onResponse(answer);
                }
            });
        }).start();
    }
}
