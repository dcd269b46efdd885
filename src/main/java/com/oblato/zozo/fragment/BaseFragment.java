/*
 * Gives tab fragments the same UI helpers as an activity. They are toasts, a cancellable progress
 * dialog with a message, a non-cancellable loading dialog, and an OK/cancel alert whose title line
 * is coloured. Both progress dialogs are created once and reused, and onDestroyView dismisses and
 * drops them. Helpers that open a window also check isFinishing, in addition to getActivity().
 */
package com.oblato.zozo.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.oblato.zozo.R;
import com.oblato.zozo.dialog.CustomDialog;

/**
 * Common base of the tab fragments: an inflater, toasts, a progress spinner, a loading dialog and
 * the standard dialog, like BaseActivity; and the back key for the host activity. The helpers do
 * nothing once the fragment has left its activity (an answer arriving late).
 */
public class BaseFragment extends Fragment {

    /**
     * Set in onAttach, so it is null before the fragment is attached.
     */
    protected LayoutInflater mInflater;

    /**
     * Kept apart from the loading dialog so the two can be shown and hidden independently.
     */
    private ProgressDialog mProgressDialog;
    private ProgressDialog mLoadingDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void onDestroyView() {
        // These dialogs belong to the activity window, not to the fragment's view, so they must be
        // closed here; nulling them makes the next show build new ones.
        dismissDialog(mProgressDialog);
        dismissDialog(mLoadingDialog);
        mProgressDialog = null;
        mLoadingDialog = null;
        super.onDestroyView();
    }

    /**
     * The host activity's back key goes here first; true means the fragment used it.
     */
    public boolean handleBackPress() {
        return false;
    }

    public void showProgressBar(boolean show) {
        // An empty message shows the spinner without text; when show is false the message is not
        // used.
        showProgressBar(show, "");
    }

    public void showProgressBar(int messageId) {
        showProgressBar(true, messageId);
    }

    public void showProgressBar(boolean show, int messageId) {
        // getString needs an attached fragment, so the check comes first.
        if (getActivity() == null) {
            return;
        }
        showProgressBar(show, getString(messageId));
    }

    public void showProgressBar(boolean show, String message) {
        if (show) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(getActivity());
                // The user can cancel it with back, but not by touching outside.
                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
            }
            // The message is replaced even while the dialog is showing, so repeated calls update
            // the text instead of stacking dialogs.
            mProgressDialog.setMessage(message);
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } else {
            dismissDialog(mProgressDialog);
        }
    }

    public void showDialogLoading() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(getActivity());
            // Not cancellable: only hideDialogLoading or onDestroyView closes it.
            mLoadingDialog.setCancelable(false);
        }
        mLoadingDialog.setMessage(getString(R.string.loading));
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    public void hideDialogLoading() {
        dismissDialog(mLoadingDialog);
    }

    private void dismissDialog(Dialog dialog) {
        // A null or hidden dialog is ignored, so hide calls may be repeated.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void showMiddleToast(int id) {
        if (getActivity() == null) {
            return;
        }
        showMiddleToast(getString(id));
    }

    public void showMiddleToast(String msg) {
        if (getActivity() == null) {
            return;
        }
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        // Centred on the screen; showButtomToast keeps the default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void showButtomToast(int id) {
        if (getActivity() == null) {
            return;
        }
        showButtomToast(getString(id));
    }

    public void showButtomToast(String msg) {
        if (getActivity() == null) {
            return;
        }
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    public void showDialog(String title, String msg, DialogInterface.OnClickListener clickOk) {
        showDialog(title, msg, clickOk, null);
    }

    public void showDialog(String title, String msg, DialogInterface.OnClickListener clickOk,
                           DialogInterface.OnClickListener clickCancel) {
        if (getActivity() == null) {
            return;
        }
        showDialog(title, msg, clickOk, clickCancel,
                getString(R.string.btn_dialog_ok), getString(R.string.btn_dialog_cancel));
    }

    /**
     * A button is shown only when its text is given; a null listener just closes the dialog.
     */
    public void showDialog(String title, String msg, DialogInterface.OnClickListener clickOk,
                           DialogInterface.OnClickListener clickCancel, String okText, String cancelText) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(msg);
        if (okText != null) {
            builder.setPositiveButton(okText, clickOk);
        }
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, clickCancel);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        // Runs after show(), because the title divider exists only once the dialog is on screen.
        CustomDialog.dialogTitleLineColor(getActivity(), dialog);
    }
}
