package com.calvazo.mhbsdk;

import com.calvazo.mhbsdk.util.DialogUtils;

final class PlanSelectActivity$3 implements DialogUtils.DialogCallback {
    PlanSelectActivity$3() {
    }
}
