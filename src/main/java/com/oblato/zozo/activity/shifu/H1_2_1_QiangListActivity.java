/*
 * Shows a refreshable list of the applicants for one task, chosen by the "tid" intent extra, and
 * lets the user pick one of them. onCreate sets up the list and calls onRefresh, which runs
 * sendRequest. On success, sendRequest fills dataSource for the adapter and then calls
 * refreshShifu, which reloads the task detail, the join entries (mJoinUsers) and the status
 * entries (mData) with a second "getdetail" request. Both requests share the isLoading flag, so
 * only one runs at a time. Choosing goes through an action sheet, then possibly a pre-pay dialog
 * and F8_5_PayActivity, and ends in doWebChooseB, which sends "accept", notifies the chosen user,
 * sets status 20 and posts a ShifuEvent.
 */
package com.oblato.zozo.activity.shifu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.baoyz.actionsheet.ActionSheet;
import com.oblato.zozo.R;
import com.oblato.zozo.activity.BaseActivity;
import com.oblato.zozo.activity.F8_5_PayActivity;
import com.oblato.zozo.adapter.H2_MyShifuQiangListAdapter;
import com.oblato.zozo.common.UpSlideInEffect;
import com.oblato.zozo.dialog.PrePayInfoDlg;
import com.oblato.zozo.event.ShifuEvent;
import com.oblato.zozo.interf.OnDlgClickListener;
import com.oblato.zozo.interf.QiangPeopleListener;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.QiangPeople;
import com.oblato.zozo.model.Shifu;
import com.oblato.zozo.model.ShifuJoin;
import com.oblato.zozo.model.ShifuStatus;
import com.oblato.zozo.model.ShifuUser;
import com.loopj.android.http.RequestParams;
import com.twotoasters.jazzylistview.JazzyListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.api.SdkVersionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the QiangPeopleListener for row and item-view clicks, and the swipe layout's
 * refresh listener.
 */
