/*
 * Shows a button that starts plan selection for a result, and finishes itself only when that
 * selection reports RESULT_OK, so a completed production takes the user past this screen.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// The SDK's home: opens the plan selection, and closes once a production is done.
public class HomeActivity extends AppCompatActivity {
    static int planSelectRequestCode = 5000;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_home);
        // Started for a result so that onActivityResult can match this request code.
        findViewById(R.id.nhisdk_home_plan_selection_btn).setOnClickListener(view ->
                startActivityForResult(new Intent(this, PlanSelectActivity.class), planSelectRequestCode));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or any other result keeps this screen open.
        if (requestCode == planSelectRequestCode && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }
}
