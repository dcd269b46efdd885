/*
 * Shows the logged-in user's own profile page, with shortcuts to wallet, verification, invoices,
 * terms, questions and comments. onCreateView seeds the shared ShifuMe user with the login's key,
 * avatar and name and draws it at once. webUpdate then requests the same getperson data as the
 * user page, but with the user's own key as friendgk. A successful reply updates both the
 * verification data and the user held by the ShifuMe singleton, and updateViews redraws from it.
 * The isloading flag stops a second request while one is pending.
 */
package com.oblato.zozo.activity.shifu;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.F7_FapiaoActivity_;
import com.oblato.zozo.activity.F8_MyWalletActivity;
import com.oblato.zozo.common.ClickSmallImage;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.fragment.BaseFragment;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.ShifuMe;
import com.oblato.zozo.model.ShifuUser;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.json.JSONObject;

public class H3_MeFragment extends BaseFragment implements View.OnClickListener
{
    private ImageView avatarView;
    private TextView nameView;
    private TextView commentsvalue;
    private TextView ordersvalue;
    private TextView removesvalue;
    private TextView levelvalue;
    private View gradeDetailView;
    private View qianbaoView;
    private View verifyView;
    private View fapiaoView;
    private View termsView;
    private View questionView;

    private View totalcomments;
    private View totalorders;
    private View removeorders;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so fields such as isloading
        // survive; the view is still inflated again each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.h3_fragment_me, container, false);

        avatarView = (ImageView) view.findViewById(R.id.avatarView);
        nameView = (TextView) view.findViewById(R.id.nameView);
        levelvalue = (TextView) view.findViewById(R.id.tv_level);
        commentsvalue = (TextView) view.findViewById(R.id.commentsvalue);
        ordersvalue = (TextView) view.findViewById(R.id.ordersvalue);
        removesvalue = (TextView) view.findViewById(R.id.removesvalue);
        gradeDetailView = view.findViewById(R.id.gradedetail);
        qianbaoView = view.findViewById(R.id.qianbao);
        verifyView = view.findViewById(R.id.verify);
        fapiaoView = view.findViewById(R.id.fapiao);
        termsView = view.findViewById(R.id.serviceterm);
        questionView = view.findViewById(R.id.question);
        totalcomments = view.findViewById(R.id.totalcomments);
        totalorders = view.findViewById(R.id.totalorders);
        removeorders = view.findViewById(R.id.removeorders);

        gradeDetailView.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        qianbaoView.setOnClickListener(this);
        verifyView.setOnClickListener(this);
        termsView.setOnClickListener(this);
        fapiaoView.setOnClickListener(this);
        questionView.setOnClickListener(this);
        totalcomments.setOnClickListener(this);
        totalorders.setOnClickListener(this);
        removeorders.setOnClickListener(this);


        // Login data is copied into the shared user before the first draw, so avatar and name
        // appear before the server replies.
        ShifuUser me = ShifuMe.instance().getUserMe();
        me.globalkey = Login.instance().globalkey;
        me.avatar = Login.instance().curLoginUser.avatar;
        me.name = Login.instance().curLoginUser.name;

        // Draws from whatever ShifuMe already holds; webUpdate refreshes it afterwards.
        updateViews();


        webUpdate();

