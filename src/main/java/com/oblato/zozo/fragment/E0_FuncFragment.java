/*
 * Shows a grid of six feature entries and routes each tap to a screen, all through one onClick
 * that switches on the view id. Most entries start an activity directly, and one passes only a
 * "title" extra to CommonErrorActivity. The zyz entry first checks the stored bMapHideMe setting:
 * if it is set, a confirmation dialog asks first, and its positive button calls
 * doFindYiFind(false). doFindYiFind sends a "sethidepos" request and, once the server confirms,
 * writes the new value into SettingMgr, saves it and shows a toast.
 */
package com.oblato.zozo.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.CommonErrorActivity;
import com.oblato.zozo.activity.E0_1_SecretaryActivity;
import com.oblato.zozo.activity.E1_TweetActivity;
import com.oblato.zozo.activity.E2_MapFriendsActivity;
import com.oblato.zozo.activity.home.B3_NearbyPersonActivity_;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class E0_FuncFragment extends BaseFragment implements View.OnClickListener {

    public E0_FuncFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, onCreate runs only once across configuration changes, while
        // onCreateView still runs for each new view hierarchy.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.e0_func, container, false);

        View kzclv = view.findViewById(R.id.kzgc);
        View qyhdv = view.findViewById(R.id.qyhd);
        View fjdrv = view.findViewById(R.id.fjdr);
        View txmsv = view.findViewById(R.id.txms);
        View zyzv = view.findViewById(R.id.zyz);
        View sysv = view.findViewById(R.id.sys);

        // The fragment is the single listener for all six views, so a new entry needs both a
        // listener here and a matching case in onClick.
        kzclv.setOnClickListener(this);
        qyhdv.setOnClickListener(this);
        fjdrv.setOnClickListener(this);
        txmsv.setOnClickListener(this);
        zyzv.setOnClickListener(this);
        sysv.setOnClickListener(this);

        Log.v("[ZOZO]", "E0_FuncFragment onCreateView");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        // An id with no matching case is ignored.
        switch (v.getId()) {
            case R.id.kzgc: {
                Intent intent = new Intent(getActivity(), E1_TweetActivity.class);
                startActivity(intent);
            }
            break;

            // 活动
            case R.id.qyhd: {
                Intent intent = new Intent(getActivity(), CommonErrorActivity.class);
                intent.putExtra("title", "活动");
                startActivity(intent);

            }
            break;

            // 查看地图
            case R.id.zyz: {

                // 如果用户是隐身状态，需要用户确认是否打开找附近好友的功能
                if(SettingMgr.instance(getActivity()).appSetting.bMapHideMe) {
                    // This branch runs only while the stored setting says the user is hidden on
                    // the map.
                    String title = "找一找提示";
                    String msg = getResources().getString(R.string.setting_mapfriend_find_tip);

                    // The negative listener is empty, so cancelling only closes the dialog: the
                    // setting stays unchanged and no map screen opens. The positive listener
                    // changes the setting but does not itself open E2_MapFriendsActivity.
                    showDialog(title, msg, new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doFindYiFind(false);
                        }
                    }, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, getResources().getString(R.string.setting_mapfriend_find_on), getResources().getString(R.string.btn_dialog_cancel));
                } else {
                    // The map screen opens directly only when the user is not hidden.
                    Intent intent = new Intent(getActivity(), E2_MapFriendsActivity.class);
                    startActivity(intent);
                }


            }
            break;

            // 附近的人
            case R.id.fjdr: {
                B3_NearbyPersonActivity_.intent(this).start();

            }
            break;

            // 秘书
            case R.id.txms: {
                Intent intent = new Intent(getActivity(), E0_1_SecretaryActivity.class);
                startActivity(intent);
            }
            break;

            // 扫一扫
            case R.id.sys: {
                Helper.showScanActivity(getContext());
            }
            break;
        }
    }

    /**
     * 使用找一找后，更新状态
     */
    private void doFindYiFind(final boolean flag) {

        // flag is the hidden state being requested and is sent as "hidepos". The request
        // identifies the user with the globalkey and session held by the Login singleton, so it
        // needs a logged-in user.
        RequestParams params = new RequestParams();
        params.put("type", "sethidepos");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("hidepos", Boolean.valueOf(flag));


        WebMgr.instance().request_LBSAction(params, new WebMgrCompletion(){

            @Override
            public void parseJson(JSONObject json, int errcode) {
                showProgressBar(false);
                // Success needs both errcode 0 and a "status" of 1. optInt returns 0 when "status"
                // is absent, so a reply such as {} counts as a failure. For example, errcode 0
                // with {"status":0} and flag false leads to setting_mapfriend_on_failed.
                if(errcode == 0) {
                    int v = json.optInt("status");

                    Log.e("[ZOZO]", "doFindYiFind:" + json.toString());

                    if(v == 1) {
                        if(flag) {
                            // The local setting changes only after the server confirms, and it is
                            // saved so the new value persists.
                            SettingMgr.instance(getActivity()).appSetting.bMapHideMe = true;
                            SettingMgr.instance(getActivity()).saveAppSetting();
                            Log.e("[ZOZO]", "设置为 TRUE");
                            showMiddleToast(R.string.setting_mapfriend_off_success);
                        } else {
                            SettingMgr.instance(getActivity()).appSetting.bMapHideMe = false;
                            SettingMgr.instance(getActivity()).saveAppSetting();
                            Log.e("[ZOZO]", "设置为 FALSE");
                            showMiddleToast(R.string.setting_mapfriend_on_success);
                        }

                        // Returning here skips the failure toasts below.
                        return;
                    }
                }

                if(flag) {
                    showMiddleToast(R.string.setting_mapfriend_off_failed);
                } else {
                    showMiddleToast(R.string.setting_mapfriend_on_failed);
                }
            }

            // All handling of the reply happens in parseJson; done has nothing to do.
            @Override
            public void done() {

            }
        });
    }
}
