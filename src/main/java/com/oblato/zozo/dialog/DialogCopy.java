/*
 * One shared long-click listener for text views. It opens a one-item menu and, on choice, copies
 * the view's text with Helper.copy and shows a confirming toast.
 */
package com.oblato.zozo.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.oblato.zozo.R;
import com.oblato.zozo.common.Helper;

/**
 * Long press on a text: a menu with "copy" that puts the whole text on the clipboard.
 */
public class DialogCopy implements View.OnLongClickListener {

    /**
     * A single listener serves every view; it holds no per-view state, because the view arrives as
     * the argument.
     */
    private static DialogCopy sInstance;

    public static DialogCopy getInstance() {
        if (sInstance == null) {
            sInstance = new DialogCopy();
        }
        return sInstance;
    }

    @Override
    public boolean onLongClick(View v) {
        if (!(v instanceof TextView)) {
            // Returning false leaves the long press unconsumed for non-text views.
            return false;
        }
        final Context context = v.getContext();
        // The text is captured when the menu opens, so a later change in the view does not alter
        // what is copied.
        final String text = ((TextView) v).getText().toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(new String[]{context.getString(R.string.dialog_copy)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Helper.copy(context, text);
                Toast.makeText(context, R.string.dialog_copy_done, Toast.LENGTH_SHORT).show();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return true;
    }
}
