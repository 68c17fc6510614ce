package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class PlanSelectActivity$4 implements View.OnClickListener {
    private PlanSelectActivity activity;

    PlanSelectActivity$4(PlanSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (!MHB.canProduceData()) {
            PlanSelectActivity.showErrorDialog(this.activity, this.activity.getString(R.string.nhisdk_over_produce_number));
            return;
        }
        Activity activity = this.activity.hostActivity;
        Intent intent = new Intent();
        intent.setClass(activity, PlanConfigActivity.class);
        activity.startActivityForResult(intent, PlanSelectActivity.planConfigRequestCode);
    }

}
