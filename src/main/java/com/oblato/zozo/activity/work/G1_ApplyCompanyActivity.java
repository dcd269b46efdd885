/*
 * Lets the user choose how to join a company, either by registering a new one or by searching for
 * an existing one. This screen finishes right after starting either one, so the new screen
 * replaces it.
 */
package com.oblato.zozo.activity.work;

import android.content.Intent;
import android.os.Bundle;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.g1_activity_apply_company)
public class G1_ApplyCompanyActivity extends BackActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
    }
    
    @Click
    void createcom() {
        G1_1_RegisterActivity_.intent(this).start();
        finish();
	}
    
    @Click
    void searchadd() {
        Intent intent = new Intent(this, G1_2_SearchCompanyActivity.class);
        startActivity(intent);
        finish();
    }
    
    @Click
    void scanadd() {
    }
    
}
