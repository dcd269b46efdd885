/*
 * Home tab fragment that shows a reorderable grid of work tiles and routes taps on tiles and
 * header views to other activities. The grid is filled from SettingMgr's work grid setting. A
 * long-press or the reorder menu starts edit mode; the done item or a back press ends it, writes
 * each tile's new position into idx and saves the setting. When the view is created it fetches
 * home data from the web, unless the stored location is exactly 0,0, in which case it asks for a
 * location upload instead. It listens on EventBus from onCreate to onDestroy to update the toolbar
 * title and refresh tiles. Results from the app manager, password check and terms screens continue
 * those flows in onActivityResult.
 */
package com.oblato.zozo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.external.dynamicgrid.DynamicGridView;
import com.oblato.zozo.R;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.activity.home.B1_SmartMatchActivity_;
import com.oblato.zozo.activity.home.B2_NearbyEntActivity_;
import com.oblato.zozo.activity.home.B4_GoodsActivity_;
import com.oblato.zozo.activity.home.B6_AppManagerActivity_;
import com.oblato.zozo.activity.shifu.H0_MainActivity;
import com.oblato.zozo.activity.shifu.H3_9_TermsActivity;
import com.oblato.zozo.activity.work.G0_ComAccountMgrActivity_;
import com.oblato.zozo.activity.work.G0_WorkReportActivity;
import com.oblato.zozo.activity.work.G1_ApplyCompanyActivity_;
import com.oblato.zozo.activity.work.G4_PwdVerifyActivity_;
import com.oblato.zozo.adapter.B0_WorkGridAdapter;
import com.oblato.zozo.event.MsgMgrEvent;
import com.oblato.zozo.interf.DBMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.model.Home.WorkGridItem;
import com.oblato.zozo.model.Login;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Main homepage
 */

