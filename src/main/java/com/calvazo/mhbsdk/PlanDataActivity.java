/*
 * Has no layout of its own. On creation it turns the PlanRequest JSON from its intent into a map,
 * POSTs it to the server's produce endpoint, and finishes with the outcome. A success answer
 * stores the returned ticket and sets RESULT_OK; no answer or another return code ends with
 * RESULT_CANCELED and a message.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calvazo.mhbsdk.api.ApiRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

// Posts a PlanRequest to the server and stores the ticket of the file it produces.
public class PlanDataActivity extends AppCompatActivity {
    // The extra under which the PlanRequest's JSON comes, as PlanSelectActivity.AllPlansClickListener names it.
    static final String PLAN_REQUEST_KEY = "";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Gson maps the JSON object to a map, turning an array such as selection into a list.
        HashMap<String, Object> params = new Gson().fromJson(getIntent().getStringExtra(PLAN_REQUEST_KEY),
                new TypeToken<HashMap<String, Object>>() { }.getType());
        ApiRequest.fetchData(this, MHB.serverUrl(this) + "produce", params, new ApiRequest.RequestCallback() {
            @Override
            public void onNoResponse() {
                cancel(getString(R.string.nhisdk_data_production_timeout));
            }

            @Override
            public void onResponse(String response) {
                JsonObject answer = MHB.parse(response);
                if (!MHB.RTN_SUCCESS.equals(MHB.rtnCode(answer))) {
                    cancel(answer.get("rtnMsg").getAsString());
                    return;
                }
                // The ticket is stored before RESULT_OK, so a caller that sees OK already finds it
                // counted by MHB.canProduceData.
                MHB.storeTicket(PlanDataActivity.this, answer.get("ticket").getAsString());
                setResult(Activity.RESULT_OK);
                finish();
            }
        }, ApiRequest.HttpConnectType.HTTP_POST, new HashMap<>());
    }

    private void cancel(String message) {
        // Both the timeout text and the server's rtnMsg travel under this one extra.
        setResult(Activity.RESULT_CANCELED, new Intent().putExtra("timeoutRtnMsg", message));
        finish();
    }
}
