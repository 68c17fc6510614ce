/*
 * Holds one static helper that puts a string resource into a caller's TextView; AppTest expects
 * the plan selection screen to show it.
 */
package com.calvazo.mhbsdk.util;

import android.app.Activity;
import android.widget.TextView;

import com.calvazo.mhbsdk.R;

public final class ContentLoader {
    // Shows the plan selection's content text.
    public static void bindContent(Activity activity, TextView contentText) {
        contentText.setText(activity.getString(R.string.nhisdk_plan_selection_content));
    }
}
