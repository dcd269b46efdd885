package com.oblato.zozo.activity;

import android.os.Bundle;

import com.oblato.zozo.R;

/**
 * Secretary entry "protect contacts": the same contact list as the group manager's password
 * protection (D4_2_ContactPwdSafeActivity), where tapping a friend hides it behind a password.
 */
public class E0_1_1_ProtectContactsActivity extends D4_2_ContactPwdSafeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.title_protect_contacts);
    }
}
