/*
 * Shows the logged-in user's profile tab: avatar, name, sex icon, zozo number, level icon, points
 * and signature. A pull-to-refresh gesture drives a server fetch. onCreate builds curUser from
 * Login.instance().curLoginUser and registers the fragment on EventBus, and onDestroy unregisters
 * it. The display is rebuilt from the login user in two cases: when the detail-info screen returns
 * RESULT_OK, and when a MME_DIDWEBUPDATECONTACTS event arrives. Pull-to-refresh calls
 * fetchStrangerBasicInfo, and its callback stops the spinner. Most tappable entries open
 * CommonErrorActivity with a title extra. The avatar and the options menu have their own handlers.
 */
package com.oblato.zozo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.CommonErrorActivity;
import com.oblato.zozo.activity.F1_SettingActivity_;
import com.oblato.zozo.activity.F3_SettingMineInfoActivity_;
import com.oblato.zozo.common.ClickSmallImage;
import com.oblato.zozo.event.MsgMgrEvent;
import com.oblato.zozo.interf.DBMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.User;
import com.oblato.zozo.view.AvatarCacheView;
import com.oblato.zozo.view.emoji.EmojiconTextView;

import de.greenrobot.event.EventBus;

public class F0_MeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * This is the snapshot every field on screen is drawn from. It is built with new User(...)
     * from the login user and rebuilt in refreshUserDisp.
     */
    private User curUser;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AvatarCacheView avatarView;
    private EmojiconTextView nameView;
    private ImageView sexView;
    private TextView jxidView;
    private ImageView levelView;
    private TextView jifenView;
    private EmojiconTextView tagsView;
    private View moreArrowView;
    public static final int REQUEST_DETAILINFO = 100;
    /**
     * Guards against overlapping fetches. It is separate from the isRefreshing() method, which
     * reports the widget's spinner state instead.
     */
    private boolean isRefreshing = false;

    protected final boolean isRefreshing() {
        return swipeRefreshLayout.isRefreshing();
    }

    protected final void setRefreshing(boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * Must run before isRefreshing(), setRefreshing or enableSwipeRefresh, because those
     * dereference swipeRefreshLayout without a null check. Only disableRefreshing checks for null.
     */
    protected final void initRefreshLayout(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        swipeRefreshLayout.setColorSchemeResources(R.color.green);
    }

    protected final void disableRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    protected final void enableSwipeRefresh(boolean enable) {
        swipeRefreshLayout.setEnabled(enable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate runs once, so the EventBus registration below
        // happens once and pairs with the unregister in onDestroy.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // This is the initial snapshot. Later changes to the login user appear only after
        // refreshUserDisp runs.
        curUser = new User(Login.instance().curLoginUser);

        // Registers with priority 130. Following the EventBus naming convention, MsgMgrEvent posts
        // reach onEventMainThread on the main thread.
        EventBus.getDefault().register(this, 130);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f0_me, container, false);
        Log.v("[ZOZO]", "F0_MeFragment onCreateView");

        // initRes binds the views and fills them from curUser before any click listener is
        // attached.
        initRes(view);

        return view;
    }

    private void initRes(View view) {
        initRefreshLayout(view);
        avatarView = (AvatarCacheView) view.findViewById(R.id.avatar);
        nameView =  (EmojiconTextView) view.findViewById(R.id.name);
        sexView = (ImageView) view.findViewById(R.id.sex);
        jxidView = (TextView) view.findViewById(R.id.zozonumber);
        levelView = (ImageView) view.findViewById(R.id.level);
        jifenView = (TextView) view.findViewById(R.id.jifen);
        moreArrowView = view.findViewById(R.id.morearrow);
        tagsView = (EmojiconTextView) view.findViewById(R.id.tags);

        View galleryView = view.findViewById(R.id.gallery);
        View usershowView = view.findViewById(R.id.usershow);
        View cominfoView = view.findViewById(R.id.cominfo);
        View zhuanguiView = view.findViewById(R.id.zhuangui);
        View shxxView = view.findViewById(R.id.shxx);
        View mypublishView = view.findViewById(R.id.mypublish);
        View mytweetView = view.findViewById(R.id.mytweet);

        // 显示用户信息
        displayUserInfo();

        /*** 响应点击事件 **/
        avatarView.setOnClickListener(this);
        // Each of these views shares the single onClick, which dispatches by id.
        moreArrowView.setOnClickListener(this);
        galleryView.setOnClickListener(this);
        usershowView.setOnClickListener(this);
        cominfoView.setOnClickListener(this);
        zhuanguiView.setOnClickListener(this);
        shxxView.setOnClickListener(this);
        mypublishView.setOnClickListener(this);
        mytweetView.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu first leaves only the items from frag_me in it.
        menu.clear();
        inflater.inflate(R.menu.frag_me, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * This is called when a menu item has been selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_setting) {
            // Only action_setting is handled here; every other item goes to the superclass.
            F1_SettingActivity_.intent(this).start();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called when a refresh is requested
     */
    public void onRefresh() {

        // A second pull while a fetch is still pending does nothing. The flag is reset only inside
        // the completion callback, whatever its result type or error, so another refresh becomes
        // possible only once that callback has run.
        if(!isRefreshing) {
            isRefreshing = true;
            // 获取陌生人基本信息
            MsgMgr.instance(getContext()).fetchStrangerBasicInfo(curUser.globalkey, new DBMgrCompletion() {
                public void DBMgrCompletionHandler(DBCompletionResultType resultType, Object param, int error) {
                    isRefreshing = false;
                    // The spinner stops on success and failure alike. This callback does not
                    // redraw the profile itself.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatar: {
                // By the time of this click, displayUserInfo has already stored a ClickImageParam
                // with the local avatar file URI as the avatar view's tag.
                new ClickSmallImage(this).onClick(v);
            }
            break;


            case R.id.cominfo: {
                Intent intent = new Intent(getActivity(), CommonErrorActivity.class);
                intent.putExtra("title", "企业信息");
                startActivity(intent);
            }
            break;

            // 详细信息
            case R.id.morearrow: {
                Intent intent = new Intent(getActivity(), F3_SettingMineInfoActivity_.class);
                // REQUEST_DETAILINFO (100) ties this launch to the matching case in
                // onActivityResult.
                startActivityForResult(intent, REQUEST_DETAILINFO);
            }
            break;

            // 相册
            case R.id.gallery: {
                Intent intent = new Intent(getActivity(), CommonErrorActivity.class);
                intent.putExtra("title", "相册");
                startActivity(intent);
            }
            break;

            // 我的秀
            case R.id.usershow: {
                Intent intent = new Intent(getActivity(), CommonErrorActivity.class);
                intent.putExtra("title", "我的秀");
                startActivity(intent);
            }
            break;

            // 专柜
            case R.id.zhuangui: {
                Intent intent = new Intent(getActivity(), CommonErrorActivity.class);
                intent.putExtra("title", "专柜");
                startActivity(intent);

            }
            break;

            //生活休闲
            case R.id.shxx: {
                Intent intent = new Intent(getActivity(), CommonErrorActivity.class);
                intent.putExtra("title", "生活休闲");
                startActivity(intent);
            }
            break;

            // 我的发布
            case R.id.mypublish: {
                Intent intent = new Intent(getActivity(), CommonErrorActivity.class);
                intent.putExtra("title", "我的发布");
                startActivity(intent);
            }
            break;

            // 我的动态
            case R.id.mytweet: {
                Intent intent = new Intent(getActivity(), CommonErrorActivity.class);
                intent.putExtra("title", "我的动态");
                startActivity(intent);
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_DETAILINFO: {
                // OK
                if(resultCode == Activity.RESULT_OK) {
                    // Only RESULT_OK triggers a redisplay; a cancelled detail screen leaves the
                    // view as it is.
                    refreshUserDisp();
                }
            }
            break;
        }
    }

    /**
     * 显示用户信息
     */
    private void displayUserInfo() {

        if(curUser != null) {
            avatarView.setAvatar(curUser.globalkey, curUser.avatar);
            nameView.setText(curUser.name);
            int resid;
            // A sex of 0 shows the boy icon; any other value shows the girl icon.
            if(curUser.sex == 0) {
                resid = R.drawable.ic_sex_boy;
            } else {
                resid = R.drawable.ic_sex_girl;
            }

            sexView.setImageResource(resid);
            jxidView.setText(curUser.jxid);

            // Grades 1 through 6 map to their own icons, and any other grade, such as 0 or 7,
            // falls back to the level 1 icon.
            switch(curUser.grade) {
                case 1:
                    resid = R.drawable.user_level1;
                    break;
               case 2:
                   resid = R.drawable.user_level2;
                    break;
                case 3:
                    resid = R.drawable.user_level3;
                    break;
                case 4:
                    resid = R.drawable.user_level4;
                    break;
                case 5:
                    resid = R.drawable.user_level5;
                    break;
                case 6:
                    resid = R.drawable.user_level6;
                    break;
                default:
                    resid = R.drawable.user_level1;
            }

            levelView.setImageResource(resid);
            jifenView.setText(String.valueOf(curUser.jifen));

            // 个性签名
            if(curUser.tags != null && curUser.tags.length() > 0) {
                // A null or empty signature shows the setting_novalue text instead.
                tagsView.setText(curUser.tags);
            } else {
                tagsView.setText(getString(R.string.setting_novalue));
            }

        }

        //图片查看
        final String avatarfile = "file://" + MsgMgr.instance(getContext()).getLocalAvatarPath(curUser.globalkey);
        ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(avatarfile);
        avatarView.setTag(param);
   }

    /**
     * 收到联系人更新通知时刷新用户信息
     */
    public void onEventMainThread(MsgMgrEvent mme) {
        // Only MME_DIDWEBUPDATECONTACTS is handled; every other event value is ignored.
        switch(mme.event) {
            case MME_DIDWEBUPDATECONTACTS:
                refreshUserDisp();
                break;

        }
    }

    private void refreshUserDisp() {
        // Rebuilding from the login user picks up edits saved elsewhere, and displayUserInfo then
        // redraws every field and resets the avatar tag.
        curUser = new User(Login.instance().curLoginUser);
        displayUserInfo();
        Log.i("[ZOZO]", "刷新用户信息 " + curUser.globalkey);
    }
}
