package com.oblato.zozo.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.oblato.zozo.R;
import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.manager.MsgMgr;

/**
 * Secretary entry "cancel protection": lists the unlocked password-protected friends; tapping one
 * moves it back into an ordinary group (picked in D3_2_GroupSelActivity), which ends its
 * protection. Locked friends are not listed, so the screen offers to unlock them first.
 */
public class E0_1_1_CancelProtectActivity extends D4_2_ContactPwdSafeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.title_cancel_protect);
        if (totalFriends == 0) {
            showEmptyHint();
        }
    }

    /**
     * Group 5 keeps only protected friends (gtype 40..240) whose group is unlocked.
     */
    @Override
    public boolean doLoadContactsByGroup(int group) {
        return super.doLoadContactsByGroup(5);
    }

    @Override
    public void didClicked(final TContact c, View cellView) {
        showDialog(getString(R.string.dlg_title_hint), getString(R.string.pwdsafe_cancel_protect_hint), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                D3_2_GroupSelActivity_.intent(E0_1_1_CancelProtectActivity.this)
                .curSel(0)
                .edittag(c.getGlobalkey())
                .startForResult(REQUEST_SELGROUP);
            }
        }, null);
    }

    private void showEmptyHint() {
        MsgMgr mgr = MsgMgr.instance(this);
        boolean hasLocked = false;
        if (mgr._bHasInited) {
            for (TContact c : mgr._contactsDict.values()) {
                if (c != null && c.getRealCType() == 2 && c.getGtype() >= 40 && c.getGtype() <= 240
                        && !mgr._deProtectGroupDict.containsKey(c.getGtype())) {
                    hasLocked = true;
                    break;
                }
            }
        }
        if (hasLocked) {
            showDialog(getString(R.string.dlg_title_hint), getString(R.string.pwdsafe_cancel_protect_need_unlock), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    D4_1_SecretPwdActivity_.intent(E0_1_1_CancelProtectActivity.this).start();
                }
            }, null);
        } else {
            showMiddleToast(R.string.pwdsafe_cancel_protect_none);
        }
    }
}