public class H1_2_1_QiangListActivity extends BaseActivity implements QiangPeopleListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code that doStartDeposit passes to startActivityForResult and that onActivityResult
     * checks before finishing a choice.
     */
    public static final int RESULT_REQUEST_PAY = 1000;
    /**
     * Holds the join entry across the trip to the pay activity, so onActivityResult can go on
     * choosing the same applicant; only doPrePay's OK handler sets it.
     */
    private ShifuJoin operatesj;

    private QiangPeople qiangPeople;

    protected final boolean isRefreshing() {
        return swipeRefreshLayout.isRefreshing();
    }

    /**
     * Like isRefreshing and enableSwipeRefresh, this dereferences swipeRefreshLayout without a
     * check, so initRefreshLayout must run first.
     */
    protected final void setRefreshing(boolean enable) {
        swipeRefreshLayout.setRefreshing(enable);
    }

    /**
     * Must run after setContentView because it looks the view up; registering this activity makes
     * a swipe call onRefresh.
     */
    protected final void initRefreshLayout() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.green);
    }

    /**
     * The null check lets this run safely before initRefreshLayout has set the field.
     */
    protected final void disableRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    protected final void enableSwipeRefresh(boolean enable) {
        swipeRefreshLayout.setEnabled(enable);
    }


    public static final String EXTRA_CATEGORY = "category";

    public static final String SHIFU = "shifu";
    public static final String TID = "tid";

    /**
     * Starts from EXTRA_CATEGORY (default 0), and refreshShifu replaces it with shifu.mode; only
     * the value 1 allows choosing in doUserGridClickItem.
     */
    private int mCategroy;
    private SwipeRefreshLayout swipeRefreshLayout;
    private JazzyListView listView;
    /**
     * refreshShifu parses this from the "apply" array. onItemViewClick indexes it by dataSource
     * row position, and sendRequest builds dataSource from the same key, skipping null entries the
     * same way.
     */
    private ArrayList<ShifuJoin> mJoinUsers = new ArrayList<>();

    /**
     * refreshShifu replaces this list, and doWebChooseB puts each new accept status at index 0.
     */
    private ArrayList<ShifuStatus> mData = new ArrayList<>();

    private H2_MyShifuQiangListAdapter adapter;
    /**
     * The same list instance goes to the adapter's constructor and to resetData, so clearing and
     * refilling it changes what the adapter holds.
     */
    private List<QiangPeople> dataSource = new ArrayList<>();

    private View blankLayout;


    /**
     * The task id from the intent; -1 when the extra is missing.
     */
    private int tid;
    /**
     * Taken from the SHIFU extra. refreshShifu updates it in place through fromJson, and the
     * choose and pay paths read and change its status and moneystatus fields.
     */
    private Shifu shifu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.h1_2_1_activity_qianglist);


        // The up arrow is handled as back in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }

        // A missing extra gives -1, which the check below treats as invalid and calls finish for.
        tid = intent.getIntExtra(TID, -1);
        Log.e("[ZOZO]", "qiangpeople tid---->" + tid);
        if (tid < 0) {
            finish();
        }
        mCategroy = intent.getIntExtra(EXTRA_CATEGORY, 0);
        shifu = (Shifu) intent.getSerializableExtra(SHIFU);
        Log.e("[ZOZO]", "qiangpeople shifu---->" + shifu);
        initViews();
        initRefreshLayout();
        // Must follow initViews, because listView is looked up there.
        adapter = new H2_MyShifuQiangListAdapter(this, this, dataSource);
        listView.setAdapter(adapter);

        // Starts the first load at once rather than waiting for a swipe.
        onRefresh();
    }

    private void initViews() {
        listView = (JazzyListView) findViewById(R.id.listView);
        blankLayout = findViewById(R.id.layout_no_data);
        listView.setTransitionEffect(new UpSlideInEffect());
    }

    /**
     * Shows the no-data view only when dataSource is empty; the null check covers layouts without
     * layout_no_data.
     */
    private void setBlankLayout() {
        if (blankLayout != null) {
            if (dataSource.size() == 0) {
                blankLayout.setVisibility(View.VISIBLE);
            } else {
                blankLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared guard for both getdetail requests. Each request sets it before sending, and each
     * parseJson clears it first thing.
     */
    boolean isLoading = false;

    /**
     * Does nothing while a load is running or when no task object came with the intent.
     */
    private void refreshShifu() {
        if (isLoading || shifu == null) return;

        isLoading = true;
        showProgressBar(true);

        RequestParams params = new RequestParams();
        params.put("type", "getdetail");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        // Uses the task object's own tid, not the tid extra.
        params.put("tid", shifu.tid);
        WebMgr.instance().request_Shifu_TemplateZip(params, new WebMgrCompletion() {

            @Override
            public void done() {

            }

            @Override
            public void parseJson(JSONObject json, int err) {
                // Cleared before any parsing, so an error reply still lets the next load start.
                isLoading = false;
                showProgressBar(false);
                // Only err 0 with status 1 changes state; on any other reply all three lists and
                // the task keep their old values.
                if (err == 0 && json.optInt("status") == 1) {
                    JSONArray statusArray = json.optJSONArray("data");
                    JSONObject detailObject = json.optJSONObject("detail");
                    JSONArray joinArray = json.optJSONArray("apply");
                    json.optJSONObject("cancelnego");
                    Log.d("[ZOZO]", "refreshShifu:" + json.toString());
                    Log.d("[ZOZO]", "joinArray.length():" + (joinArray != null ? joinArray.length() : 0));
                    // An absent or empty "apply" array leaves mJoinUsers as it was. For example,
                    // three earlier entries stay when the reply lists none.
                    if (joinArray != null && joinArray.length() > 0) {
                        mJoinUsers.clear();
                        for (int i = 0; i < joinArray.length(); i++) {
                            JSONObject object = joinArray.optJSONObject(i);
                            if (object != null) {
                                ShifuJoin sj = new ShifuJoin();
                                sj.fromJson(object);
                                mJoinUsers.add(sj);
                            }
                        }
                    }
                    // The detail overwrites the task in place; its mode replaces mCategroy, so the
                    // later choose check uses the server value.
                    if (detailObject != null) {
                        shifu.fromJson(detailObject);
                        if (mCategroy != shifu.mode) {
                            mCategroy = shifu.mode;
                        }
                    }
                    // As with the join list, mData is cleared only when the reply has at least one
                    // status entry.
                    if (statusArray != null && statusArray.length() > 0) {
                        mData.clear();
                        for (int i = 0; i < statusArray.length(); i++) {
                            JSONObject object = statusArray.optJSONObject(i);
                            if (object != null) {
                                ShifuStatus sfstatus = new ShifuStatus();
                                sfstatus.fromJson(object);
                                mData.add(sfstatus);
                            }
                        }
                    }
                }
                Log.e("[ZOZO]", "shifu----->" + shifu);
                Log.e("[ZOZO]", "mJoinUsers----->" + mJoinUsers);

            }
        });
    }

    /**
     * Loads the applicant rows for the tid extra and, on success, chains into refreshShifu.
     */
    private void sendRequest() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        showProgressBar(true);
        RequestParams params = new RequestParams();
        params.put("type", "getdetail");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("tid", tid);

        WebMgr.instance().request_Shifu_TemplateZip(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int errCode) {
                isLoading = false;
                // Stops the swipe spinner on every outcome, including errors.
                swipeRefreshLayout.setRefreshing(false);
                showProgressBar(false);
                if (errCode == 0) {
                    int status = json.optInt("status");
                    Log.e("[ZOZO]", "抢单人sendRequest json:" + json.toString());
                    if (status == 1) {

                        // Cleared before parsing, so a success reply with no applicants leaves an
                        // empty list and shows the blank layout.
                        dataSource.clear();
                        JSONArray dataArray = json.optJSONArray("apply");

                        if (dataArray != null && dataArray.length() > 0) {
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject d = dataArray.optJSONObject(i);
                                if (d != null) {
                                    // Missing keys fall back to the org.json opt defaults: 0 for
                                    // numbers and "" for strings.
                                    QiangPeople sp = new QiangPeople();
                                    sp.setTime(d.optLong("time"));
                                    sp.setLevel(d.optInt("level"));
                                    sp.setGlobalkey(d.optInt("globalkey"));
                                    sp.setCompletenum(d.optInt("completenum"));
                                    sp.setChaping(d.optInt("chaping"));
                                    sp.setName(d.optString("name"));
                                    sp.setExperience(d.optInt("experience"));
                                    sp.setHaoping(d.optInt("haoping"));
                                    sp.setTid(d.optInt("tid"));
                                    sp.setZhongping(d.optInt("zhongping"));
                                    sp.setAvatar(d.optString("avatar"));
                                    dataSource.add(sp);
                                }
                            }
                        }
                        // The adapter is handed the same list, then told to redraw.
                        adapter.resetData(dataSource);
                        adapter.notifyDataSetChanged();
                        setBlankLayout();
                        // Runs after isLoading was cleared at the top of this callback, so the
                        // detail reload is not blocked by the guard.
                        refreshShifu();

                        // Skips the trailing setBlankLayout, which already ran on this path.
                        return;
                    }
                }

                // Failure path: the placeholder reflects whatever rows dataSource still holds.
                setBlankLayout();
            }

            @Override
            public void done() {

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below SDK 5 the back key is mapped to onBackPressed by hand; the event still goes on to
        // super afterwards.
        if (SdkVersionHelper.getSdkInt() < 5) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Super gets the item first; home counts as back only when super did not consume it.
        boolean retValue = super.onOptionsItemSelected(item);
        if (!retValue) {
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                retValue = true;
            }
        }
        return retValue;
    }

    @Override
    public void onRefresh() {
        // A refresh asked for while any load runs is dropped, not queued.
        if (!isLoading) {
            Log.d("[ZOZO]", "qiang onRefresh");
            sendRequest();
        }
    }

    @Override
    public void onItemClick(QiangPeople qiangPeople) {
        Log.d("[ZOZO]", "qiang people  onItemClick");
        ShifuUser u = new ShifuUser();
        u.globalkey = qiangPeople.getGlobalkey();
        u.name = qiangPeople.getName();
        u.avatar = qiangPeople.getAvatar();
        H3_8_UserActivity_.intent(this).curUser(u).start();
    }

    @Override
    public void onItemViewClick(QiangPeople qiangPeople, int position) {
        Log.d("[ZOZO]", "qiang people  onItemLongClick");

        // The row position indexes mJoinUsers, not dataSource, so both lists must share their
        // order.
        ShifuJoin sj = mJoinUsers.get(position);
        if (sj != null) {
            doUserGridClickItem(sj);
        }
    }

    /**
     * Guards the accept request the same way isLoading guards the loads.
     */
    private boolean isSubmitting = false;

    private void doUserGridClickItem(final ShifuJoin sj) {

        // 我只操作没有分配出去的时加的
        if (mCategroy == 1 && shifu.status < 20) {
            doChooseB(sj);
            return;
        }

    }

    /**
     * Sends the accept request for the applicant's qid. Nothing happens when a submit is already
     * running or sj is null.
     */
    private void doWebChooseB(final ShifuJoin sj) {

        if (isSubmitting || sj == null) {
            return;
        }

        isSubmitting = true;
        showProgressBar(true);

        RequestParams params = new RequestParams();
        params.put("type", "accept");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("tid", shifu.tid);
        params.put("qid", sj.qid);

        WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {

            @Override
            public void done() {

            }

            @Override
            public void parseJson(JSONObject json, int err) {
                // Cleared before the result is checked, so a failed accept can be retried.
                isSubmitting = false;
                showProgressBar(false);

                if (err == 0 && json.optInt("status") == 1) {

                    JSONObject statusObject = json.optJSONObject("data");
                    if (statusObject != null) {
                        ShifuStatus sf = new ShifuStatus();
                        sf.fromJson(statusObject);
                        // New status goes to the head of the list, ahead of older entries.
                        mData.add(0, sf);
                        adapter.notifyDataSetChanged();
                    }


                    // 推送给砸单人
                    JSONObject jObject = new JSONObject();
                    // The payload holds the title, this user's name and the task tid, prefixed
                    // with "h". It is sent only to a positive globalkey, with the fixed type 121.
                    try {
                        jObject.put("t", shifu.title);
                        jObject.put("u", Login.instance().curLoginUser.name);
                        jObject.put("d", shifu.tid);
                        jObject.put("i", "");
                        String content = "h" + jObject.toString();
                        if (sj.globalkey > 0) {
                            MsgMgr.instance(H1_2_1_QiangListActivity.this).doSendNotiShifu_Message(content, sj.globalkey, System.currentTimeMillis() / 1000, (short) 121);
                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    // Status 20 marks the task as assigned. It is also the threshold in
                    // doUserGridClickItem, so later taps no longer open the sheet.
                    shifu.status = 20;

                    // Tells EventBus subscribers the task changed, so other views can update.
                    onStatusChange();
                    showMiddleToast(R.string.shifu_choose_b_success);
                } else {
                    showMiddleToast(R.string.error_network_error);
                }
            }
        });

    }


    private void onStatusChange() {

        // Nothing is posted when there is no task object.
        if (shifu != null) {

            EventBus.getDefault().post(new ShifuEvent(ShifuEvent.SFEvent.SFE_ITEMCHAGED, shifu));
        }
    }

    // 乙方去选择
    private void doChooseB(final ShifuJoin sj) {


        // Index 0 opens the applicant's profile; any other index starts choosing, and that path
        // depends on moneystatus and the service type.
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(getString(R.string.btn_dialog_cancel))
                .setOtherButtonTitles(getString(R.string.shifu_detail_user_action_view), getString(R.string.shifu_detail_user_action_choose))
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        if (index == 0) {

                            ShifuUser u = new ShifuUser();
                            u.globalkey = sj.globalkey;
                            u.name = sj.name;
                            u.avatar = sj.avatar;
                            H3_8_UserActivity_.intent(H1_2_1_QiangListActivity.this).curUser(u).start();
                        } else {


                            // 如果不是服务订单，那么 预交押金 成功也要弹出索要对话框以便于，通知乙方用户响应甲方的支付动作，来安排后续的甲乙双方支付事宜
                            if (shifu.moneystatus < 20) {

                                if (!Shifu.stIsSevice(shifu.servicetype)) {

                                    showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_deposit_before_assign_hint), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doPrePay(sj);
                                        }
                                    }, null);
                                } else {
                                    // 服务订单，模拟预交押金至钱允许 然后去 推送乙方

                                    shifu.moneystatus = 20;
                                    // Posted right after the local change, so subscribers see the
                                    // new moneystatus before the user confirms.
                                    EventBus.getDefault().post(new ShifuEvent(ShifuEvent.SFEvent.SFE_ITEMCHAGED, shifu));

                                    if (sj != null) {
                                        showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_choose_b_hint), new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                doWebChooseB(sj);
                                            }
                                        }, null);
                                    }
                                }

                            } else {

                                // moneystatus is already 20 or more, so only confirmation stands
                                // before the accept request.
                                showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_choose_b_hint), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        doWebChooseB(sj);
                                    }
                                }, null);

                            }
                        }
                    }

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        // nothing
                    }
                }).show();


    }

    // 预交定金到zozo宝

    private void doPrePay(final ShifuJoin sj) {
        try {

            // For service types only costv counts: with costv 10, tv is 10, ov and fv are 0, and
            // onlyfee is true. Otherwise, money 100, fapiaov 6 and costv 10 give tv 116.
            boolean onlyfee = false;
            double ov = 0;
            double fv = 0;
            double cv = 0;
            double tv;
            if (Shifu.stIsSevice(shifu.servicetype))// 个人服务，只收服务费
            {
                onlyfee = true;

                ov = 0;
                fv = 0;
                cv = shifu.costv;
                tv = cv;
            } else {
                ov = shifu.money;
                fv = shifu.fapiaov;
                cv = shifu.costv;
                tv = ov + fv + cv;
            }
            PrePayInfoDlg payFragment = PrePayInfoDlg.newInstance(shifu.orderno, ov, fv, cv, tv, onlyfee);
            payFragment.setOkHandler(new OnDlgClickListener() {

                @Override
                public void onClickOKWithString(String s) {

                }

                @Override
                public void onClickOK() {

                    // 去支付
                    operatesj = sj;
                    // The applicant is stored before leaving, since the pay result comes back
                    // through onActivityResult.
                    doStartDeposit(shifu);
                }
            });
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            payFragment.show(ft, "dialog_prepay");

        } catch (Exception e) {

            // Any exception in building or showing the dialog is logged, and no dialog appears.
            Log.e("[ZOZO]", "doPrePay exception", e);
        }
    }


    // 预约交押金
    private void doStartDeposit(Shifu sf) {
        // Repeats doPrePay's sum, so the amount sent to the pay screen matches the dialog total:
        // 116 or 10 in its example.
        double tv;
        if (Shifu.stIsSevice(sf.servicetype))// 个人服务，只收服务费
        {
            double cv = sf.costv;
            tv = cv;
        } else {
            double ov = sf.money;
            double fv = sf.fapiaov;
            double cv = sf.costv;
            tv = ov + fv + cv;
        }

        Intent intent = new Intent(this, F8_5_PayActivity.class);
        // The pay screen gets the total as a double under "pay" and the task id under TID.
        intent.putExtra("pay", tv);

        intent.putExtra(TID, sf.tid);
        startActivityForResult(intent, RESULT_REQUEST_PAY);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result that carries data counts as paid; cancel or an empty result changes
        // nothing.
        if (requestCode == RESULT_REQUEST_PAY && resultCode == RESULT_OK && data != null) {

            // Marks the deposit as done locally, so a later doChooseB goes straight to the confirm
            // dialog.
            shifu.moneystatus = 20;


            EventBus.getDefault().post(new ShifuEvent(ShifuEvent.SFEvent.SFE_ITEMCHAGED, shifu));


            // Stays null when the pay screen was not reached through doPrePay's OK handler, and
            // then no confirm dialog is shown.
            if (operatesj != null) {
                showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_choose_b_hint), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doWebChooseB(operatesj);
                    }
                }, null);
            }

        }

    }
}
