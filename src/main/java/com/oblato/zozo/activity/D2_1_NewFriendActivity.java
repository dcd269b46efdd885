/*
 * Shows the new-friends screen: stored friend requests from MsgMgr, followed by suggested users
 * drawn from the phone's contacts, under a header with entries for searching and for phone
 * contacts. On start it reads the address book on a ContactsThread when MsgMgr's phone-book map is
 * empty. When the handler gets the done message, the map is copied into MsgMgr and, if the cached
 * suggestions are thirty days old, all numbers go to WebMgr.request_RecommendUser and the reply is
 * cached in the HYTJ setting. loadDataSource merges requests, cached suggestions and contact names
 * into the adapter's list. Accepting a request passes through a group picker.
 */
package com.oblato.zozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.oblato.zozo.R;
import com.oblato.zozo.adapter.D2_AddFriendAdapter;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.db.entity.TAddFriend;
import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.event.MsgMgrEvent;
import com.oblato.zozo.handler.ContactsThread;
import com.oblato.zozo.interf.AddFriendCellListener;
import com.oblato.zozo.interf.DBMgrCompletion;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.message.TPBModel;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Setting.HYTJSetting;
import com.oblato.zozo.model.User;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 新的朋友 页面
 */

@EActivity(R.layout.d2_1_activity_new_friend)
public class D2_1_NewFriendActivity extends BackActivity implements AddFriendCellListener, View.OnClickListener {

    /**
     * Caps how many suggested users one run of loadDataSource appends after the stored requests.
     */
    private static final int MAX_MBCONTACTS =5;

    /**
     * Request code for the group picker; onActivityResult matches it to resume answering the
     * pending request.
     */
    public static final int REQUEST_SELGROUP = 102;

    private D2_AddFriendAdapter adapter;
    /**
     * Built in the constructor so it exists before the views are bound; filled by loadDataSource
     * and shared with the adapter.
     */
    private ArrayList<TAddFriend> dataSource;

    private View listHeaderView;
    @ViewById(R.id.contactlist)
    ListView contactListView;


    /**
     * Row last chosen in the group picker, passed back as its starting selection next time; reset
     * to 0 in initView.
     */
    private int groupSelRow = 0; //for select group
    /**
     * Request waiting for a group choice, set just before the picker opens and read when its
     * result returns.
     */
    private TAddFriend curAF = null;

    private ContactsThread contactsThread;

