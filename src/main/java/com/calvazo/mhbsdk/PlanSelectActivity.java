/*
 * Shows a plan-selection screen with three actions: return to the home screen, open a plan
 * configuration screen, or request data for all plans. Both plan actions first call
 * MHB.canProduceData() and show an error dialog if it returns false. Otherwise they start a child
 * activity for a result, each under its own request code. onActivityResult dispatches on those
 * codes: a successful config result finishes this screen with RESULT_OK, and a data result shows a
 * confirm dialog on success or any returned timeout message on cancel. All listeners reach the
 * activity through hostActivity and gson, which onCreate sets before any click can occur.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.decoder.state.DecryptState;
import com.google.gson.Gson;
import com.calvazo.mhbsdk.domain.PlanRequest;
import com.calvazo.mhbsdk.util.ActivityNavigator;
import com.calvazo.mhbsdk.util.ContentLoader;
import com.calvazo.mhbsdk.util.DialogUtils;

public class PlanSelectActivity extends AppCompatActivity {
    private TextView logoutView;
    private TextView contentText;
    private RelativeLayout pickPlanButton;
    private RelativeLayout allPlansButton;
    /**
     * The two request codes must differ, or onActivityResult could not tell the configuration
     * result from the data result.
     */
    static int planConfigRequestCode = 5001;
    static int planDataRequestCode = 5002;
    /**
     * Holds the same object as this. The listeners and dialog callbacks use it as their Context
     * and as the activity that starts children.
     */
    Activity hostActivity;
    Gson gson;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        hostActivity = this;
        gson = new Gson();
        setContentView(R.layout.activity_plan_selection);
        logoutView = findViewById(R.id.nhisdk_data_logout);
        contentText = findViewById(R.id.nhisdk_plan_selection_txt_content);
        pickPlanButton = findViewById(R.id.nhisdk_plan_pick_item_btn);
        allPlansButton = findViewById(R.id.nhisdk_plan_all_item_btn);
        logoutView.setOnClickListener(new LogoutClickListener(this));
        pickPlanButton.setOnClickListener(new PickPlanClickListener(this));
        allPlansButton.setOnClickListener(new AllPlansClickListener(this));
        // Runs after hostActivity is assigned, so the helper receives the live activity rather
        // than null.
        ContentLoader.bindContent(hostActivity, contentText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == planDataRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The first listener dismisses the dialog and navigates to HomeActivity. The
                // second, DismissClickListener, only closes the dialog and leaves the user on this
                // screen.
                DialogInterface.OnClickListener onClickListener = (dialog, i) -> {
                    dialog.dismiss();
                    ActivityNavigator.navigateTo(hostActivity, HomeActivity.class);
                };
                DialogInterface.OnClickListener onClickListener2 = new DismissClickListener();
                DialogUtils.showConfirmDialog(hostActivity, null,
                        getString(R.string.nhisdk_data_download_dialog_msg),
                        getString(R.string.nhisdk_data_download_dialog_logout_app),
                        getString(R.string.nhisdk_data_download_dialog_continue),
                        onClickListener, onClickListener2);
                return;
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                // Starts empty, so a missing intent or extras bundle leads to no dialog. getString
                // can still return null when the key is absent, and the check below covers that
                // too.
                String timeoutMsg = "";
                if (data != null && data.getExtras() != null) {
                    timeoutMsg = data.getExtras().getString("timeoutRtnMsg");
                }
                DialogInterface.OnClickListener onClickListener = (dialog, i) -> {
                    dialog.dismiss();
                    Context context = hostActivity;
                    Intent intent = new Intent();
                    intent.setClass(context, HomeActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity forward by finishing
                    // every activity above it in the task, this one included.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                };
                // A null or empty message shows nothing, and the user stays on this screen.
                if (timeoutMsg == null || timeoutMsg.equals("")) {
                } else {
                    DialogUtils.showMessageDialog(hostActivity, null,
                            timeoutMsg, getString(R.string.nhisdk_data_production_dialog_ok), onClickListener);
                }
                return;
            }
        } else if (requestCode == planConfigRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Passes success on to whatever started this screen for a result, then closes it.
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    // Shows the given message with the login-failed confirmation button.
    static void showErrorDialog(PlanSelectActivity activity, String message) {
        // Uses hostActivity as the dialog context. ErrorDialogCallback declares no methods of its
        // own.
        DialogUtils.showAlert(activity.hostActivity, null, message, activity.getString(R.string.nhisdk_login_failed_check),
                new ErrorDialogCallback());
    }

    static final class AllPlansClickListener implements View.OnClickListener {
        /**
         * decode reads these static fields. With useBytes true, decode takes the byte path and
         * returns before it reaches the char or int paths.
         */
        private static char[] charTable = {};
        private static boolean useChars = true;
        private static boolean useBytes = true;
        private static int charShift = 99;
        private PlanSelectActivity planActivity;

        AllPlansClickListener(PlanSelectActivity activity) {
            planActivity = activity;
        }

        @Override
        public final void onClick(View view) {
            if (!MHB.canProduceData()) {
                PlanSelectActivity.showErrorDialog(planActivity, planActivity.getString(R.string.nhisdk_over_produce_number));
                return;
            }
            // The request carries an empty keyword and no selection. It is serialized to JSON
            // before it goes into the extras.
            PlanRequest planRequest = new PlanRequest();
            planRequest.setKeyword("");
            planRequest.setSelection(null);
            planActivity.gson.toJson(planRequest);
            Bundle b = new Bundle();
            // The extra's key is produced at run time by decode, with an offset of 127 plus the
            // TextUtils.indexOf result, and is then interned. The value is the request's JSON.
            b.putString(decode(null, TextUtils.indexOf("", "", 0) + 127, null, "").intern(),
                    planActivity.gson.toJson(planRequest));
            Activity activity = planActivity.hostActivity;
            Intent intent = new Intent();
            intent.putExtras(b);
            intent.setClass(activity, PlanDataActivity.class);
            // The outcome returns through onActivityResult under planDataRequestCode.
            activity.startActivityForResult(intent, PlanSelectActivity.planDataRequestCode);
        }

        // Decodes an encoded string by looking its characters up in the character table, last one first.
        private static String decode(String encodedChars, int offset, int[] encodedCodes, String encodedBytes) {
            try {
                byte[] bytes = encodedBytes != null ? encodedBytes.getBytes("ISO-8859-1") : null;
                char[] chars = encodedChars != null ? encodedChars.toCharArray() : null;
                String result;
                // The lock guards the shared index and length fields of DecryptState, so
                // concurrent calls cannot disturb each other's loop counters.
                synchronized (DecryptState.lock) {
                    char[] table = charTable;
                    int shift = charShift;
                    if (useBytes) {
                        // Assigning the length inside the array size expression also stores it in
                        // DecryptState, where the loop condition reads it.
                        char[] out = new char[DecryptState.length = bytes.length];
                        DecryptState.index = 0;
                        while (DecryptState.index < DecryptState.length) {
                            // Reads the input backwards. For a length of 3, out[0] uses bytes[2]
                            // and out[2] uses bytes[0]. The byte path adds offset to the table
                            // index, while the char and int paths subtract it.
                            out[DecryptState.index] = (char) (table[bytes[DecryptState.length - 1 - DecryptState.index] + offset] - shift);
                            DecryptState.index++;
                        }
                        // Returns from inside the synchronized block. Only the int-array path
                        // falls through to result.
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
                // Any throwable leaves unwrapped, including the checked
                // UnsupportedEncodingException that getBytes declares. rethrow never returns
                // normally, so this throw never receives a value.
                throw rethrow(thrown);
            }
        }

        // Rethrows any throwable without declaring it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // At the call site T is inferred as RuntimeException, which lets a checked throwable
            // escape without a throws clause.
            throw (T) thrown;
        }
    }

    static final class LogoutClickListener implements View.OnClickListener {
        private PlanSelectActivity activity;

        LogoutClickListener(PlanSelectActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(View view) {
            // Uses the same navigation as the cancel dialog: it clears the activities above
            // HomeActivity, which finishes this screen.
            Context context = this.activity.hostActivity;
            Intent intent = new Intent();
            intent.setClass(context, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }

    }

    static final class ErrorDialogCallback implements DialogUtils.DialogCallback {
        ErrorDialogCallback() {
        }
    }

    static final class PickPlanClickListener implements View.OnClickListener {
        private PlanSelectActivity activity;

        PickPlanClickListener(PlanSelectActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(View view) {
            // Applies the same data-production check and message as the all-plans button.
            if (!MHB.canProduceData()) {
                PlanSelectActivity.showErrorDialog(this.activity, this.activity.getString(R.string.nhisdk_over_produce_number));
                return;
            }
            Activity activity = this.activity.hostActivity;
            Intent intent = new Intent();
            intent.setClass(activity, PlanConfigActivity.class);
            // A successful result returns under planConfigRequestCode, and onActivityResult then
            // finishes this screen with RESULT_OK.
            activity.startActivityForResult(intent, PlanSelectActivity.planConfigRequestCode);
        }

    }

    static final class DismissClickListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int i) {
            // Only closes the dialog. No navigation happens, so the user remains on this screen.
            dialog.dismiss();
        }
    }
}
