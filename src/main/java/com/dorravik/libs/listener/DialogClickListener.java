package com.dorravik.libs.listener;

import android.app.Dialog;
import android.view.View;

/**
 * Called when a button of a DialogUtils dialog is clicked.
 */
public interface DialogClickListener {
    void onClick(Dialog dialog, View view);
}
