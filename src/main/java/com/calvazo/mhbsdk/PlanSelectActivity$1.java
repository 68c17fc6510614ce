package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.decoder.state.DecryptState;
import com.calvazo.mhbsdk.domain.PlanRequest;

final class PlanSelectActivity$1 implements View.OnClickListener {
    private static char[] charTable = {};
    private static boolean useChars = true;
    private static boolean useBytes = true;
    private static int charShift = 99;
    private PlanSelectActivity planActivity;

    PlanSelectActivity$1(PlanSelectActivity activity) {
        planActivity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (!MHB.canProduceData()) {
            PlanSelectActivity.showErrorDialog(planActivity, planActivity.getString(R.string.nhisdk_over_produce_number));
            return;
        }
        PlanRequest planRequest = new PlanRequest();
        planRequest.setKeyword("");
        planRequest.setSelection(null);
        planActivity.gson.toJson(planRequest);
        Bundle b = new Bundle();
        b.putString(decode(null, TextUtils.indexOf("", "", 0) + 127, null, "").intern(),
                planActivity.gson.toJson(planRequest));
        Activity activity = planActivity.hostActivity;
        Intent intent = new Intent();
        intent.putExtras(b);
        intent.setClass(activity, PlanDataActivity.class);
        activity.startActivityForResult(intent, PlanSelectActivity.planDataRequestCode);
    }

    // Decodes an encoded string by looking its characters up in the character table, last one first.
    private static String decode(String encodedChars, int offset, int[] encodedCodes, String encodedBytes) {
        try {
            byte[] bytes = encodedBytes != null ? encodedBytes.getBytes("ISO-8859-1") : null;
            char[] chars = encodedChars != null ? encodedChars.toCharArray() : null;
            String result;
            synchronized (DecryptState.lock) {
                char[] table = charTable;
                int shift = charShift;
                if (useBytes) {
                    char[] out = new char[DecryptState.length = bytes.length];
                    DecryptState.index = 0;
                    while (DecryptState.index < DecryptState.length) {
                        out[DecryptState.index] = (char) (table[bytes[DecryptState.length - 1 - DecryptState.index] + offset] - shift);
                        DecryptState.index++;
                    }
                    return new String(out);
                }
                if (useChars) {
                    char[] out = new char[DecryptState.length = chars.length];
                    DecryptState.index = 0;
                    while (DecryptState.index < DecryptState.length) {
                        out[DecryptState.index] = (char) (table[chars[DecryptState.length - 1 - DecryptState.index] - offset] - shift);
                        DecryptState.index++;
                    }
                    return new String(out);
                }
                char[] out = new char[DecryptState.length = encodedCodes.length];
                DecryptState.index = 0;
                while (DecryptState.index < DecryptState.length) {
                    out[DecryptState.index] = (char) (table[encodedCodes[DecryptState.length - 1 - DecryptState.index] - offset] - shift);
                    DecryptState.index++;
                }
                result = new String(out);
            }
            return result;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
