package com.oblato.zozo.view.layout;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.oblato.zozo.R;
import com.oblato.zozo.model.Tweet;
import com.oblato.zozo.view.emoji.Emotion;

import java.util.HashMap;
import java.util.Map;

/**
 * The input bar of a screen (the views commonEnterRoot, comment and send of its layout): the text
 * box, its send button, the soft keyboard, and unsent drafts kept per reply target while the app
 * runs.
 */
public class EnterLayout {

	public enum Type {
		TextOnly
	}

	// reply target (tid_pid) -> unsent text
	private static final Map<String, String> sDrafts = new HashMap<String, String>();

	protected Activity mActivity;
	protected View mRoot;
	public EditText content;
	protected View mSend;
	protected Type mType;
	private String mDraftKey = null;

	public EnterLayout(Activity activity, View.OnClickListener sendTextOnClick, Type type) {
		mActivity = activity;
		mType = type;
		mRoot = activity.findViewById(R.id.commonEnterRoot);
		content = (EditText) activity.findViewById(R.id.comment);
		mSend = activity.findViewById(R.id.send);
		if (mSend != null) {
			if (sendTextOnClick != null) {
				mSend.setOnClickListener(sendTextOnClick);
			} else {
				mSend.setVisibility(View.GONE);
			}
		}
	}

	public String getContent() {
		return content.getText().toString();
	}

	public void setText(String text) {
		content.setText(text);
		content.setSelection(content.getText().length());
	}

	public void clearContent() {
		content.setText("");
	}

	public void insertEmoji(Emotion emotion) {
		if (emotion == null || emotion.emoji == null) {
			return;
		}
		int start = Math.max(content.getSelectionStart(), 0);
		int end = Math.max(content.getSelectionEnd(), 0);
		content.getText().replace(Math.min(start, end), Math.max(start, end), emotion.emoji);
	}

	/**
	 * Deletes the selection, or else the character (a whole emoji) before the cursor.
	 */
	public void deleteOneChar() {
		Editable text = content.getText();
		int start = content.getSelectionStart();
		int end = content.getSelectionEnd();
		if (start < 0 || end < 0) {
			return;
		}
		if (start != end) {
			text.delete(Math.min(start, end), Math.max(start, end));
		} else if (start > 0) {
			int prev = Character.offsetByCodePoints(text, start, -1);
			text.delete(prev, start);
		}
	}

	public void show() {
		if (mRoot != null) {
			mRoot.setVisibility(View.VISIBLE);
		}
	}

	public void hide() {
		if (mRoot != null) {
			mRoot.setVisibility(View.GONE);
		}
	}

	public boolean isShow() {
		return mRoot != null && mRoot.getVisibility() == View.VISIBLE;
	}

	public void popKeyboard() {
		content.requestFocus();
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(content, InputMethodManager.SHOW_IMPLICIT);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
	}

	private static String draftKey(Tweet.Comment comment) {
		return comment == null ? null : comment.tid + "_" + comment.pid;
	}

	/**
	 * Makes comment the reply target and puts its unsent draft (or nothing) in the text box.
	 */
	public void restoreLoad(Tweet.Comment comment) {
		mDraftKey = draftKey(comment);
		String draft = mDraftKey != null ? sDrafts.get(mDraftKey) : null;
		setText(draft != null ? draft : "");
	}

	/**
	 * Keeps the text box's text as the draft of the current reply target.
	 */
	public void restoreSaveStop() {
		if (mDraftKey == null) {
			return;
		}
		String text = getContent();
		if (text.length() > 0) {
			sDrafts.put(mDraftKey, text);
		} else {
			sDrafts.remove(mDraftKey);
		}
	}

	/**
	 * Drops the draft of the current reply target (and of comment), e.g. once it is sent.
	 */
	public void restoreDelete(Tweet.Comment comment) {
		if (mDraftKey != null) {
			sDrafts.remove(mDraftKey);
		}
		String key = draftKey(comment);
		if (key != null) {
			sDrafts.remove(key);
		}
	}
}