public class B0_HomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell the three started-for-result screens apart,
     * so each value must stay distinct.
     */
    private final int RESULT_REQUEST_APPMANAGER = 1000;
    private final int RESULT_REQUEST_COMACCOUNT_CHECKPWD = 1001;
    private final int RESULT_REQUEST_SHIFU_TERMS = 1002;

    private static final int kCellShowNum = 3;

    private B0_WorkGridAdapter gridAdapter;
    private DynamicGridView gridView;
    private RelativeLayout workparent;
    private View headgzq, headsp, headnotice;

    /**
     * The same list instance is passed to the adapter; initRes and loadWorkGridSource clear it and
     * refill it from the work grid setting.
     */
    public List<WorkGridItem> gridSource = new ArrayList<WorkGridItem>();
    /**
     * Assigned in onCreateOptionsMenu and kept hidden; it is shown only while the grid is in edit
     * mode.
     */
    private MenuItem doneMenuItem;

    /**
     * Prevents overlapping home-data requests; set before the web call and cleared in its
     * completion callback.
     */
    private boolean isRefreshing = false;

    /**
     * A Handler created without a looper argument binds to the looper of the thread that
     * constructs the fragment; here it runs the delayed smart-match update.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance survives activity recreation, so onCreate and onDestroy, and with
        // them the EventBus registration, run once, while onCreateView runs again for each new
        // view.
        setRetainInstance(true);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        // 此处需要初始化工作
        String title;
        // The title is the company name when comid is positive and the home tab string otherwise;
        // MME_DIDUPDATECOMPANY repeats the same choice.
        if (Login.instance().getCompany().comid > 0) {
            title = Login.instance().getCompany().comname;
        } else {
            title = getString(R.string.main_tab_name_home);
        }
        ((MainActivity) getActivity()).setToolbarTitle(1, title);


        // Registers with priority 170, so higher-priority subscribers receive an event earlier;
        // the matching unregister is in onDestroy.
        EventBus.getDefault().register(this, 170);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.b0_home, container, false);

        Log.v("[ZOZO]", "B0_HomeFragment onCreateView");

        // Binds views and builds the adapter before any data fetch, so later events find
        // gridAdapter set.
        initRes(rootView);

        // Only an exact 0,0 pair counts as no location. For example, (0, 0) triggers
        // checkUploadLocation(true) and skips the fetch here, while (31.2, 0) goes straight to
        // initFetchHomeData.
        if (SettingMgr.instance(getContext()).currentLocation.latitude == 0 &&
                SettingMgr.instance(getContext()).currentLocation.longitude == 0) {
            //need update location first
            SettingMgr.instance(getContext()).checkUploadLocation(true);
        } else {
            initFetchHomeData();
        }


        // fetch smartmatch app buffer unread for home page update
        if (Login.instance().smartmatchBuf().unread > 0) {
            // When there are unread smart-match entries, the update is requested one second later
            // on the fragment's handler; the tile redraws when MME_DIDUPDATESMARTMATCH arrives.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MsgMgr.instance(getContext()).doUpdateSmartMatch();
                }
            }, 1000);

        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    //the fragment is destroed
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering in onDestroy rather than onDestroyView mirrors the registration in
        // onCreate, which a retained fragment keeps across view rebuilds.
        EventBus.getDefault().unregister(this);
    }


    /**
     * Looks up the header and grid views, fills gridSource from the saved setting, builds the
     * adapter with the column count from resources, and installs the drag, long-click, click and
     * header listeners.
     */
    protected void initRes(View view) {

        workparent = (RelativeLayout) view.findViewById(R.id.workparent);
        headgzq = view.findViewById(R.id.headgzq);
        headsp = view.findViewById(R.id.headsp);
        headnotice = view.findViewById(R.id.headnotice);

        gridView = (DynamicGridView) view.findViewById(R.id.dynamic_grid);

        // Create the work grid adapter
        gridSource.clear();
        // Copies the saved order into the shared list so the adapter starts from the persisted
        // tile order.
        gridSource.addAll(SettingMgr.instance(getContext()).workGridSetting().gridList);
        gridAdapter = new B0_WorkGridAdapter(getContext(), gridSource, getResources().getInteger(R.integer.work_grid_column_count));
        gridView.setAdapter(gridAdapter);
        //record drag
        gridView.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
                Log.d("[ZOZO]", "drag started at position " + position);
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                Log.d("[ZOZO]", String.format("drag item position changed from %d to %d", oldPosition, newPosition));
            }
        });


        // go in edit mode if user long-presses any item
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Acts only when edit mode is not already on. It shows the done item, starts edit
                // mode with the pressed tile at position i, and overlays a hint at the bottom of
                // workparent.
                if (gridView != null && gridView.isEditMode() == false) {
                    doneMenuItem.setVisible(true);
                    gridView.startEditMode(i);
                    //show hint
                    final TextView textView = new TextView(getContext());
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.setMargins(0, 0, 0, 50);
                    textView.setTextColor(getResources().getColor(R.color.white));
                    textView.setPadding(25, 15, 25, 15);
                    textView.setTextSize(18);
                    textView.setText(getString(R.string.workgrid_reorder_hint));
                    textView.setBackgroundResource(R.drawable.toast_round);
                    textView.setLayoutParams(layoutParams);
                    workparent.addView(textView);

                    // The hint is removed after 10000 ms whatever happens to edit mode in the
                    // meantime.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            workparent.removeView(textView);
                        }
                    }, 10000);
                }
                // Always returns true so the long-press is consumed and no item click follows it.
                return true;
            }
        });

        //handle item click
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read through the adapter so the position matches the displayed,
                // possibly reordered, sequence.
                WorkGridItem wgi = (WorkGridItem) gridAdapter.getItem(position);
                navigateToApp(wgi);
            }
        });

        //init header
        headgzq.setOnClickListener(this);
        headsp.setOnClickListener(this);
        headnotice.setOnClickListener(this);
    }


    @Override
    public void onCreateOptionsMenu(Menu menuToolbar, MenuInflater inflater) {
        //clear menu
        menuToolbar.clear();
        //inflate menu that passed in
        inflater.inflate(R.menu.frag_home, menuToolbar);

        // Must be found after inflation; it stays hidden until a long-press or the reorder action
        // starts edit mode.
        doneMenuItem = menuToolbar.findItem(R.id.action_done);
        doneMenuItem.setVisible(false);

        //callback to activity
        super.onCreateOptionsMenu(menuToolbar, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reorder and app manager are handled here and return true. The done item runs
        // handleBackPress to save the order and then, like any other id, falls through to super.
        int id = item.getItemId();

        if (id == R.id.action_reorder) {
            Log.v("[ZOZO]", "menu --> action_reorder");
            if (gridView != null && gridView.isEditMode() == false) {
                if (gridView != null && gridView.isEditMode() == false) {
                    // Starts edit mode without a chosen tile, unlike the long-press path, and
                    // shows the same 10-second hint.
                    gridView.startEditMode();
                    doneMenuItem.setVisible(true);
                    //show hint
                    final TextView textView = new TextView(getContext());
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.setMargins(0, 0, 0, 50);
                    textView.setTextColor(getResources().getColor(R.color.white));
                    textView.setPadding(25, 15, 25, 15);
                    textView.setTextSize(18);
                    textView.setText(getString(R.string.workgrid_reorder_hint));
                    textView.setBackgroundResource(R.drawable.toast_round);
                    textView.setLayoutParams(layoutParams);
                    workparent.addView(textView);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            workparent.removeView(textView);
                        }
                    }, 10000);
                }
            }
        } else if (id == R.id.action_appmanager) {
            Log.v("[ZOZO]", "menu --> action_appmanager");
            // Returns through onActivityResult with code 1000, where RESULT_OK reloads the grid.
            B6_AppManagerActivity_.intent(this).startForResult(RESULT_REQUEST_APPMANAGER);
        } else {
            if (id == R.id.action_done) {
                handleBackPress();
            }
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch acts only on RESULT_OK; a cancelled or failed screen leaves state unchanged.
        switch (requestCode) {
            case RESULT_REQUEST_APPMANAGER: {
                if (resultCode == Activity.RESULT_OK) {
                    // 编辑了show grid，重新加载
                    loadWorkGridSource();
                }
                break;
            }
            case RESULT_REQUEST_COMACCOUNT_CHECKPWD: {
                if (resultCode == Activity.RESULT_OK) {
                    // 公司账户需要验证
                    G0_ComAccountMgrActivity_.intent(this).start();
                }
                break;
            }
            case RESULT_REQUEST_SHIFU_TERMS: {
                if (resultCode == Activity.RESULT_OK) {
                    // 同意了师傅接单协议

                    // save app setting
                    SettingMgr.instance(getContext()).appSetting.bAcceptShifuLicense = true;
                    SettingMgr.instance(getContext()).saveAppSetting();

                    boolean isAuthentication = data.getBooleanExtra("authentication", false);
                    gotoShifu(isAuthentication);
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * The onEventMainThread name makes EventBus deliver these events on the main thread, so views
     * can be touched directly. Only the smart-match and company cases change the UI; the location
     * and home-data cases only log.
     */
    public void onEventMainThread(MsgMgrEvent mme) {
        switch (mme.getEvent()) {
            case MME_DIDUPDATELOCATION: {
                Log.d("[ZOZO]", "HOME:更新坐标");
                break;
            }
            case MME_CALLUPDATEHOMEDATA: {
                Log.d("[ZOZO]", "HOME:更新首页数据");
                break;
            }
            // The smart-match tile shows the count of unread matches.
            case MME_DIDUPDATESMARTMATCH: {
                // gridAdapter is null until initRes runs; refreshing rebinds the tiles so the
                // unread count is redrawn.
                if (gridAdapter != null) {
                    gridAdapter.notifyDataSetChanged();
                }
                break;
            }
            // Recomputes the toolbar title with the same rule as onCreate, then falls into the
            // empty cases below, which end in break.
            case MME_DIDUPDATECOMPANY: {
                // 此处需要初始化工作
                String title;
                if (Login.instance().getCompany().comid > 0) {
                    title = Login.instance().getCompany().comname;
                } else {
                    title = getString(R.string.main_tab_name_home);
                }
                ((MainActivity) getActivity()).setToolbarTitle(1, title);
            }
            case MME_NONE:
            case MME_DIDRECEIVEAMSG:
            case MME_DIDRECEIVEOFFLINEMSG:
            case MME_DIDSENDOUTAMSG:
            case MME_DIDSENDRECIVEACK:
            case MME_DIDOFFLINEMSGDOWNLOADED:
            case MME_DIDOFFLINECHATDOWNLOADED:
            case MME_DIDREMOVEAMESSAGE:
            case MME_DIDREMOVEACHAT:
            case MME_DIDSETCHATREADSTATE:
            case MME_DIDRECEIVEAMSGREADSTATE:
            case MME_DIDCHANGEXFRAMEMGRSTATE:
            case MME_UNREADNUMCHANGED:
            case MME_DIDRECEIVEBEREADMSG:
            case MME_DIDSENDOUTREADSTATEMSG:
            case MME_DIDMSGMGRFINISHEDINIT:
            case MME_DIDLOADCHATS:
            case MME_DIDWEBUPDATECONTACTS:
            case MME_NEEDREFRESHADDFRIEND:
            case MME_DIDUNLOCKCONTACTS:
            case MME_DIDCHANGECONTACTSGROUP:
            case MME_DIDAUTODESTROYMSGDIEWITHCID:
            case MME_DIDAUTODESTROYMSGDIE:
            case MME_DIDUPDATECITY:
            default:
                break;
        }
    }

    @Override
    public boolean handleBackPress() {

        boolean bRet = false;

        if (gridView != null && gridView.isEditMode()) {
            gridView.stopEditMode();
            List<Object> results = gridAdapter.getItems();
            if (results != null && results.size() > 0) {
                List<WorkGridItem> newList = new ArrayList<WorkGridItem>();
                // Example: if tiles A, B, C were dragged to C, A, B, the loop sets C.idx=0,
                // A.idx=1 and B.idx=2.
                for (int i = 0; i < results.size(); i++) {
                    Object obj = results.get(i);
                    WorkGridItem wgi = (WorkGridItem) obj;
                    wgi.idx = i; //important. otherwise order will not marked
                    Log.d("[ZOZO]", "wgi=" + getString(wgi.titleid) + " i=" + i);
                    newList.add(wgi);
                }
                SettingMgr.instance(getContext()).workGridSetting().dataChanged(newList);
                SettingMgr.instance(getContext()).saveWorkGridSetting();

                // 保存之后，需要改变当前是否显示保存按钮状态
                doneMenuItem.setVisible(false);

            }
            bRet = true;
        }

        return bRet;
    }

    /**
     * Reloads the shared list from the saved setting and hands it to the adapter. This does
     * nothing to the view when the adapter has not been created yet.
     */
    private void loadWorkGridSource() {
        gridSource.clear();
        gridSource.addAll(SettingMgr.instance(getContext()).workGridSetting().gridList);
        if (gridAdapter != null) {
            gridAdapter.set(gridSource);
        }
    }


    /**
     * Skips the call while a request is in flight. The completion callback always clears the flag
     * and hides the loading dialog; only a DCRT_NO result shows a failure toast.
     */
    private void initFetchHomeData() {

        if (!isRefreshing) {

            isRefreshing = true;
            showDialogLoading();

            SettingMgr.instance(getContext()).webUpdateHomeData(new DBMgrCompletion() {
                @Override
                public void DBMgrCompletionHandler(DBMgrCompletion.DBCompletionResultType result, Object msgobj, int error) {

                    isRefreshing = false;
                    hideDialogLoading();

                    if (result == DBMgrCompletion.DBCompletionResultType.DCRT_YES) {
                        // nothing to do on success
                    } else if (result == DBMgrCompletion.DBCompletionResultType.DCRT_NO) {
                        showMiddleToast(R.string.web_update_failed);
                    }
                }
            });
        }
    }

    private void gotoWorkReport() {
        Intent intent = new Intent(getActivity(), G0_WorkReportActivity.class);
        startActivity(intent);
    }

    private void gotoSmartMatchVC() {
        B1_SmartMatchActivity_.intent(this).start();
    }

    private void gotoNearbyEntVC() {
        B2_NearbyEntActivity_.intent(this).start();
    }

    private void gotoGoodsVC() {
        // Opens the goods screen with its nearby mode flag set to true.
        B4_GoodsActivity_.intent(this).bNearbyMode(true).start();
    }

    private void gotoComAccount() {
        // Company users (comid above 0) must re-verify their password first, and result 1001 then
        // opens the account manager; other users go to the apply-company screen.
        if (Login.instance().getCompany().comid > 0) {
            // 如果是企业用户，则需要验证登录密码
            G4_PwdVerifyActivity_.intent(this).startForResult(RESULT_REQUEST_COMACCOUNT_CHECKPWD);
        } else {
            G1_ApplyCompanyActivity_.intent(this).start();
        }
    }

    /**
     * Once the license is accepted, opens H0_MainActivity with the authentication extra. Otherwise
     * it shows the terms with the menu enabled, and result 1002 saves acceptance and calls this
     * method again, so the second call takes the first branch.
     */
    private void gotoShifu(boolean isAuthentication) {
        // 通过该标识来控制师傅接这页面显示的不同状态
        if (SettingMgr.instance(getContext()).appSetting.bAcceptShifuLicense) {
            Intent intent = new Intent(getContext(), H0_MainActivity.class);
            intent.putExtra("authentication", isAuthentication);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), H3_9_TermsActivity.class);
            intent.putExtra("showmenu", true); // true-显示，false-不显示
            startActivityForResult(intent, RESULT_REQUEST_SHIFU_TERMS);
        }
    }

    //handle different type of apps
    private void navigateToApp(WorkGridItem item) {
        // Maps tile type codes to screens: 1 smart match, 5 work report, 10 company account, 11
        // nearby, 12 goods, 13 the terms or main screen through gotoShifu. A null item or any
        // other code does nothing.
        if (item != null) {
            switch (item.type) {
                //Smart match
                case 1:
                    gotoSmartMatchVC();
                    break;
                //work report
                case 5:
                    Log.e("[ZOZO]", "work report");
                    gotoWorkReport();
                    break;
                //company account
                case 10:
                    gotoComAccount();
                    break;
                //Nearby Ent
                case 11:
                    gotoNearbyEntVC();
                    break;
                //Goods
                case 12:
                    gotoGoodsVC();
                    break;
                //Shifu
                case 13:
                    // A tile tap always passes false; a true value comes only from the terms
                    // screen's result data.
                    gotoShifu(false);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {

        // The work-circle tile opens the work circle; the other header taps only log for now.
        switch (view.getId()) {
            case R.id.headgzq:
                startActivity(new Intent(getActivity(), com.oblato.zozo.activity.work.E1_WorkCycleActivity.class));
                break;

            case R.id.headsp:
                Log.d("[ZOZO]", "onClick headsp");
                break;

            case R.id.headnotice:
                Log.d("[ZOZO]", "onClick headnotice");
                break;

        }

    }
}
