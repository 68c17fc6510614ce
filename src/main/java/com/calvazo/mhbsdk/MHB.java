package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.calvazo.mhbsdk.api.ApiRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.function.Consumer;

// The SDK's entry point: starts its screens and hands out the files it produced.
public class MHB {
    static final String TICKET_PREFIX = "File_Ticket_";
    static final String RTN_SUCCESS = "0000";
    // The SDK's own error codes: no answer from the server, and a fetched file that could not be written.
    static final String ERROR_NO_RESPONSE = "9001";
    static final String ERROR_FILE = "9002";
    // How many produced files may wait to be fetched.
    static final int MAX_PRODUCED_FILES = 3;

    private static Context appContext;
    private final Activity activity;
    private final String apiKey;

    public interface StartProcCallback {
        void onStarProcSuccess();

        void onStartProcFailure(String errorCode);
    }

    public interface FetchDataCallback {
        void onFetchDataSuccess(FileInputStream in, String password);

        void onFetchDataFailure(String errorCode);
    }

    public MHB(Activity activity, String apiKey) {
        this.activity = activity;
        this.apiKey = apiKey;
        appContext = activity.getApplicationContext();
    }

    public void startProc(StartProcCallback callback) {
        get("start", "apiKey", apiKey, answer -> {
            activity.startActivity(new Intent(activity, HomeActivity.class));
            callback.onStarProcSuccess();
        }, callback::onStartProcFailure);
    }

    public static boolean canProduceData() {
        int tickets = 0;
        for (String key : prefs(appContext).getAll().keySet()) {
            if (key.startsWith(TICKET_PREFIX)) {
                tickets++;
            }
        }
        return tickets < MAX_PRODUCED_FILES;
    }

    public void fetchData(String fileKey, FetchDataCallback callback) {
        get("fetch", "ticket", prefs(activity).getString(fileKey, ""), answer -> {
            File file = new File(activity.getCacheDir(), fileKey + ".zip");
            FileInputStream in;
            try {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(Base64.decode(answer.get("file").getAsString(), Base64.DEFAULT));
                }
                in = new FileInputStream(file);
                // The open stream still reads it; the copy is not left behind in the cache.
                file.delete();
            } catch (IOException e) {
                callback.onFetchDataFailure(ERROR_FILE);
                return;
            }
            prefs(activity).edit().remove(fileKey).apply();
            callback.onFetchDataSuccess(in, answer.get("password").getAsString());
        }, callback::onFetchDataFailure);
    }

    // GETs the server's API with one parameter: a "0000" answer goes to onSuccess, another code or no
    // answer to onFailure.
    private void get(String api, String name, String value, Consumer<JsonObject> onSuccess,
                     Consumer<String> onFailure) {
        HashMap<String, String> params = new HashMap<>();
        params.put(name, value);
        ApiRequest.send(activity, serverUrl(activity) + api + "?req=json", params, new ApiRequest.RequestCallback() {
            @Override
            public void onNoResponse() {
                onFailure.accept(ERROR_NO_RESPONSE);
            }

            @Override
            public void onResponse(String response) {
                JsonObject answer = parse(response);
                if (RTN_SUCCESS.equals(rtnCode(answer))) {
                    onSuccess.accept(answer);
                } else {
                    onFailure.accept(rtnCode(answer));
                }
            }
        }, ApiRequest.HttpConnectType.HTTP_GET, new HashMap<>());
    }

    // Keeps a produced file's ticket until it is fetched.
    static void storeTicket(Context context, String ticket) {
        prefs(context).edit().putString(TICKET_PREFIX + ticket, ticket).apply();
    }

    static String serverUrl(Context context) {
        return context.getString(R.string.nhisdk_server_url);
    }

    static JsonObject parse(String response) {
        return JsonParser.parseString(response).getAsJsonObject();
    }

    static String rtnCode(JsonObject answer) {
        return answer.get("rtnCode").getAsString();
    }

    // The app's preferences, named by its package, as the app reads the tickets.
    private static SharedPreferences prefs(Context context) {
        Context app = context.getApplicationContext();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }
}
