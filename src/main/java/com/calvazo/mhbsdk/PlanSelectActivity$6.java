package com.calvazo.mhbsdk;

import android.content.DialogInterface;

final class PlanSelectActivity$6 implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
    }
}
