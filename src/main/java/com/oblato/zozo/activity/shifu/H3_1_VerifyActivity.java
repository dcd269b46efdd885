/*
 * Shows the personal, company and service verification states of the current user and opens the
 * matching detail screen on tap. After the views are bound, updateViews reads the ShifuV held by
 * the ShifuMe singleton. From it the screen sets a status text per row, stores each raw code, and
 * sets the per-row flags. The click handlers check those flags and pass the stored codes on as
 * extras to the detail activities.
 */
package com.oblato.zozo.activity.shifu;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.model.ShifuMe;
import com.oblato.zozo.model.ShifuV;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.h3_1_activity_verify)
public class H3_1_VerifyActivity extends BackActivity {

    @ViewById
    TextView comrighttext;
    @ViewById
    TextView servicerighttext;
    @ViewById
    TextView personrighttext;


    /**
     * All three flags start false, so taps do nothing until updateViews enables them.
     */
    private boolean personalV = false;
    private boolean comV = false;
    private boolean serviceV = false;

    /**
     * Raw status codes from ShifuV, passed unchanged to the detail screens.
     */
    private int personalCode;
    private int comCode;
    private int serviceCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initViews() {
        updateViews();
    }

    private void updateViews() {
        // Read only when the views are first bound; this class does not read it again.
        ShifuV shifuV = ShifuMe.instance().getShifuV();
        if (shifuV != null) {
            Log.e("[ZOZO]", "shifuV.bpersonV------->" + shifuV.bpersonV);
            Log.e("[ZOZO]", "shifuV.bcomV------->" + shifuV.bcomV);
            Log.e("[ZOZO]", "shifuV.bserviceV------->" + shifuV.bserviceV);
            personalCode = shifuV.bpersonV;
            comCode = shifuV.bcomV;
            serviceCode = shifuV.bserviceV;
        }
        // With no ShifuV, the codes stay 0 and every flag stays false, so none of the rows open
        // anything.
        if (shifuV == null) {
            return;
        }

        // Each of the three rows maps its code the same way: 1 is verified, 2 is in progress, 0 is
        // not verified, and any other value shows the error text. Only code 2 leaves the row's
        // flag false, which blocks opening its detail screen.
        if (shifuV.bpersonV == 1) {
            personalV = true;
            personrighttext.setText(getString(R.string.common_verfied));
        } else if (shifuV.bpersonV == 2) {
            personalV = false;
            personrighttext.setText(getString(R.string.common_verfing));
        } else if (shifuV.bpersonV == 0) {
            personalV = true;
            personrighttext.setText(getString(R.string.common_notverfied));
        } else {
            personalV = true;
            personrighttext.setText(getString(R.string.common_verfing_error));
        }

        if (shifuV.bserviceV == 1) {
            serviceV = true;
            servicerighttext.setText(getString(R.string.common_verfied));
        } else if (shifuV.bserviceV == 2) {
            serviceV = false;
            servicerighttext.setText(getString(R.string.common_verfing));
        } else if (shifuV.bserviceV == 0) {
            serviceV = true;
            servicerighttext.setText(getString(R.string.common_notverfied));
        } else {
            serviceV = true;
            servicerighttext.setText(getString(R.string.common_verfing_error));
        }

        if (shifuV.bcomV == 1) {
            comV = true;
            comrighttext.setText(getString(R.string.common_verfied));
        } else if (shifuV.bcomV == 2) {
            comV = false;
            comrighttext.setText(getString(R.string.common_verfing));
        } else if (shifuV.bcomV == 0) {
            comV = true;
            comrighttext.setText(getString(R.string.common_notverfied));
        } else {
            comV = true;
            comrighttext.setText(getString(R.string.common_verfing_error));
        }
    }

    @Click
    void person() {
        if (personalV == true) {
            // The trailing-underscore class is the builder generated by AndroidAnnotations;
            // personalCode is passed as an extra.
            H3_1_1_PersonVActivity_.intent(this)
                    .personalCode(personalCode)
                    .start();
        }
    }

    @Click
    void com() {
        if (comV == true) {
            // Company and service both open H3_1_3_ComVActivity_; bComMode true selects the
            // company mode, and only comCode is passed.
            H3_1_3_ComVActivity_.intent(this)
                    .bComMode(true)
                    .comCode(comCode)
                    .start();
        }
    }

    @Click
    void service() {
        if (serviceV == true) {
            // bComMode false selects the service mode, and only serviceCode is passed.
            H3_1_3_ComVActivity_.intent(this)
                    .bComMode(false)
                    .serviceCode(serviceCode)
                    .start();
        }
    }

}
