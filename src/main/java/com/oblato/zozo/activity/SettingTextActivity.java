/*
 * Edits a single text value passed in through extras and sends it back to the caller together with
 * the caller's tag. AndroidAnnotations fills the @Extra fields and the views, and initView applies
 * the title, the input type, the initial value and the hint. A TextWatcher keeps the length within
 * stMaxWords and updates the counter. submit returns the text under EXTRA_EDITVALUE and stEditTag
 * under EXTRA_EDITTAG.
 */
package com.oblato.zozo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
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
@EActivity(R.layout.activity_setting_text)
public class SettingTextActivity extends BackActivity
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
    /**
     * Android input type flags; a value of 0 or less falls back to plain text.
     */
    @Extra
    int stInputType;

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
                // Over the limit, the character just before the cursor is removed. For example,
                // with stMaxWords 10, typing an 11th character at the end deletes the range [10,
                // 11). The delete fires this watcher again, which then only updates the counter.
                // With the cursor at the start, the text is cut down to the limit instead.
                if (value.length() > stMaxWords)
                {
                    if (editStart > 0)
                        s.delete(editStart - 1, editEnd);
                    else
                        s.delete(stMaxWords, s.length());
                }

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

        // Attached before setText, so the initial value is also counted and held to the limit.
        editview.addTextChangedListener(textWatcher);
        // The input type is set before the text, so the initial value is shown under the requested
        // type.
        if(stInputType > 0)
            editview.setInputType(stInputType);
        else
            editview.setInputType(InputType.TYPE_CLASS_TEXT);

        editview.setText(stValue);
        // Set unconditionally, so a null stHint clears any hint the layout defines.
        editview.setHint(stHint);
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
