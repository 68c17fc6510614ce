/*
 * Lists the plan item strings from the SDK's resources as a multiple-choice list. Confirming
 * collects the checked items into a PlanRequest and sends it as JSON to PlanDataActivity for a
 * result. An OK result is passed on to this screen's own caller before it closes.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvazo.mhbsdk.domain.PlanRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

// Lets the user check plan items and produces the data of the checked ones.
public class PlanConfigActivity extends AppCompatActivity {
    static int planDataRequestCode = 5003;
    private ListView itemList;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_plan_config);
        itemList = findViewById(R.id.nhisdk_plan_config_list);
        // Multiple choice makes the list track each row's checked state, which
        // getCheckedItemPositions reads back.
        itemList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        itemList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice,
                getResources().getStringArray(R.array.nhisdk_plan_items)));
        findViewById(R.id.nhisdk_plan_config_confirm_btn).setOnClickListener(view -> produce());
    }

    private void produce() {
        List<String> selection = new ArrayList<>();
        SparseBooleanArray checked = itemList.getCheckedItemPositions();
        for (int i = 0; i < itemList.getCount(); i++) {
            // Positions never touched read as false, so only rows the user checked are collected,
            // in list order.
            if (checked.get(i)) {
                selection.add((String) itemList.getItemAtPosition(i));
            }
        }
        PlanRequest planRequest = new PlanRequest();
        planRequest.setKeyword("");
        // With nothing checked this is an empty list, written as "selection":[], unlike the null
        // selection that means all items.
        planRequest.setSelection(selection);
        Intent intent = new Intent(this, PlanDataActivity.class);
        intent.putExtra(PlanDataActivity.PLAN_REQUEST_KEY, new Gson().toJson(planRequest));
        startActivityForResult(intent, planDataRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK is passed up; a cancelled production leaves this screen open for another choice.
        if (requestCode == planDataRequestCode && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
