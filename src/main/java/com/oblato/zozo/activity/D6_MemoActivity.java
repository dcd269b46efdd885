/*
 * Lets the user edit a memo and a memo phone string passed in as extras, then returns both to the
 * caller. A text watcher caps the memo field's length and keeps a counter view up to date. The
 * save menu item sends the trimmed values back as a RESULT_OK intent, together with the gk extra.
 * initView attaches the watcher before setting the initial memo, so an overlong incoming memo is
 * cut and the counter is filled from the start.
 */
package com.oblato.zozo.activity;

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

@EActivity(R.layout.d6_activity_memo)
@OptionsMenu(R.menu.menu_common_save)
public class D6_MemoActivity extends BackActivity {

    /**
     * Keys under which submit puts its results; the caller must read the returned intent with
     * these names.
     */
    public final static String EXTRA_MEMO = "memo";
    public final static String EXTRA_MEMOPHONE = "memophone";
    public final static String EXTRA_GK = "globalkey";

    @Extra
    String memovalue;
    @Extra
    String memophonevalue;
    @Extra
    long gk;

    @ViewById
    EditText editmemo;
    @ViewById
    EditText editmemophone;
    @ViewById
    TextView countview;
    /**
     * The limit counts characters of the memo field, not words.
     */
    private final int MAXWORDS = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @AfterViews
    void initView() {
        // The watcher must be attached before setText on the next line, or the initial memo would
        // skip both the length limit and the counter update.
        editmemo.addTextChangedListener(textWatcher);
        editmemo.setText(memovalue);
        editmemophone.setText(memophonevalue);

    }

    @OptionsItem
    void submit() {
        // Both values are trimmed, so input of only spaces comes back as an empty string.
        String memo = editmemo.getText().toString().trim();
        String memophone = editmemophone.getText().toString().trim();

        Intent data = new Intent();
        data.putExtra(EXTRA_MEMO, memo);
        data.putExtra(EXTRA_MEMOPHONE, memophone);
        // gk is echoed back unchanged from the extra this activity was started with.
        data.putExtra(EXTRA_GK, gk);
        setResult(RESULT_OK, data);
        finish();
    }

    TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            int editStart = editmemo.getSelectionStart();
            int editEnd = editmemo.getSelectionEnd();

            String comment = s.toString();
            if (comment.length() > MAXWORDS) {
                // Over MAXWORDS (20) characters, this removes the character just before the
                // cursor, which is normally the one just typed, or the text past MAXWORDS when
                // the cursor is at the start. The delete fires this watcher
                // again, so the counter below is set from the shortened text.
                if (editStart > 0) {
                    s.delete(editStart - 1, editEnd);
                } else {
                    s.delete(MAXWORDS, s.length());
                }
            }
           // Shows the current length against the limit; a 7-character memo reads "7/20".
           countview.setText(s.length() + "/" + MAXWORDS);
        }
    };


}
