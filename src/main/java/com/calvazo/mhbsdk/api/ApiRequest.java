/*
 * Sends an HTTP request through the BaseRequest helpers and reports the result to a
 * RequestCallback, optionally behind a progress dialog. A caller uses send or fetchData, which
 * build an instance, set up the dialog, store the API string and the parameters (serialized by
 * Gson under the key "json"), and then pick GET (processJson, which calls get) or POST (process,
 * which calls post). BaseRequest answers through onResponse or onNoResponse, and each of these
 * first dismisses the dialog. The Gson field is static, so every call to send or fetchData
 * replaces the instance seen by all requests.
 */
package com.calvazo.mhbsdk.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;

public final class ApiRequest extends BaseRequest implements BaseRequest.ProcListener {

    private RequestCallback callback;

    private Context context;

    /**
     * Holds the API string from send or fetchData; the GET path treats it as a template and
     * replaces parameter keys inside it.
     */
    private String json;

    private ProgressDialog progressDialog;

    /**
     * Maps each placeholder key to its replacement text; processJson reads it only on the GET
     * path.
     */
    private HashMap<String, String> params;

    private static Gson gson;

    /**
     * Becomes true whenever showProgress runs, even if the context is not an Activity and no
     * dialog is created.
     */
    private boolean shown;

    public interface RequestCallback {

        void onNoResponse();

        void onResponse(String response);
    }

    public enum HttpConnectType {

        HTTP_GET,

        HTTP_POST
    }

    private ApiRequest(Context paramContext) {
        // Passes this instance, as the ProcListener, to the base request so its results come back
        // to onResponse and onNoResponse.
        setListener(this);
        this.context = paramContext;
    }

    private ApiRequest setCallback(RequestCallback callback) {
        this.callback = callback;
        return this;
    }

    private ApiRequest setJson(String json) {
        this.json = json;
        return this;
    }

    private ApiRequest setParams(HashMap<String, String> params) {
        this.params = params;
        return this;
    }

    /**
     * ProgressDialog.show displays the dialog at once. The English defaults apply only to empty
     * arguments, and both entry points pass non-empty text.
     */
    private ApiRequest showProgress(String title, String msg) {
        shown = true;
        // A progress dialog can only be attached to an Activity
        if (!(this.context instanceof Activity)) {
            return this;
        }
        if (TextUtils.isEmpty(title)) {
            title = "Processing";
        }
        if (TextUtils.isEmpty(msg)) {
            msg = "Please wait...";
        }
        this.progressDialog = ProgressDialog.show(this.context, title, msg, true);
        return this;
    }

    private void showDialog() {
        if (this.progressDialog != null && this.shown && this.context instanceof Activity
                && !((Activity) this.context).isFinishing()) {
            this.progressDialog.show();
        }
    }

    /**
     * The cast to Activity is reached only when progressDialog is set, and showProgress creates it
     * only for an Activity context.
     */
    private void dismissDialog() {
        if (this.progressDialog != null && this.shown && !((Activity) this.context).isFinishing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * The body is sent as is, and the API string goes to post unchanged, with no key replacement.
     */
    private void process(String body) {
        if (!TextUtils.isEmpty(this.json)) {
            showDialog();
            post(this.context, this.json, body);
            return;
        }
        // An empty API string goes straight to the onNoResponse() callback, as when no answer comes.
        dismissDialog();
        this.callback.onNoResponse();
    }

    /**
     * With API "list?q=json" and params {id: "7"}, the stored value {"id":"7"} replaces "json",
     * and get receives list?q={"id":"7"}.
     */
    private void processJson() {
        if (TextUtils.isEmpty(this.json)) {
            dismissDialog();
            this.callback.onNoResponse();
            return;
        }
        showDialog();
        String json = this.json;
        // Substitute each parameter key in the request string with its value
        if (this.params != null && this.params.size() > 0) {
            Iterator<String> iterator = this.params.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Each key and value is taken literally. With the default map the only key is "json",
                // so every "json" in the API string becomes the serialized parameters.
                json = json.replace(key, this.params.get(key));
            }
        }
        get(this.context, json);
    }

    @Override
    public final void onResponse(String response) {
        dismissDialog();
        this.callback.onResponse(response);
    }

    @Override
    public final void onNoResponse() {
        dismissDialog();
        this.callback.onNoResponse();
    }

    /**
     * The dialog is optional here: a null showDialogMsg creates no dialog, and shown stays false.
     */
    public static void send(Context context, String api, HashMap<String, String> params, RequestCallback callback, HttpConnectType type, HashMap<String, String> showDialogMsg) {
        ApiRequest apiRequest = new ApiRequest(context);
        if (showDialogMsg != null) {
            String processDialogMsg;
            if (!TextUtils.isEmpty(showDialogMsg.get("title"))) {
                processDialogMsg = showDialogMsg.get("title");
            } else {
                processDialogMsg = "處理中";
            }
            String showMsg;
            if (!TextUtils.isEmpty(showDialogMsg.get("msg"))) {
                showMsg = showDialogMsg.get("msg");
            } else {
                showMsg = "請稍後...";
            }
            apiRequest.showProgress(processDialogMsg, showMsg);
        }
        apiRequest.setJson(api);
        HashMap<String, String> requestParams = new HashMap<>();
        gson = new Gson();
        try {
            requestParams.put("json", gson.toJson(params));
        } catch (Exception e) {
            // If serializing fails, the raw caller map becomes the replacement table, so its own
            // keys are substituted into the API string.
            requestParams = params;
        }
        apiRequest.setParams(requestParams);
        apiRequest.setCallback(callback);
        // When type is null, or is neither of the two values, no request is made and the callback
        // is never called.
        if (type != HttpConnectType.HTTP_GET) {
            if (type == HttpConnectType.HTTP_POST) {
                apiRequest.process(gson.toJson(params));
            }
            return;
        }
        apiRequest.processJson();
    }

    /**
     * Shares send's flow, but its parameter values may be any objects, since they are only passed
     * through Gson.
     */
    public static void fetchData(Context context, String api, HashMap<String, Object> params, RequestCallback callback, HttpConnectType type, HashMap<String, String> showDialogMsg) {
        ApiRequest apiRequest = new ApiRequest(context);
        String processDialogMsg;
        // Unlike send, this method requires a non-null showDialogMsg. A null map throws here.
        if (!TextUtils.isEmpty(showDialogMsg.get("title"))) {
            processDialogMsg = showDialogMsg.get("title");
        } else {
            processDialogMsg = "處理中";
        }
        String showMsg;
        if (!TextUtils.isEmpty(showDialogMsg.get("msg"))) {
            showMsg = showDialogMsg.get("msg");
        } else {
            showMsg = "請稍後...";
        }
        apiRequest.showProgress(processDialogMsg, showMsg);
        apiRequest.setJson(api);
        HashMap<String, String> requestParams = new HashMap<>();
        gson = new Gson();
        try {
            requestParams.put("json", gson.toJson(params));
        } catch (Exception e) {
            // On a serialization failure this returns without calling the callback, and a dialog
            // created above stays on screen.
            e.printStackTrace();
            return;
        }
        apiRequest.setParams(requestParams);
        apiRequest.setCallback(callback);
        if (type == HttpConnectType.HTTP_GET) {
            apiRequest.processJson();
            return;
        }
        if (type == HttpConnectType.HTTP_POST) {
            apiRequest.process(gson.toJson(params));
        }
    }
}
