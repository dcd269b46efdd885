package com.oblato.zozo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.oblato.zozo.R;

/**
 * Dialog styling shared by screens that are not a BaseActivity.
 */
public class CustomDialog {

    /**
     * Colours the divider under a dialog's title; call it after show(), when the views exist.
     */
    public static void dialogTitleLineColor(Context context, Dialog dialog) {
        if (dialog == null) {
            return;
        }
        int dividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(context.getResources().getColor(R.color.green));
        }
    }
}