    public D2_1_NewFriendActivity() {
        super();
        dataSource = new ArrayList<TAddFriend>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with priority 10 so MsgMgrEvent posts reach onEventMainThread; onDestroy
        // unregisters.
        EventBus.getDefault().register(this, 10);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears any unread friend-request count still left when the screen closes; the completion
        // result is not used.
        if (MsgMgr.instance(this).getUnreadAddFriend() > 0) {
            MsgMgr.instance(this).clearAddFriendBadge(new DBMgrCompletion() {
                @Override
                public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error) {

                }
            });
        }
        EventBus.getDefault().unregister(this);
    }

    @AfterViews
    void initView() {
        // The header carries the search and phone-contacts entries, both routed to onClick, and is
        // added before setAdapter as ListView requires on older platform versions.
        listHeaderView = (View) mInflater.inflate(R.layout.d2_1_list_head, null, false);
        contactListView.addHeaderView(listHeaderView);
        View v = listHeaderView.findViewById(R.id.addsearch);
        v.setOnClickListener(this);
        listHeaderView.findViewById(R.id.addphone).setOnClickListener(this);

        adapter = new D2_AddFriendAdapter(this, this, dataSource);
        contactListView.setAdapter(adapter);

        groupSelRow = 0;

        // The address book is read only while MsgMgr holds no phone-book entries, so later visits
        // reuse the map already filled.
        if (MsgMgr.instance(this).pbDict().size() == 0) {
            fetchPhoneContacts(); // get    contacts
        }

        // Fills the list at once from stored records; it is loaded again after the contact read,
        // after badge clearing and on refresh events.
        loadDataSource();


        // With unread requests, the badge is cleared one second after the views are ready, and the
        // list is reloaded from that clear's completion handler.
        if (MsgMgr.instance(this).getUnreadAddFriend() > 0) {
            handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MsgMgr.instance(D2_1_NewFriendActivity.this).clearAddFriendBadge(new DBMgrCompletion() {
                                            @Override
                                            public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error) {
                                                loadDataSource();
                                            }
                                        });
                                    }
                                }
                    , 1000);

        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        switch (requestCode) {
            case REQUEST_SELGROUP:
                // Only a non-zero group type with a pending request sends an answer; cancelling
                // the picker leaves curAF set but sends nothing.
                if (resultCode == RESULT_OK && data != null) {
                    short gtype = data.getShortExtra("gtype", (short) 0);
                    groupSelRow = data.getIntExtra("row", 0);
                    if (gtype > 0 && curAF != null) {
                        answerAddFriend(curAF,gtype);
                    }
                }
                break;

            default:
                break;
        }
    }


    /**
     * EventBus delivers this on the main thread; a refresh event from MsgMgr reloads the list.
     */
    public void onEventMainThread(MsgMgrEvent mme) {
        switch (mme.event) {

            case MME_NEEDREFRESHADDFRIEND:
                loadDataSource();
                break;

            default:
                break;
        }
    }

    /**
     * Starts a new thread on each call but reuses one ContactsThread runnable, whose pbDict and
     * phoneList onFetchPBOK reads once the handler gets message 1000; the progress bar opened here
     * is closed along those paths.
     */
    private void fetchPhoneContacts() {
        showProgressBar(true);

        if (contactsThread == null) {
            contactsThread = new ContactsThread(this, handler);
        }
        Thread thread = new Thread(contactsThread);
        thread.start();
    }

    private boolean needLoadLocalPhoneContacts() {
        long tnow = System.currentTimeMillis()/1000;
        // True when lastReadDate, in seconds, is at least 30 days old, that is 86400 × 30 =
        // 2,592,000 s; for example a lastReadDate of 0 always makes it true.
        return tnow - SettingMgr.instance(this).getHytjSetting().lastReadDate >= 86400*30;

    }

    /**
     * Built during construction on the main thread, so its messages, and thus onFetchPBOK, run on
     * the UI thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    onFetchPBOK();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void onFetchPBOK() {
        // With no contacts read, only the progress bar is closed and MsgMgr's map keeps its old
        // content; otherwise the map is replaced by the thread's entries.
        if (contactsThread.pbDict.size() == 0) {
            showProgressBar(false);
        } else {
            MsgMgr.instance(this).pbDict().clear();
            MsgMgr.instance(this).pbDict().putAll(contactsThread.pbDict);

            // Suggestions are requested only when the cache is stale and numbers were found;
            // otherwise the list is just reloaded with the new names.
            if (needLoadLocalPhoneContacts() && contactsThread.phoneList.size()>0) {
                String phoneString = "";

                int i = 0;
                // Joins the numbers with commas, for example [111, 222] gives "111,222"; i ends as
                // the count logged below.
                for (String phone : contactsThread.phoneList) {
                    if (i == 0) {
                        phoneString = phone;
                    } else {
                        phoneString += "," + phone;
                    }
                    ++i;
                }
                if (phoneString.length()==0) {
                    showProgressBar(false);
                    return;
                }

                //get mb contacts recommend
                RequestParams params = new RequestParams();
                params.put("type", "search");
                params.put("globalkey", Login.instance().globalkey);
                params.put("session", Login.instance().websession);
                params.put("number", phoneString);
                Log.i("[ZOZO]", "search phone count " + i);

                // The whole batch goes as one number parameter, in the same shape as the
                // single-number search request.
                WebMgr.instance().request_RecommendUser(params, new WebMgrCompletion() {
                    @Override
                    public void parseJson(JSONObject json, int error) {
                        if (error == 0) {
                            int uStatus = json.optInt("status");
                            if (uStatus == 1) {
                                JSONArray uArray = json.optJSONArray("data");
                                if (uArray != null && uArray.length() > 0) {

                                    // Only a successful non-empty reply is cached: lastReadDate
                                    // takes the current time in seconds, keeping
                                    // needLoadLocalPhoneContacts false for 30 days, and the count
                                    // and raw array text are saved and persisted. On any other
                                    // reply lastReadDate stays as it was, so a later contact read
                                    // asks again.
                                    HYTJSetting hytjSetting = SettingMgr.instance(D2_1_NewFriendActivity.this).getHytjSetting();
                                    hytjSetting.lastReadDate = System.currentTimeMillis()/1000;
                                    hytjSetting.contactsNum = uArray.length();
                                    hytjSetting.contactsJsonString = uArray.toString();

                                    if (hytjSetting.contactsJsonString == null ) {
                                        hytjSetting.contactsJsonString = "";
                                    }
                                    SettingMgr.instance(D2_1_NewFriendActivity.this).setHytjSetting();
                                    loadDataSource(); // re-load
                                }
                            }
                        }
                        showProgressBar(false);
                    }

                    @Override
                    public void done() {

                    }
                });

            } else {
                Log.i("[ZOZO]", "onFetchPBOK no need to get hytj");
                loadDataSource();
                showProgressBar(false);
            }
        }
    }

    private void loadDataSource() {
        // MsgMgr loads the stored requests into dataSource first; this completion then appends
        // suggestions from the cached JSON, not a new request, and fills phone-book names before
        // refreshing the adapter.
        MsgMgr.instance(this).loadAddFriendRecord(dataSource,new DBMgrCompletion() {
            @Override
            public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error) {
                //fill some data ,, for mb sug

                HYTJSetting hytjSetting = SettingMgr.instance(D2_1_NewFriendActivity.this).getHytjSetting();

                // Suggestions need both a positive count and a non-empty cached string; otherwise
                // only the name step runs.
                if (hytjSetting.contactsNum>0 && hytjSetting.contactsJsonString!=null && hytjSetting.contactsJsonString.length()>0) {
                    try {

                        JSONArray uArray = new JSONArray(hytjSetting.contactsJsonString);
                        if (uArray != null && uArray.length() > 0) {

                            ArrayList<TAddFriend> addArray = new ArrayList<TAddFriend>();
                            for (int i=0;i<uArray.length();++i) {
                                JSONObject json =  uArray.optJSONObject(i);
                                if (json!=null) {
                                    // A suggestion is skipped when it is the logged-in user or
                                    // already in a stored request. The other party is togk when
                                    // dir is 1 and fromgk otherwise. It is also skipped when
                                    // MsgMgr holds it as a contact with real type 2.
                                    long checkgk = json.optLong("globalkey");
                                    if (checkgk != Login.instance().globalkey) {
                                        boolean bfound = false; //check if in add friend
                                        for (TAddFriend exist : dataSource) {
                                            if (exist.getDir() == 1) {
                                                if (exist.getTogk() == checkgk) {
                                                    bfound = true;
                                                    break;
                                                }
                                            } else {
                                                if (exist.getFromgk() == checkgk) {
                                                    bfound = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (!bfound) {
                                            TContact c = MsgMgr.instance(D2_1_NewFriendActivity.this).queryAContact(checkgk);
                                            if ( c==null || c.getRealCType() != 2) { //is not contact

                                                // make a fake addfriend and insert
                                                TAddFriend taf = new TAddFriend();
                                                // The row is built from the same server entry that
                                                // was checked above.
                                                taf.dataFromJson(json);
                                                addArray.add(taf);
                                            }
                                        }
                                    }
                                }
                            }
                            // Only the first MAX_MBCONTACTS candidates are appended, in reply
                            // order; for example eight candidates add five rows.
                            if (addArray.size()>0) {
                                int n=0;
                                for (TAddFriend f : addArray) {
                                    if (n>=MAX_MBCONTACTS) {
                                        break;
                                    }
                                    dataSource.add(f);
                                    ++n;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // On a parse error the method returns here, skipping the name fill and the
                        // adapter refresh for this load.
                        e.printStackTrace();
                        return;
                    }
                }

                // Rows with progress 1 take the address-book name stored in MsgMgr's map under
                // their phone number, when there is one.
                if (MsgMgr.instance(D2_1_NewFriendActivity.this).pbDict().size() > 0) {
                    for (TAddFriend af : dataSource) {
                        if (af.getProgress() == 1) { //not accept yet
                            TPBModel pbm = MsgMgr.instance(D2_1_NewFriendActivity.this).pbDict().get(af.getPhone());
                            if (pbm != null) {
                                af.setPbname(pbm.pbname);
                            }
                        }
                    }
                }

                adapter.resetData(dataSource);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void answerAddFriend(final TAddFriend af, short gtype) {
        // The first piece before the "}@$" separator is the seccode. A message made only of
        // separators, such as "}@$}@$", splits into zero pieces and shows the invalid-request
        // toast.
        String[] sepArray = af.getMessage().split("\\}@\\$");
        if (sepArray == null || sepArray.length < 1) {
            showMiddleToast(R.string.af_request_invalid);
        } else {
            // get seccode
            String seccode = sepArray[0];
            showProgressBar(R.string.af_is_adding_friend);

            RequestParams params = new RequestParams();
            params.put("type", "agreebefriend");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            // The request is answered toward its sender, fromgk, with the group type picked in the
            // group picker.
            params.put("friendgk", af.getFromgk());
            params.put("gtype", gtype);
            params.put("seccode", seccode);

            WebMgr.instance().request_addFriendWithBlock(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    showProgressBar(false);

                    // A non-zero error only closes the progress bar, with no toast.
                    if (error == 0) {
                        int status = json.optInt("status");
                        if (status == 1) {

                            //add friend success
                            //re fetch user info
                            MsgMgr.instance(D2_1_NewFriendActivity.this).fetchStrangerBasicInfo(af.getFromgk(), null);

                            //send notification to start session from other side.
                            String message = String.format("1%s%s%s%s", "}@$", Login.instance().curLoginUser.name
                                    , "}@$", Login.instance().curLoginUser.avatar);
                            MsgMgr.instance(D2_1_NewFriendActivity.this).doSendNotiAddFriendAnswer_Message(af, message);

                            showMiddleToast(R.string.af_add_friend_ok);
                        } else if (status == 108) {
                            showMiddleToast(R.string.af_exceed_max);
                        } else if (status == 109) {
                            showMiddleToast(R.string.af_other_exceed_max);
                        } else if (status == 201) {
                            showMiddleToast(R.string.web_submit_failed);
                        } else {
                            showMiddleToast(R.string.web_submit_failed);
                        }

                    }
                }

                @Override
                public void done() {

                }
            });
        }
    }


    @Override
    public void onAvatarClicked(Object object) {
        //click avatar
        TAddFriend af = (TAddFriend) object;
        if (af != null) {
            long gk = af.getFromgk();
            // Outgoing requests (dir 1) open the recipient's profile, all others the sender's.
            if (af.getDir() == 1) {
                gk = af.getTogk();
            }

            Helper.gotoUserInfo(gk, this, false);
        }
    }

    @Override
    public void onButtonClicked(Object object) {
        //click button
        TAddFriend af = (TAddFriend) object;
        if (af != null) {
            // Progress 1 opens the friend-verification screen for togk with the row's name, avatar
            // and phone; progress 16 opens the group picker at the last chosen row; any other
            // value does nothing.
            switch (af.getProgress()) {
                case 1:

                    User u = new User();
                    u.globalkey = af.getTogk();
                    u.name = af.getName();
                    u.avatar = af.getAvatar();
                    u.phone = af.getPhone();
                    D2_2_AuthFriendActivity_.intent(this).curUser(u).start();
                    break;

                case 16: //pick a group, then answer the request
                    curAF = af;
                    // curAF must be set before the picker starts, since onActivityResult answers
                    // whatever request it holds.
                    D3_2_GroupSelActivity_.intent(this).curSel(groupSelRow).edittag(0).startForResult(REQUEST_SELGROUP);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both ids belong to the list header rows wired in initView.
        switch (id) {

            case R.id.addsearch:
                //add phone number to search
                btnAddFriend();
                break;

            case R.id.addphone:
                goToMBPhoneFriend();
                break;

            default:
                break;
        }
    }

    private void btnAddFriend() {
        // The fade pair replaces the default transition when the search screen opens.
        startActivity(new Intent(this, D1_AddUserActivity.class));
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    


    private void goToMBPhoneFriend() {
        D3_1_MBPhoneFriendActivity_.intent(this).start();
    }

}
