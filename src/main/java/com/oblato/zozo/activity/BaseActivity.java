/*
 * Holds two dialogs that are created lazily and reused with a new message each time: a cancelable
 * spinner and a loading dialog that cannot be cancelled. It also offers toast and AlertDialog
 * helpers that subclasses call from their handlers. onDestroy dismisses both dialogs so neither
 * stays on a finished window. The showDialog overloads all end in the six-argument form, which
 * builds and shows the dialog and then colours its title divider.
 */
package com.oblato.zozo.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.oblato.zozo.R;

/**
 * Common base of the screens: toasts, a progress spinner, a loading dialog, the standard
 * two-button dialog and the colouring of a dialog's title divider.
 */
public class BaseActivity extends AppCompatActivity {

	/**
	 * Set in onCreate, so a subclass can use it only after calling super.onCreate.
	 */
	protected LayoutInflater mInflater;

	/**
	 * Created on first show and reused; hiding only dismisses it.
	 */
	private ProgressDialog mProgressDialog;
	private ProgressDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here once per screen for subclasses to inflate rows and views.
		mInflater = LayoutInflater.from(this);
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy, while the window they belong to still exists.
		dismissDialog(mProgressDialog);
		dismissDialog(mLoadingDialog);
		super.onDestroy();
	}

	public void showProgressBar(boolean show) {
		// When hiding, the message is ignored; the empty string only fills the argument.
		showProgressBar(show, "");
	}

	public void showProgressBar(int messageId) {
		showProgressBar(true, getString(messageId));
	}

	public void showProgressBar(boolean show, int messageId) {
		showProgressBar(show, getString(messageId));
	}

	public void showProgressBar(boolean show, String message) {
		if (show) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
				// Back can cancel the spinner, but a touch outside it cannot.
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.setMessage(message);
			// The isShowing check makes a repeated call only update the message; isFinishing keeps
			// it from showing on a closing window.
			if (!mProgressDialog.isShowing() && !isFinishing()) {
				mProgressDialog.show();
			}
		} else {
			dismissDialog(mProgressDialog);
		}
	}

	public void showDialogLoading() {
		showDialogLoading(getString(R.string.loading));
	}

	public void showDialogLoading(String message) {
		if (mLoadingDialog == null) {
			mLoadingDialog = new ProgressDialog(this);
			// Back cannot dismiss this one; only hideDialogLoading or onDestroy remove it.
			mLoadingDialog.setCancelable(false);
		}
		mLoadingDialog.setMessage(message);
		if (!mLoadingDialog.isShowing() && !isFinishing()) {
			mLoadingDialog.show();
		}
	}

	public void hideDialogLoading() {
		dismissDialog(mLoadingDialog);
	}

	/**
	 * Null or hidden dialogs are ignored, so callers need no checks of their own.
	 */
	private void dismissDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void showMiddleToast(int id) {
		showMiddleToast(getString(id));
	}

	public void showMiddleToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void showMiddleToastLong(int id) {
		Toast toast = Toast.makeText(this, getString(id), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void showButtomToast(int id) {
		showButtomToast(getString(id));
	}

	/**
	 * Uses the default toast position, unlike the centred showMiddleToast.
	 */
	public void showButtomToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showDialog(String title, String msg, DialogInterface.OnClickListener clickOk) {
		showDialog(title, msg, clickOk, null);
	}

	public void showDialog(String title, String msg, DialogInterface.OnClickListener clickOk,
			DialogInterface.OnClickListener clickCancel) {
		// Passes the default OK and Cancel texts, so both buttons appear.
		showDialog(title, msg, clickOk, clickCancel,
				getString(R.string.btn_dialog_ok), getString(R.string.btn_dialog_cancel));
	}

	/**
	 * A button is shown only when its text is given; a null listener just closes the dialog.
	 */
	public void showDialog(String title, String msg, DialogInterface.OnClickListener clickOk,
			DialogInterface.OnClickListener clickCancel, String okText, String cancelText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(msg);
		if (okText != null) {
			builder.setPositiveButton(okText, clickOk);
		}
		if (cancelText != null) {
			builder.setNegativeButton(cancelText, clickCancel);
		}
		AlertDialog dialog = builder.create();
		dialog.show();
		// Run after show, when the dialog's views exist.
		dialogTitleLineColor(dialog);
	}

	/**
	 * Colours the divider under a dialog's title; call it after show(), when the views exist.
	 */
	public void dialogTitleLineColor(Dialog dialog) {
		if (dialog == null) {
			return;
		}
		// Looks up the platform's own titleDivider id at run time; where the dialog has no such
		// view, divider is null and nothing changes.
		int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
		View divider = dialog.findViewById(dividerId);
		if (divider != null) {
			divider.setBackgroundColor(getResources().getColor(R.color.green));
		}
	}
}
