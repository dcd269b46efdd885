/*
 * Collects an amount from the user and hands it back to the calling activity as a double in the
 * result intent, rejecting zero with a toast and keeping the screen open. After views are bound,
 * the text field gets MoneyInput's price-point setup, and the OK button and an options-menu item
 * both route to submit.
 */
package com.oblato.zozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.oblato.zozo.R;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.MoneyInput;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_money_input)
public class MoneyInputActivity extends BackActivity {

    /**
     * Key under which the entered amount comes back to the caller's activity result.
     */
    public static final String EXTRA_EDITVALUE = "editvalue";

    @ViewById
    EditText editview;
    Button buttonok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void InitViews()
    {
        MoneyInput.setPricePoint(editview);

        // Not annotated, so it is looked up here, after the layout exists.
        buttonok = (Button)findViewById(R.id.buttonok);
        buttonok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    @OptionsItem
    void submit()
    {
        String value = editview.getText().toString();
        double dv = Helper.string2double(value);
        // Only an exact zero is refused.
        if( dv == 0.0 ) {
            showMiddleToast(R.string.money_input_value_0);
        }
        else
        {
            Intent intent = new Intent();
            // Put as a double, so the caller must read it with getDoubleExtra.
            intent.putExtra(EXTRA_EDITVALUE, dv);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
