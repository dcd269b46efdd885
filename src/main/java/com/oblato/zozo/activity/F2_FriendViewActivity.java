/*
 * Shows a contact's profile from the User passed in as an extra, then asks MsgMgr to fetch fresh
 * data from the server and redraws after re-reading the contact from MsgMgr on success. initView
 * wires the swipe-refresh layout and click listeners, calls displayUserInfo to show the cached
 * fields, and starts onRefresh; pulling down later repeats the fetch. The isRefreshing flag stops
 * a second fetch from starting while one is in flight. A change in the masked version value
 * triggers a local avatar update before the redraw. Toolbar, phone, arrow and menu clicks open
 * chat, detail, dial or copy actions for the same curUser.
 */
package com.oblato.zozo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.external.tagview.Tag;
import com.external.tagview.TagView;
import com.oblato.zozo.R;
import com.oblato.zozo.common.ClickSmallImage;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.dialog.CustomDialog;
import com.oblato.zozo.interf.DBMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.message.XChatModel;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.User;
import com.oblato.zozo.view.AvatarCacheView;
import com.oblato.zozo.view.emoji.EmojiconTextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

// 好友信息查看，显示好友信息详情：
@EActivity(R.layout.f2_activity_friend_view)
@OptionsMenu(R.menu.menu_contact_more)
public class F2_FriendViewActivity extends BackActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    // 当前用户信息：
    @Extra
    User curUser;

    // 头像、姓名、性别、追追号、等级、积分、位置：
    @ViewById
    AvatarCacheView  avatarView;        // 头像
    @ViewById
    EmojiconTextView nameView;          // 姓名
    @ViewById
    ImageView        sexView;           // 性别
    @ViewById
    TextView         zozonumber;        // 追追号
    @ViewById
    ImageView        levelView;         // 等级
    @ViewById
    TextView         jifenView;         // 积分
    @ViewById
    TextView         gpslocation;       // gps:位置距离 - 最后活动时间

    // 标签（tags）、备注电话、公司名、职位名
    @ViewById
    EmojiconTextView tagsView;          // 标签
    @ViewById
    TextView memphoneView;              // 备注电话
    @ViewById
    TextView comnameView;               // 公司名
    @ViewById
    TextView jobnameView;               // 职位名
    @ViewById
    TextView neednovalue;               // 未设置
    @ViewById
    TextView supplynovalue;             // 未设置
    @ViewById
    TagView  tag_supply;                // 可提供
    @ViewById
    TagView  tag_need;                  // 需求
    @ViewById
    View memphoneline;
    @ViewById
    View memphonelayout;

    // 下拉刷新
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Guards onRefresh against overlapping fetches. It is set before the request and cleared only
     * in the completion callback, separately from the widget spinner state that isRefreshing()
     * reads.
     */
    private boolean            isRefreshing = false;

    /**
     * handle refresh ui
     */
    protected final boolean isRefreshing()
    {
        // Reads the widget's spinner state, not the isRefreshing field, and throws if called
        // before initRefreshLayout has assigned the layout.
        return swipeRefreshLayout.isRefreshing();
    }
    protected final void setRefreshing(boolean refreshing)
    {
        swipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * Must run before onRefresh or its completion callback, since both touch swipeRefreshLayout;
     * initView calls it first for that reason.
     */
    protected final void initRefreshLayout()
    {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // 设置下拉进度的主题颜色
        swipeRefreshLayout.setColorSchemeResources(R.color.green);
    }
    protected final void disableRefreshing()
    {
        // The null check lets this run before initRefreshLayout without failing, unlike the other
        // refresh helpers.
        if (swipeRefreshLayout != null) {swipeRefreshLayout.setEnabled(false);}
    }
    protected final void enableSwipeRefresh(boolean enable)
    {
        swipeRefreshLayout.setEnabled(enable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initView()
    {
        initRefreshLayout();

        // 注册点击事件：

        View moreArrowView = findViewById(R.id.morearrow);
        View galleryView = findViewById(R.id.gallery);
        View usershowView = findViewById(R.id.usershow);
        View cominfoView = findViewById(R.id.cominfo);
        View mypublishView = findViewById(R.id.mypublish);
        View mytweetView = findViewById(R.id.mytweet);

        // 显示用户详细信息：
        displayUserInfo();

        // Only morearrow and avatarView have cases in onClick; the other views registered below
        // reach that switch and take no action.
        avatarView.setOnClickListener(this);    // this.onClick

        moreArrowView.setOnClickListener(this);
        galleryView.setOnClickListener(this);
        usershowView.setOnClickListener(this);
        cominfoView.setOnClickListener(this);
        mypublishView.setOnClickListener(this);
        // Listeners are set before onRefresh, so the screen responds while the first server fetch
        // runs, and the cached curUser has already been drawn.
        mytweetView.setOnClickListener(this);

        // 从服务器获取好友最新信息：
        onRefresh();
    }

    // 更多
    @OptionsItem
    void action_more()
    {
        // Passes the same curUser object on, which holds whatever the latest refresh copied into
        // it.
        F2_MoreInfoActivity_.intent(this).curUser(curUser).start();
    }

    /**
     * Redraws every field from curUser, so it runs both at startup and after each successful
     * refresh; the tag views are cleared first so repeated calls do not pile up tags.
     */
    private void displayUserInfo()
    {
        int resid;

        if (curUser != null) {
            String areavalue;
            long tNow;
            long tGap;
            String appeartimestring;
            Resources resources = getResources();

            getSupportActionBar().setTitle(curUser.getDispName());
            avatarView.setAvatar(curUser.globalkey, curUser.avatar);
            nameView.setText(curUser.name);
            // Sex 0 shows the boy icon; any other value, including unknown codes, shows the girl
            // icon.
            resid = (curUser.sex == 0) ? R.drawable.ic_sex_boy : R.drawable.ic_sex_girl;
            sexView.setImageResource(resid);
            zozonumber.setText(curUser.jxid);

            // Grades 1 to 6 map to their own badge; anything else, such as 0 or 7, falls back to
            // the level-1 badge.
            switch (curUser.grade) {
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
                    break;
            }
            levelView.setImageResource(resid);
            jifenView.setText(String.valueOf(curUser.jifen));

            // Viewing one's own profile skips the distance math and shows zero meters, just now.
            if (curUser.globalkey == Login.instance().globalkey) {
                gpslocation.setText("0米 | 刚刚");
            } else if ((curUser.latitude == 0.0 && curUser.longitude == 0.0) ||
                    (SettingMgr.instance(this).currentLocation.latitude == 0.0 && SettingMgr.instance(this).currentLocation.longitude == 0.0)) {
                // 任一方没有位置信息，不显示距离：
                gpslocation.setText("");
            } else {
                // 计算两个GPS之间的距离：
                float meters;
                {
                    // A pair of exactly 0.0, 0.0 on either side was treated above as no location,
                    // so both points here are set.
                    LatLng pp = new LatLng(curUser.latitude, curUser.longitude);
                    // Straight-line distance in meters between the friend's last reported position
                    // and this device's stored current location.
                    meters = AMapUtils.calculateLineDistance(pp, SettingMgr.instance(this).currentLocation);
                }
                // 距离是用米表示，超过1000米用公里表示：
                if (meters < 1000.0f) {
                    // Below 1000 the fraction is truncated, so 850.7 meters shows as 850米.
                    areavalue = ((int) meters) + "米";
                } else {
                    // One decimal place in kilometers, so 12345 meters shows as 12.3公里.
                    areavalue = String.format("%.1f公里", meters / 1000.0f);
                }

                // locationtime is compared in seconds, so the millisecond clock is divided by 1000
                // first.
                tNow = System.currentTimeMillis() / 1000;
                tGap = tNow - curUser.locationtime;
                // 时间是用分钟、小时、天
                if (tGap <= 60) {
                    appeartimestring = "刚刚";
                } else if (tGap <= 60 * 60) {
                    // The cast applies to tGap before the division and the result truncates: a
                    // 150-second gap gives 2分钟前. Exactly 60 seconds still counts as 刚刚 because the
                    // test above uses <=.
                    appeartimestring = ((int) tGap / 60) + "分钟前";
                } else if (tGap <= 60 * 60 * 24) {
                    // 7200 seconds gives 2小时前; past 86400 the gap is shown in whole days, so
                    // 200000 seconds gives 2天前.
                    appeartimestring = ((int) tGap / 60 / 60) + "小时前";
                } else {
                    appeartimestring = ((int) tGap / 86400) + "天前";
                }

                gpslocation.setText(areavalue + " | " + appeartimestring);
            }

            // Shared placeholder text for each empty text field below.
            String novalue = getString(R.string.setting_novalue);
            if (curUser.tags != null && curUser.tags.length() > 0) {
                tagsView.setText(curUser.tags);
            } else {
                tagsView.setText(novalue);
            }

            if (curUser.memophone != null && curUser.memophone.length() > 0) {
                memphoneView.setText(curUser.memophone);
            } else {
                // With no memo phone, the row and its divider are hidden instead of showing the
                // placeholder.
                memphoneline.setVisibility(View.GONE);
                memphonelayout.setVisibility(View.GONE);
            }

            // 公司名
            if (curUser.company != null && curUser.company.length() > 0) {
                comnameView.setText(curUser.company);
            } else {
                comnameView.setText(novalue);
            }

            // 职位名
            if (curUser.job != null && curUser.job.length() > 0) {
                jobnameView.setText(curUser.job);
            } else {
                jobnameView.setText(novalue);
            }

            // 可提供
            tag_supply.removeAllTags();
            if (curUser.supplys != null && curUser.supplys.length() > 0) {
                // Splits on the literal separator }@$. For "A}@$B}@$", String.split drops the
                // trailing empty piece and yields A and B.
                String[] supplyArray = curUser.supplys.split("\\}@\\$");

                // 可提供
                if (supplyArray != null && supplyArray.length > 0) {
                    // 添加标签
                    for (int i = 0; i < supplyArray.length; i++) {
                        // A leading or doubled separator leaves an empty piece, so "}@$A" gives an
                        // empty first element, which is skipped here.
                        if (supplyArray[i].length() == 0) continue;

                        Tag tag = new Tag(supplyArray[i]);
                        // Thin border, rounded corners, colored text on white, with a grey pressed
                        // color; the need list below uses the same values.
                        tag.layoutBorderSize = 1.0f;
                        tag.radius = 20f;
                        tag.tagTextColor = resources.getColor(R.color.menu_sub_color);

                        tag.layoutBorderColor = resources.getColor(R.color.menu_sub_color);
                        tag.layoutColor = resources.getColor(R.color.white);
                        tag.layoutColorPress = resources.getColor(R.color.font_black_content_disabled);

                        tag_supply.addTag(tag);
                    }
                }
            }

            // Visibility follows the number of tags actually added, so a string made only of
            // separators still shows the 未设置 text.
            if (tag_supply.getTags().size() > 0) {
                tag_supply.setVisibility(View.VISIBLE);
                supplynovalue.setVisibility(View.GONE);
            } else {
                tag_supply.setVisibility(View.GONE);
                supplynovalue.setVisibility(View.VISIBLE);
            }

            // 需要
            tag_need.removeAllTags();
            // Same parse and skip rules as the supply list above.
            if (curUser.needs != null && curUser.needs.length() > 0) {
                String[] needArray = curUser.needs.split("\\}@\\$");

                // 需要
                if (needArray != null && needArray.length > 0) {
                    // 添加标签
                    for (int i = 0; i < needArray.length; i++) {
                        if (needArray[i].length() == 0) continue;

                        Tag tag = new Tag(needArray[i]);
                        tag.layoutBorderSize = 1.0f;
                        tag.radius = 20f;
                        tag.tagTextColor = resources.getColor(R.color.menu_sub_color);

                        tag.layoutBorderColor = resources.getColor(R.color.menu_sub_color);
                        tag.layoutColor = resources.getColor(R.color.white);
                        tag.layoutColorPress = resources.getColor(R.color.font_black_content_disabled);

                        tag_need.addTag(tag);
                    }
                }
            }

            if (tag_need.getTags().size() > 0) {
                tag_need.setVisibility(View.VISIBLE);
                neednovalue.setVisibility(View.GONE);
            } else {
                tag_need.setVisibility(View.GONE);
                neednovalue.setVisibility(View.VISIBLE);
            }

        }

        // Runs outside the curUser null check; the path points at the locally stored avatar file
        // for this user's globalkey.
        String avatarfile = "file://" + MsgMgr.instance(this).getLocalAvatarPath(curUser.globalkey);

        // 单击打开图片：
        ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(avatarfile);
        // The avatar view carries this param as its tag, and onClick hands that same view to
        // ClickSmallImage.
        avatarView.setTag(param);

    }
    @Override
    public void onRefresh()
    {
        // A pull or call while a fetch is pending is ignored.
        if (!isRefreshing) {
            isRefreshing = true;
            // 头像改变的时间为Ver的前6个字节，但是第7、8字节为保留字，我们清零，方便比较
            TContact c = MsgMgr.instance(this).queryAContact(curUser.globalkey);
            // The low 16 bits are masked off, so 0x0000000123456789 becomes 0x0000000123450000 and
            // versions differing only in those bits compare equal. With no local contact the old
            // value is 0, so any contact that comes back with a nonzero masked version counts as
            // an avatar change.
            long avatarOldVer = (c != null) ? c.getVer() & 0xFFFFFFFFFFFF0000L : 0;
            // Copied into a final local so the anonymous callback can read it.
            final long l = avatarOldVer;
            MsgMgr.instance(this).fetchStrangerBasicInfo(this.curUser.globalkey, new DBMgrCompletion() {
                @Override
                public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error)
                {
                    // The spinner and flag are reset on every result, before anything else, so a
                    // failed fetch still lets the user pull again.
                    F2_FriendViewActivity.this.isRefreshing = false;
                    F2_FriendViewActivity.this.swipeRefreshLayout.setRefreshing(false);
                    // Only DCRT_YES reloads; on any other result the screen keeps the data already
                    // shown.
                    if (result == DBCompletionResultType.DCRT_YES) {
                        // 数据库已更新好友信息，读数据库：
                        TContact t = MsgMgr.instance(F2_FriendViewActivity.this).queryAContact
                                (F2_FriendViewActivity.this.curUser.globalkey);
                        // The refreshed data is read back through queryAContact rather than taken
                        // from msgobj.
                        if (t != null) {
                            // 头像改变的时间为Ver的前6个字节，但是第7、8字节为保留字，我们清零，方便比较
                            long avatarNewVer = (t.getVer() & 0xFFFFFFFFFFFF0000L);
                            // Differing masked versions mean a new avatar, so the avatar is
                            // updated locally through MsgMgr before the profile is redrawn.
                            if (l != avatarNewVer) {
                                Log.d("[ZOZO]", "用户头像更新");
                                // 头像更新，先更新本地的头像
                                MsgMgr.instance(F2_FriendViewActivity.this).updateLocalAvatar(
                                        t, new DBMgrCompletion() {
                                            @Override
                                            public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error)
                                            {
                                                // Runs whatever result the avatar update reports, so
                                                // the profile text is redrawn even if that update
                                                // did not succeed.
                                                F2_FriendViewActivity.this.curUser.userFromTContact(t);
                                                // 更新朋友信息和头像
                                                F2_FriendViewActivity.this.displayUserInfo();
                                            }
                                        });
                            } else {
                                Log.d("[ZOZO]", "用户更新");
                                // Same copy-and-redraw as the avatar path, without the local
                                // avatar update.
                                F2_FriendViewActivity.this.curUser.userFromTContact(t);
                                F2_FriendViewActivity.this.displayUserInfo();
                            }
                        }
                    }
                }
            });
        }
    }

    //------------------------------------------   点击事件   -------------------------------------
    @Override
    public void onClick(View v)
    {
        // Dispatches by view id; ids not listed here, such as gallery or usershow, take no action.
        int id = v.getId();
        switch (id) {
            case R.id.morearrow:
                F4_UserInfoDetailActivity_.intent(this).curUser(curUser).start();
                break;
            // The view passed on is avatarView, whose tag displayUserInfo has set.
            case R.id.avatarView:
                new ClickSmallImage(this).onClick(v);
                break;
        }
    }

    // ----------------------------------------   聊天工具栏点击   ------------------------------------
    @Click(R.id.toolbar_send_root)
    void toolbar_send()
    {
        Log.d("[ZOZO]", "toolbar_send");

        // 查找已有的会话，没有则为-1
        long cid = -1;
        // Finds an existing conversation whose chatwith matches this user; the first match wins,
        // and cid stays -1 when the list is null, empty or has no match.
        if (MsgMgr.instance(this)._chatsArray != null && MsgMgr.instance(this)._chatsArray.size() > 0) {
            for (XChatModel chat : MsgMgr.instance(this)._chatsArray) {
                if (chat.chatwith == curUser.globalkey) {
                    cid = chat.cid;
                    break;
                }
            }
        }

        // The chat screen gets the conversation id, or -1 when there is none, the peer's
        // globalkey, and a chat type of 1 passed as a short.
        Intent intent = new Intent(this, C1_ChatActivity.class);
        intent.putExtra("cid", cid);
        intent.putExtra("chatwith", curUser.globalkey);
        intent.putExtra("chattype", (short) 1);
        startActivity(intent);
    }

    // 点击备注电话菜单：
    @Click
    void memphoneView()
    {
        // Needs at least 5 characters before the menu is offered; shorter or missing numbers make
        // the click do nothing.
        if (curUser != null && curUser.memophone != null && curUser.memophone.length() >= 5) {
            String title = curUser.memophone + getString(R.string.user_phonenum_menu_title);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setItems(R.array.user_phone_pop_menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Item 0 dials the number, and item 1 copies it and shows a toast; any other
                    // index does nothing.
                    if (which == 0) {
                        Helper.callPhone(F2_FriendViewActivity.this, curUser.memophone);
                    } else if (which == 1) {
                        Helper.copy(F2_FriendViewActivity.this, curUser.memophone);
                        F2_FriendViewActivity.this.showButtomToast("已复制");
                    }
                }
            });
            // show() returns the dialog already displayed, which CustomDialog then restyles.
            AlertDialog dialog = builder.show();

            // 自定义title：
            CustomDialog.dialogTitleLineColor(this, dialog);
        }
    }
}
