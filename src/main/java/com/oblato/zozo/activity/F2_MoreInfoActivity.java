/*
 * Shows a settings screen for one contact, passed in as curUser, and turns its actions into server
 * requests and updates to the local contact store. initView reads the contact's gtype to choose
 * the protection label and to find the matching entry in the selectable group list. The memo and
 * group rows open other screens for a result. onActivityResult passes their answers to changeMemo
 * or changeGroup, which post a "modifriend" request through WebMgr. On success, those methods
 * write the change into MsgMgr's contact record and into curUser. Removing the friend follows the
 * same request-then-local-update path, and clearing chat deletes a chat found in MsgMgr's chat
 * list.
 */
package com.oblato.zozo.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.db.entity.TContactsGroup;
import com.oblato.zozo.interf.DBMgrCompletion;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.message.XChatModel;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.User;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.f2_activity_more_info)
public class F2_MoreInfoActivity extends BackActivity {
    @ViewById
    CheckBox noseemyshowcheck;
    @ViewById
    CheckBox noseehisshowcheck;

    @ViewById
    CheckBox msgmutecheck;
    @ViewById
    CheckBox blacklistcheck;

    /**
     * Supplied as an intent extra. Most handlers here do nothing when it is null, and the
     * changeMemo and changeGroup callbacks write the new values back into it.
     */
    @Extra
    User curUser;
    @ViewById
    TextView groupname;
    /**
     * In-memory states of the four checkbox rows. They are flipped by the *check handlers and read
     * only by the row handlers, which copy them onto the CheckBoxes.
     */
    private boolean bmyshowcheck, bhisshowcheck, bmsgmute, bblacklist;
    /**
     * Request codes passed to startForResult and matched in onActivityResult, so a memo edit can
     * be told apart from a group choice.
     */
    private final int RESULT_REQUEST_DOMEMO = 1001, RESULT_REQUEST_SELGROUP = 1002;

    /**
     * Row of the contact's current group in groupDataSource, passed to the group picker as curSel.
     * It stays 0 when nothing matches and is overwritten by the row the picker returns.
     */
    private int groupSelRow = 0;

    /**
     * Filled by MsgMgr.loadCanSelectContactsGroup in initView. Its order defines the row indices
     * stored in groupSelRow.
     */
    private ArrayList<TContactsGroup> groupDataSource = new ArrayList<TContactsGroup>();
    private TextView tv_protect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs after view injection, and again from changeGroup's success callback so the screen
     * reflects the new gtype.
     */
    @AfterViews
    void initView() {
        // Loads the selectable groups before the search below, which needs them to map gtype to a
        // name and a row.
        MsgMgr.instance(this).loadCanSelectContactsGroup(groupDataSource);
        String gname = null;
        tv_protect = (TextView) findViewById(R.id.tv_protect);
        if (curUser != null) {
            // A gtype outside 40 to 240 is an ordinary group and is looked up in the list. A gtype
            // from 40 to 240 inclusive only shows the pwdsafe_quxiaobaohu label and leaves the
            // group name blank. For example, gtype 10 searches the list, while 40 or 240 takes the
            // else branch.
            if (curUser.gtype < 40 || curUser.gtype > 240) {
                tv_protect.setText(getString(R.string.pwdsafe_fenzu));
                // The linear scan stops at the first group whose gtype equals the contact's. If
                // none matches, gname stays null and groupSelRow keeps its previous value.
                for (int i = 0; i < groupDataSource.size(); i++) {
                    TContactsGroup tg = groupDataSource.get(i);
                    if (tg.getGtype() == curUser.gtype) {
                        gname = tg.getName();
                        groupSelRow = i;
                        break;
                    }
                }
            } else {
                tv_protect.setText(getString(R.string.pwdsafe_quxiaobaohu));
            }
            // Null becomes empty text, both when no group matched and in the protected case.
            if (gname == null) {
                gname = "";
            }
            groupname.setText(gname);
        }
    }

