package com.calvazo.mhbsdk.util;

import android.app.Activity;
import android.content.Intent;

public final class ActivityNavigator {
    // Starts the given activity, clearing the ones above it if it is already running.
    public static void navigateTo(Activity activity, Class<?> target) {
        Intent intent = new Intent();
        intent.setClass(activity, target);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
