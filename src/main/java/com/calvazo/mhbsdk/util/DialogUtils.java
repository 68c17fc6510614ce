/*
 * Static helpers that each build an AlertDialog and show it at once. They differ only in how many
 * buttons they add and what those buttons do.
 */
package com.calvazo.mhbsdk.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class DialogUtils {

    // Marks the caller of an alert; the alert's button only dismisses it.
    public interface DialogCallback {
    }

    /**
     * Each listener runs on its own button, and the dialog is dismissed after either click, even
     * when a listener is null.
     */
    public static void showConfirmDialog(Context context, String title, String message, String positive,
                                         String negative, DialogInterface.OnClickListener onPositive,
                                         DialogInterface.OnClickListener onNegative) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positive, onPositive).setNegativeButton(negative, onNegative).show();
    }

    /**
     * A single button; a null onClick still closes the dialog when it is pressed.
     */
    public static void showMessageDialog(Context context, String title, String message, String button,
                                         DialogInterface.OnClickListener onClick) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(button, onClick).show();
    }

    public static void showAlert(Context context, String title, String message, String button,
                                 DialogCallback callback) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(button, (dialog, which) -> dialog.dismiss()).show();
    }
}
