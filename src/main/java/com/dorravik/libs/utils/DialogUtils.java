/*
 * Builds the library's dialogs with AlertDialog.Builder and shows them at once. showConfirmDialog,
 * showDeleteConfirmDialog and showDialog all go through showConfirm and differ only in their
 * message, and showConfirmDialog and showDialog show the same one. showColorDialog shows a
 * single-choice list.
 */
package com.dorravik.libs.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.calmetia.bleapp.bekooc.R;
import com.dorravik.libs.listener.DialogClickListener;
import com.dorravik.libs.listener.OnColorSelectListener;

/**
 * Confirm dialogs (OK / cancel) and the probe colour dialog.
 */
public class DialogUtils {
    /**
     * Lists the six probe colours with the current one checked; a tap picks one and closes.
     */
    public static void showColorDialog(Context context, int selected, final OnColorSelectListener listener,
                                       boolean cancelable) {
        // The names array supplies both the list rows and the text passed back, so its order
        // defines the positions.
        final String[] names = context.getResources().getStringArray(R.array.lib_color_names);
        new AlertDialog.Builder(context)
                .setTitle(R.string.lib_color_title)
                .setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the listener runs, so each dialog reports
                        // one pick, and the list is already gone when the listener acts.
                        dialog.dismiss();
                        listener.onClick(which, names[which]);
                    }
                })
                .setCancelable(cancelable)
                .show();
    }

    public static void showConfirmDialog(Context context, DialogClickListener ok, DialogClickListener cancel,
                                         boolean cancelable) {
        showConfirm(context, R.string.lib_confirm_message, ok, cancel, cancelable);
    }

    public static void showDeleteConfirmDialog(Context context, DialogClickListener ok, DialogClickListener cancel,
                                               boolean cancelable) {
        showConfirm(context, R.string.lib_delete_message, ok, cancel, cancelable);
    }

    public static void showDialog(Context context, DialogClickListener ok, DialogClickListener cancel,
                                  boolean cancelable) {
        showConfirm(context, R.string.lib_confirm_message, ok, cancel, cancelable);
    }

    /**
     * The listener of the clicked button, when given, gets the dialog and the button.
     */
    private static void showConfirm(Context context, int messageId, final DialogClickListener ok,
                                    final DialogClickListener cancel, boolean cancelable) {
        // One listener serves both buttons and picks the caller's listener by which button was
        // pressed.
        DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogClickListener listener = which == DialogInterface.BUTTON_POSITIVE ? ok : cancel;
                if (listener != null) {
                    // The casts hold because the dialog comes from AlertDialog.Builder, and
                    // getButton(which) hands over the pressed button itself.
                    listener.onClick((Dialog) dialog, ((AlertDialog) dialog).getButton(which));
                }
            }
        };
        // When cancelable is true, back or a tap outside dismisses the dialog without calling
        // either listener, because only button presses reach the listener.
        new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, buttons)
                .setNegativeButton(android.R.string.cancel, buttons)
                .setCancelable(cancelable)
                .show();
    }
}
