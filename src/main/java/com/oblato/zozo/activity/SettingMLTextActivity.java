/*
 * Edits a multi-line text value passed in through extras and sends it back to the caller together
 * with the caller's tag. AndroidAnnotations fills the @Extra fields and the views, and initView
 * shows the title, the hint and the initial value. A TextWatcher keeps the length within
 * stMaxWords and updates the counter. submit returns the text under EXTRA_EDITVALUE and stEditTag
 * under EXTRA_EDITTAG.
 */
package com.oblato.zozo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.common.enter.SimpleTextWatcher;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@OptionsMenu(R.menu.menu_common_save)
@EActivity(R.layout.activity_setting_mltext)
public class SettingMLTextActivity extends BackActivity
{
    /**
     * Result extra keys the caller reads after RESULT_OK.
     */
    public static final String EXTRA_EDITVALUE = "editvalue";
    public static final String EXTRA_EDITTAG = "edittag";

    @Extra
    String stTitle;
    @Extra
    String stValue;
    /**
     * Passed back unchanged, so the caller can match the result to the field it asked to edit.
     */
    @Extra
    int stEditTag;
    /**
     * Character limit; a value of 0 or less turns off the limit and leaves the counter untouched.
     */
    @Extra
    int stMaxWords;
    @Extra
    String stHint;
    /**
     * When false, submit refuses an empty value.
     */
    @Extra
    boolean stCanbeNull;

    @ViewById
    EditText editview;

    @ViewById
    TextView countview;

    TextWatcher textWatcher = new SimpleTextWatcher()
    {
        @Override
        public void afterTextChanged(Editable s)
        {
            if(stMaxWords > 0)
            {
                int editStart = editview.getSelectionStart();
                int editEnd = editview.getSelectionEnd();

                String value = s.toString();
                // Over the limit, the character just before the cursor is removed, or the tail past
                // the limit when the cursor is at the start. For example,
                // with stMaxWords 10, typing an 11th character at the end deletes the range [10,
                // 11). The delete fires this watcher again, which then only updates the counter.
                if (value.length() > stMaxWords)
                    s.delete(editStart > 0 ? editStart - 1 : stMaxWords, editStart > 0 ? editEnd : s.length());

                // Shows the length after any trimming, for example 10/10.
                countview.setText(s.length() + "/" + stMaxWords);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initView()
    {
        getSupportActionBar().setTitle(stTitle);

        // A null hint keeps whatever hint the layout defines.
        if (stHint != null)
            editview.setHint(stHint);
        // Attached before setText, so the initial value is also counted and held to the limit.
        editview.addTextChangedListener(textWatcher);
        editview.setText(stValue);
        editview.requestFocus();
    }

    @OptionsItem
    void submit()
    {
        String value = editview.getText().toString();
        // An empty value with stCanbeNull false shows a toast and keeps the screen open.
        if (!stCanbeNull && value.length() == 0)
            showMiddleToast(R.string.setting_textlen_0);
        else
        {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_EDITVALUE, value);
            intent.putExtra(EXTRA_EDITTAG, stEditTag);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
