package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.calvazo.mhbsdk.util.ActivityNavigator;
import com.calvazo.mhbsdk.util.ContentLoader;
import com.calvazo.mhbsdk.util.DialogUtils;

public class PlanSelectActivity extends AppCompatActivity {
    private TextView logoutView;
    private TextView contentText;
    private RelativeLayout pickPlanButton;
    private RelativeLayout allPlansButton;
    static int planConfigRequestCode = 5001;
    static int planDataRequestCode = 5002;
    Activity hostActivity;
    Gson gson;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        hostActivity = this;
        gson = new Gson();
        setContentView(R.layout.activity_plan_selection);
        logoutView = (TextView) findViewById(R.id.nhisdk_data_logout);
        contentText = (TextView) findViewById(R.id.nhisdk_plan_selection_txt_content);
        pickPlanButton = (RelativeLayout) findViewById(R.id.nhisdk_plan_pick_item_btn);
        allPlansButton = (RelativeLayout) findViewById(R.id.nhisdk_plan_all_item_btn);
        logoutView.setOnClickListener(new PlanSelectActivity$2(this));
        pickPlanButton.setOnClickListener(new PlanSelectActivity$4(this));
        allPlansButton.setOnClickListener(new PlanSelectActivity$1(this));
        ContentLoader.bindContent(hostActivity, contentText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == planDataRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                DialogInterface.OnClickListener onClickListener = (dialog, i) -> {
                    dialog.dismiss();
                    ActivityNavigator.navigateTo(hostActivity, HomeActivity.class);
                };
                DialogInterface.OnClickListener onClickListener2 = new PlanSelectActivity$6();
                DialogUtils.showConfirmDialog(hostActivity, null,
                        getString(R.string.nhisdk_data_download_dialog_msg),
                        getString(R.string.nhisdk_data_download_dialog_logout_app),
                        getString(R.string.nhisdk_data_download_dialog_continue),
                        onClickListener, onClickListener2);
                return;
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                String timeoutMsg = "";
                if (data != null && data.getExtras() != null) {
                    timeoutMsg = data.getExtras().getString("timeoutRtnMsg");
                }
                DialogInterface.OnClickListener onClickListener = (dialog, i) -> {
                    dialog.dismiss();
                    Context context = hostActivity;
                    Intent intent = new Intent();
                    intent.setClass(context, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                };
                if (timeoutMsg == null || timeoutMsg.equals("")) {
                } else {
                    DialogUtils.showMessageDialog(hostActivity, null,
                            timeoutMsg, getString(R.string.nhisdk_data_production_dialog_ok), onClickListener);
                }
                return;
            }
        } else if (requestCode == planConfigRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    // Shows the given message with the login-failed confirmation button.
    static void showErrorDialog(PlanSelectActivity activity, String message) {
        DialogUtils.showAlert(activity.hostActivity, null, message, activity.getString(R.string.nhisdk_login_failed_check),
                new PlanSelectActivity$3());
    }
}