    @Click
    void toolbar_remove() {
        if (curUser != null) {
            // removeFriend runs only after the user confirms in the dialog. The cancel button has
            // a null listener.
            showDialog(getString(R.string.dlg_title_hint), getString(R.string.user_remove_hint),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeFriend(curUser.globalkey);
                        }
                    }, null, getString(R.string.btn_user_remove), getString(R.string.btn_dialog_cancel));
        }
    }

    @Click
    void detailinfo() {
        // Forwards curUser without a null check, unlike the other contact actions.
        F4_UserInfoDetailActivity_.intent(this).curUser(curUser).start();
    }

    @Click
    void domemo() {
        if (curUser != null) {
            String memo = curUser.memo;
            String memophone = curUser.memophone;
            // Null memo fields become empty strings, so the memo screen always receives non-null
            // extras.
            if (memo == null) {
                memo = "";
            }
            if (memophone == null) {
                memophone = "";
            }
            // The contact's globalkey travels with the request, so the returned result names which
            // contact to update.
            D6_MemoActivity_.intent(this).memovalue(memo).memophonevalue(memophone).gk(curUser.globalkey)
                    .startForResult(RESULT_REQUEST_DOMEMO);
        }
    }

    @Click
    void groupinfo() {
        if (curUser != null) {
            final short gtype = curUser.gtype;
            final long gk = curUser.globalkey;
            // For an ordinary group the picker opens directly on the current row. For a protected
            // gtype the user must first confirm in a dialog, and the picker then starts at row 0.
            if (gtype < 40 || gtype > 240) {
                D3_2_GroupSelActivity_.intent(this).curSel(groupSelRow).edittag(gk).startForResult(RESULT_REQUEST_SELGROUP);
            }
            else {
                // 去除保护
                showDialog(getString(R.string.dlg_title_hint), getString(R.string.pwdsafe_switchto_normalgroup),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                D3_2_GroupSelActivity_.intent(F2_MoreInfoActivity.this).curSel(0)
                                        .edittag(gk).startForResult(RESULT_REQUEST_SELGROUP);
                            }
                        }, null, getString(R.string.btn_pwdsafe_cancel_protect),
                        getString(R.string.btn_dialog_cancel));
            }
        }
    }

    @Click
    void chatbg() {

    }

    @Click
    void clearchat() {
        showDialog(getString(R.string.dlg_title_hint), getString(R.string.chat_clearhint),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearChats();
                    }
                }, null);
    }

    @Click
    void noseemyshow() {
        // A row click reuses the checkbox handler to flip the flag, then pushes the flag onto the
        // CheckBox so both agree. Clicking the CheckBox itself only flips the flag, since the
        // widget toggles its own checked state.
        noseemyshowcheck();
        noseemyshowcheck.setChecked(bmyshowcheck);
    }

    @Click
    void noseemyshowcheck() {
        bmyshowcheck = !bmyshowcheck;
    }

    @Click
    void noseehisshow() {
        noseehisshowcheck();
        noseehisshowcheck.setChecked(bhisshowcheck);
    }

    @Click
    void noseehisshowcheck() {
        bhisshowcheck = !bhisshowcheck;
    }

    @Click
    void msgmute() {
        // Same flip-then-sync pattern as noseemyshow.
        msgmutecheck();
        msgmutecheck.setChecked(bmsgmute);
    }

    @Click
    void msgmutecheck() {
        bmsgmute = !bmsgmute;
    }

    @Click
    void blacklist() {
        blacklistcheck();
        blacklistcheck.setChecked(bblacklist);
    }

    @Click
    void blacklistcheck() {
        bblacklist = !bblacklist;
    }

    @Click
    void report() {
        if (curUser != null) {
            ReportIllegalActivity_.intent(this).reporttype(1).postid(0L).globalkey(curUser.globalkey).start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without RESULT_OK or without data are dropped, so backing out of either screen
        // changes nothing.
        if (requestCode == RESULT_REQUEST_DOMEMO) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String memo = data.getStringExtra("memo");
                String memophone = data.getStringExtra("memophone");
                // A missing "globalkey" extra reads as 0 and blocks the update, because only
                // positive keys are sent.
                long gk = data.getLongExtra("globalkey", 0);
                if (gk > 0) {
                    changeMemo(gk, memo, memophone);
                }
            }
        }
        else if (requestCode == RESULT_REQUEST_SELGROUP) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                short gtype = data.getShortExtra("gtype", (short) 0);
                long gk = data.getLongExtra("edittag", 0);
                // The returned row is stored even when gtype or gk is zero, so the picker's
                // selection is remembered whether or not a request follows.
                groupSelRow = data.getIntExtra("row", 0);
                Log.d("[ZOZO]", "modi group gtype = " + gtype + "gk = " + gk);
                if (gtype > 0 && gk > 0) {
                    changeGroup(gk, gtype);
                }
            }
        }
    }

    /**
     * Sends moditype 10 with the new memo and phone for friendgk. The local record and curUser
     * change only after the server answers with status 1.
     */
    private void changeMemo(final long gk, final String memo, final String memophone) {
        showProgressBar(R.string.contact_updating_memo);
        RequestParams params = new RequestParams();
        params.put("type", "modifriend");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("memo", memo);
        params.put("memophone", memophone);
        params.put("friendgk", gk);
        params.put("moditype", 10);
        WebMgr.instance().request_updateFriend(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                // Success needs three things: no transport error, status 1, and a local contact
                // for gk. If the server accepts but the contact is not found locally, the failed
                // toast still shows.
                boolean bShowError = true;
                if (error == 0) {
                    if (json.optInt("status") == 1) {
                        TContact t = MsgMgr.instance(F2_MoreInfoActivity.this).queryAContact(gk);
                        if (t != null) {
                            t.setMemo(memo);
                            t.setMemophone(memophone);
                            MsgMgr.instance(F2_MoreInfoActivity.this).updateAContact(t);
                            // curUser is updated too, so reopening the memo screen prefills the
                            // new values.
                            curUser.memo = memo;
                            curUser.memophone = memophone;
                            Log.d("[ZOZO]", "changememo c=" + t.getName());
                            showProgressBar(false);
                            showMiddleToast(R.string.contact_modi_memo_ok);
                            bShowError = false;
                        }
                    }
                }
                if (bShowError) {
                    showProgressBar(false);
                    showMiddleToast(R.string.contact_modi_memo_failed);
                }
            }

            @Override
            public void done() {

            }
        });
    }

    /**
     * Same request shape as changeMemo, but with moditype 1 and the new gtype instead of memo
     * fields.
     */
    private void changeGroup(final long gk, final short gtype) {
        showProgressBar(true, R.string.pwdsafe_is_modifing_group);
        RequestParams params = new RequestParams();
        params.put("type", "modifriend");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("gtype", gtype);
        params.put("friendgk", gk);
        params.put("moditype", 1);
        WebMgr.instance().request_updateFriend(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                boolean bShowError = true;
                if (error == 0) {
                    if (json.optInt("status") == 1) {
                        TContact t = MsgMgr.instance(F2_MoreInfoActivity.this).queryAContact(gk);
                        if (t != null) {
                            t.setGtype(gtype);
                            MsgMgr.instance(F2_MoreInfoActivity.this).updateAContact(t);
                            Log.d("[ZOZO]", "changeGroup c=" + t.getName() + " gtype =" + t.getGtype());
                            curUser.gtype = gtype;
                            // Re-running initView recomputes the protection label, the group name
                            // and groupSelRow from the new gtype.
                            initView();
                            showProgressBar(false);
                            showMiddleToast(R.string.contact_modi_group_ok);
                            bShowError = false;
                        }
                    }
                }
                if (bShowError) {
                    showProgressBar(false);
                    showMiddleToast(R.string.contact_modi_group_failed);
                }
            }

            @Override
            public void done() {

            }
        });
    }

    /**
     * Removes only the first chat whose chatwith equals the contact's globalkey; the return ends
     * the loop. The toast appears when MsgMgr's completion fires, whatever its result.
     */
    private void clearChats() {
        if (curUser != null) {
            for (XChatModel chat : MsgMgr.instance(this)._chatsArray) {
                if (chat.chatwith == curUser.globalkey) {
                    MsgMgr.instance(this).doRemoveAChat(chat.cid, new DBMgrCompletion() {
                        @Override
                        public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error) {
                            showMiddleToast(R.string.chat_clear_ok);
                        }
                    });
                    return;
                }
            }
        }
    }

    /**
     * Sends a "delfriend" request. When the server answers with status 1 and the contact exists
     * locally, the contact is removed from MsgMgr's store.
     */
    private void removeFriend(final long gk) {
        showProgressBar(true, R.string.user_is_removing);
        RequestParams params = new RequestParams();
        params.put("type", "delfriend");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("friendgk", gk);
        WebMgr.instance().request_updateFriend(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                boolean bShowError = true;
                if (error == 0) {
                    if (json.optInt("status") == 1) {
                        TContact t = MsgMgr.instance(F2_MoreInfoActivity.this).queryAContact(gk);
                        if (t != null) {
                            MsgMgr.instance(F2_MoreInfoActivity.this).removeAContact(t);
                            showProgressBar(false);
                            showMiddleToast(R.string.user_remove_ok);
                            bShowError = false;
                        }
                    }
                }
                if (bShowError) {
                    showProgressBar(false);
                    showMiddleToast(R.string.user_remove_failed);
                }
            }

            @Override
            public void done() {

            }
        });
    }
}
