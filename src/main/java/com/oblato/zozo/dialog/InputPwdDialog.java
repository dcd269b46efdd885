/*
 * A DialogFragment with one masked text field built in code, a title and a hint taken from its
 * arguments, and OK and cancel buttons. newInstance stores the title and hint, and setOkHandler
 * supplies the callback that OK uses. The text is passed on exactly as typed.
 */
package com.oblato.zozo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.oblato.zozo.R;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.interf.OnDlgClickListener;

/**
 * Asks for the pay password (hidden input). OK hands the typed text to the listener's
 * onClickOKWithString and closes; cancel closes without calling it.
 */
public class InputPwdDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_HINT = "hint";

    /**
     * Read only when OK is pressed, so it may be set after the dialog is shown.
     */
    private OnDlgClickListener oklistener;
    private EditText editText;

    /**
     * Title and hint travel in the arguments Bundle; the listener must be set again with
     * setOkHandler after the system recreates the fragment.
     */
    public static InputPwdDialog newInstance(String title, String hint) {
        InputPwdDialog f = new InputPwdDialog();
        Bundle b = new Bundle();
        b.putString(ARG_TITLE, title);
        b.putString(ARG_HINT, hint);
        f.setArguments(b);
        return f;
    }

    public void setOkHandler(OnDlgClickListener listener) {
        this.oklistener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        editText = new EditText(getActivity());
        editText.setId(R.id.pwdinputvalue);
        editText.setSingleLine(true);
        // The password variation masks input only together with TYPE_CLASS_TEXT, so both flags are
        // set.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (getArguments() != null) {
            editText.setHint(getArguments().getString(ARG_HINT));
        }
        // 16 dp converted to pixels for this screen: the sides get 16 dp, the top 8 dp (pad / 2)
        // and the bottom none.
        int pad = Helper.dip2px(getActivity(), 16);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (getArguments() != null) {
            builder.setTitle(getArguments().getString(ARG_TITLE));
        }
        FrameLayout frame = new FrameLayout(getActivity());
        frame.setPadding(pad, pad / 2, pad, 0);
        frame.addView(editText);
        builder.setView(frame);
        builder.setPositiveButton(R.string.btn_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (oklistener != null) {
                    // Not trimmed, so leading or trailing spaces reach the listener as typed.
                    oklistener.onClickOKWithString(editText.getText().toString());
                }
            }
        });
        // A null listener makes cancel simply close the dialog.
        builder.setNegativeButton(R.string.btn_dialog_cancel, null);
        return builder.create();
    }
}
