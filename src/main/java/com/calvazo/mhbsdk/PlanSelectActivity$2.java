package com.calvazo.mhbsdk;

import android.content.Context;
import android.content.Intent;
import android.view.View;

final class PlanSelectActivity$2 implements View.OnClickListener {
    private PlanSelectActivity activity;

    PlanSelectActivity$2(PlanSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Context context = this.activity.hostActivity;
        Intent intent = new Intent();
        intent.setClass(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

}