        Log.v("[ZOZO]", "E0_FuncFragment onCreateView");
        return view;
    }

    /**
     * Reads only the ShifuMe singleton, so it reflects the last successful webUpdate plus the
     * login seed.
     */
    private void updateViews()
    {
        ShifuUser me = ShifuMe.instance().getUserMe();

        // 找到本地的头像缓存
        String filepath = MsgMgr.instance(getContext()).getLocalAvatarPath(me.globalkey);
        File mFile = new File(filepath);
        if(mFile.exists() && mFile.isFile()){
            final String avataruri = "file://" + filepath;
            ImageLoader.getInstance().displayImage(avataruri, avatarView, ImageLoadTool.circleAvatar);
            ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(avataruri);
            avatarView.setTag(param);
        }else {
            final String uri = WebMgr.composeAvatarPath(me.avatar);
            ImageLoader.getInstance().displayImage(uri, avatarView, ImageLoadTool.circleAvatar);
            ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(uri);
            avatarView.setTag(param);
        }
        nameView.setText(me.getSFName());
        // The comment total is good + mid + bad, e.g. 10 + 2 + 1 shows "13".
        String value = "" + (me.commentgood + me.commentmid + me.commentbad);
        commentsvalue.setText(value);
        ordersvalue.setText("" + me.totalorders);
        removesvalue.setText("" + me.removeorders);
        // The grade comes from points, not a level field: 0–999, 1000–4999, 5000–9999, 10000–14999
        // and 15000 or more map to five grades; e.g. 4999 gives the second grade and 5000 the
        // third. Negative points match no branch and leave the text unchanged.
        int jiFen = me.jifen;
        if (jiFen >= 0 && jiFen < 1000){
            levelvalue.setText(getString(R.string.grade_chuji));
        }else if (jiFen >= 1000 && jiFen < 5000){
            levelvalue.setText(getString(R.string.grade_tongpai));
        }else if (jiFen >= 5000 && jiFen < 10000){
            levelvalue.setText(getString(R.string.grade_yinpai));
        }else if (jiFen >= 10000 && jiFen < 15000){
            levelvalue.setText(getString(R.string.grade_jinpai));
        }else if (jiFen >= 15000){
            levelvalue.setText("钻石");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes any items already in the menu before delegating to the base class.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            case R.id.avatarView:
                new ClickSmallImage(this).onClick(avatarView);
                break;
            case R.id.fapiao:
                F7_FapiaoActivity_.intent(H3_MeFragment.this)
                        .start();
                break;
            case R.id.gradedetail:
                // Points are passed as the jifen extra, read from the shared user at the time of
                // the click.
                ShifuUser me = ShifuMe.instance().getUserMe();
                Intent gIntent = new Intent(getContext(), H3_10_GradeDetailActivity.class);
                gIntent.putExtra("jifen", me.jifen);
                startActivity(gIntent);
               break;
            case R.id.totalcomments:
                 // Opens the comment list with the user's own key as friendgk, the same key
                 // webUpdate sends.
                 H3_2_CommentActivity_.intent(H3_MeFragment.this)
                        .friendgk(Login.instance().globalkey)
                        .start();
                break;
            case R.id.verify:
                H3_1_VerifyActivity_.intent(H3_MeFragment.this)
                        .start();
                break;
            case R.id.qianbao:
                Intent intent = new Intent(getContext(), F8_MyWalletActivity.class);
                startActivity(intent);
                break;
            case R.id.serviceterm:
                Intent intent2 = new Intent(getContext(), H3_9_TermsActivity.class);
                intent2.putExtra("showmenu", false); // 直接载入服务条款
                startActivity(intent2);
                break;
            case R.id.question:
                Intent intent3 = new Intent(getContext(), H3_7_QuestionActivity.class);
                startActivity(intent3);
                break;
        }

    }




    // WEB *************************

    private boolean isloading = false;
    /**
     * Requests the user's own profile; a call made while a previous one is still loading does
     * nothing.
     */
    public void webUpdate(){

        if(!isloading){
            isloading = true;
            showProgressBar(true);
            RequestParams params = new RequestParams();
            params.put("type", "getperson");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("friendgk",  Login.instance().globalkey);
            WebMgr.instance().request_Shifu_TemplateZip(params, new WebMgrCompletion() {
                        @Override
                        public void parseJson(JSONObject json, int error) {
                            // Cleared at the start of the callback so both success and failure
                            // allow the next update.
                            isloading = false;
                            showProgressBar(false);
                            // Success requires transport error 0 and status 1; other cases fall
                            // through to the toast.
                            if (error == 0) {
                                int status = json.optInt("status");
                                Log.e("[ZOZO]", "onRefresh:" + json.toString());
                                if (status == 1) {
                                    // Each part is applied only if present, so a missing part
                                    // keeps the earlier data.
                                    JSONObject vObject = json.optJSONObject("data");
                                    if (vObject != null) {
                                        ShifuMe.instance().getShifuV().fromJson(vObject);
                                    }

                                    JSONObject bObject = json.optJSONObject("basic");
                                    if (bObject != null) {
                                        ShifuMe.instance().getUserMe().fromJson(bObject);
                                    }

                                    // The screen may have been left while the request ran.
                                    if (getContext() != null)
                                        updateViews();

                                    // Returns early so the failure toast is skipped.
                                    return;
                                }
                            }

                            // Shown for any transport error or a status other than 1.
                            showMiddleToast(R.string.shifu_getuser_failed_hint);
                        }

                        @Override
                        public void done() {
                        }
                    }
            );
        }
    }
}
