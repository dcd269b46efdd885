/*
 * Shows the fields of one Fapiao record, passed in as an extra, read-only with one TextView per
 * field. initViews runs after view injection and copies each non-empty field into its view.
 */
package com.oblato.zozo.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.model.Fapiao;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.f7_3_activity_view)
public class F7_3_ViewActivity extends BackActivity {

    /**
     * Set from the launching intent, as doViewDetail in F7_FapiaoActivity does. If the extra is
     * missing the field stays null, and initViews changes no text.
     */
    @Extra
    Fapiao curFapiao;

    /* views */
    @ViewById
    TextView comnamesecond;
    @ViewById
    TextView addrsecond;
    @ViewById
    TextView swdjsecond;
    @ViewById
    TextView banksecond;
    @ViewById
    TextView banknosecond;
    @ViewById
    TextView officesecond;
    @ViewById
    TextView telsecond;
    @ViewById
    TextView contactsecond;
    @ViewById
    TextView phonesecond;
    @ViewById
    TextView memosecond;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initViews(){
        if (curFapiao != null) {

            // Each field is copied only when it is non-null and non-empty; otherwise the view
            // keeps whatever text the layout gives it.
            if (curFapiao.comname != null && curFapiao.comname.length() > 0) {
                comnamesecond.setText(curFapiao.comname);
            }

            if (curFapiao.addr != null && curFapiao.addr.length() > 0) {
                addrsecond.setText(curFapiao.addr);
            }

            // Model and view names differ for some fields: swdjhao goes to swdjsecond, bankcardno
            // to banknosecond and telphone to telsecond.
            if (curFapiao.swdjhao != null && curFapiao.swdjhao.length() > 0) {
                swdjsecond.setText(curFapiao.swdjhao);
            }

            if (curFapiao.bankname != null && curFapiao.bankname.length() > 0) {
                banksecond.setText(curFapiao.bankname);
            }

            if (curFapiao.bankcardno != null && curFapiao.bankcardno.length() > 0) {
                banknosecond.setText(curFapiao.bankcardno);
            }

            if (curFapiao.office != null && curFapiao.office.length() > 0) {
                officesecond.setText(curFapiao.office);
            }

            if (curFapiao.telphone != null && curFapiao.telphone.length() > 0) {
                telsecond.setText(curFapiao.telphone);
            }

            if (curFapiao.contact != null && curFapiao.contact.length() > 0) {
                contactsecond.setText(curFapiao.contact);
            }

            if (curFapiao.phone != null && curFapiao.phone.length() > 0) {
                phonesecond.setText(curFapiao.phone);
            }

            if (curFapiao.memo != null && curFapiao.memo.length() > 0) {
                memosecond.setText(curFapiao.memo);
            }
        }
    }
}
