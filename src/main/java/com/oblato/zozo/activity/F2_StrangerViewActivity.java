/*
 * Shows a stranger's profile from the User passed in, then refreshes it from the server through
 * MsgMgr. initView sets up the swipe layout first, because onRefresh's callback writes to it.
 * displayUserInfo draws the passed-in data straight away. onRefresh then fetches fresh basic info
 * and compares the avatar part of the stored version. When that part changed, it updates the local
 * avatar before redrawing. The isRefreshing field keeps a second pull from starting another fetch
 * until the callback clears it. Toolbar buttons open a chat with this user or a friend-request
 * screen, and tapping the avatar opens it through ClickSmallImage.
 */
package com.oblato.zozo.activity;

import android.content.Intent;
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
import com.oblato.zozo.db.entity.TContact;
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
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.f2_activity_stranger_view)
public class F2_StrangerViewActivity extends BackActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    @ViewById
    AvatarCacheView avatarView;
    @ViewById
    EmojiconTextView nameView;
    @ViewById
    ImageView sexView;
    @ViewById
    TextView zozonumber;
    @ViewById
    ImageView levelView;
    @ViewById
    TextView jifenView;
    @ViewById
    TextView gpslocation;

    @Extra
    User curUser;
    @ViewById
    EmojiconTextView tagsView;

    @ViewById
    TagView tag_supply;
    @ViewById
    TagView tag_need;

    @ViewById
    TextView supplynovalue;
    @ViewById
    TextView neednovalue;

    /**
     * Null until initRefreshLayout runs. isRefreshing(), setRefreshing and enableSwipeRefresh
     * dereference it without a check, while disableRefreshing checks for null.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * A guard kept apart from the layout's own spinner state. It is set when a fetch starts and
     * cleared in the fetch's callback whatever the result.
     */
    private boolean isRefreshing = false;

    protected final boolean isRefreshing() {
        return swipeRefreshLayout.isRefreshing();
    }

    protected final void setRefreshing(boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * Must run before onRefresh, whose callback calls setRefreshing(false) on this layout.
     */
    protected final void initRefreshLayout() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.green);
    }

    protected final void disableRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    protected final void enableSwipeRefresh(final boolean enable) {
        swipeRefreshLayout.setEnabled(enable);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initView() {
        initRefreshLayout();
        displayUserInfo();
        avatarView.setOnClickListener(this);
        onRefresh();
    }

    /**
     * Each call rebuilds the views from curUser's current fields, which is how onRefresh redraws
     * after copying fresh data in.
     */
    private void displayUserInfo() {
        if (curUser != null) {
            getSupportActionBar().setTitle(curUser.name);
            avatarView.setAvatar(curUser.globalkey, curUser.avatar);
            nameView.setText(curUser.name);
            int resid;
            // sex 0 picks the boy icon, and any other value picks the girl icon.
            if (curUser.sex == 0) {
                resid = R.drawable.ic_sex_boy;
            } else {
                resid = R.drawable.ic_sex_girl;
            }
            sexView.setImageResource(resid);
            zozonumber.setText(curUser.jxid);
            // Grades 1 to 6 each map to their own badge. Any other grade, including 0, shows the
            // level 1 badge.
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
            // The signed-in user always sees zero distance and "just now". If either this user's
            // or the device's latitude and longitude are both zero, the text is left empty because
            // no distance can be computed.
            if (curUser.globalkey == Login.instance().globalkey) {
                gpslocation.setText("0米 | 刚刚");
            } else if ((curUser.latitude == 0 && curUser.longitude == 0) ||
                    (SettingMgr.instance(this).currentLocation.latitude == 0 && SettingMgr.instance(this).currentLocation.longitude == 0)) {
                gpslocation.setText("");
            } else {
                LatLng pp = new LatLng(curUser.latitude, curUser.longitude);
                float meters = AMapUtils.calculateLineDistance(pp, SettingMgr.instance(this).currentLocation);
                String areavalue;
                // Under 1000 m the distance is truncated to whole meters, so 850.7 becomes "850米".
                // Otherwise it is shown in kilometers to one decimal, so 2345 m becomes "2.3公里".
                if (meters < 1000) {
                    areavalue = ((int) meters) + "米";
                } else {
                    areavalue = String.format("%.1f公里", meters / 1000);
                }
                // The age of the location is measured in seconds. Up to 60 s reads as "just now",
                // up to an hour as whole minutes, up to a day as whole hours, and beyond that as
                // whole days. For example, 125 s gives 125/60 = 2, so "2分钟前", and 7300 s gives 2
                // hours.
                long tNow = System.currentTimeMillis() / 1000;
                long tGap = tNow - curUser.locationtime;
                String appeartimestring;
                if (tGap <= 60) {
                    appeartimestring = "刚刚";
                } else if (tGap <= 3600) {
                    appeartimestring = (int) tGap / 60 + "分钟前";
                } else if (tGap <= 86400) {
                    appeartimestring = (int) tGap / 3600 + "小时前";
                } else {
                    appeartimestring = (int) tGap / 86400 + "天前";
                }
                gpslocation.setText(areavalue + " | " + appeartimestring);
            }
            String novalue = getString(R.string.setting_novalue);
            if (curUser.tags != null && curUser.tags.length() > 0) {
                tagsView.setText(curUser.tags);
            } else {
                tagsView.setText(novalue);
            }

            // Old tags are cleared first, so a redraw after refresh does not add duplicates.
            tag_supply.removeAllTags();
            if (curUser.supplys != null && curUser.supplys.length() > 0) {
                // Entries are separated by the literal "}@$". "a}@$b}@$" splits into "a" and "b"
                // because split drops trailing empty strings. A leading separator yields an empty
                // first entry, which the length check below skips.
                String supplyArray[] = curUser.supplys.split("\\}@\\$");
                if (supplyArray != null && supplyArray.length > 0) {
                    for (int i = 0; i < supplyArray.length; i++) {
                        if (supplyArray[i].length() == 0) {
                            continue;
                        }
                        Tag tag = new Tag(supplyArray[i]);
                        tag.layoutBorderSize = 1f;
                        tag.radius = 20f;
                        tag.tagTextColor = getResources().getColor(R.color.menu_sub_color);
                        tag.layoutBorderColor = getResources().getColor(R.color.menu_sub_color);
                        tag.layoutColor = getResources().getColor(R.color.white);
                        tag.layoutColorPress = getResources().getColor(R.color.font_black_content_disabled);
                        tag_supply.addTag(tag);
                    }
                }
            }
            // Visibility depends on the tags actually added, so a string made only of separators
            // still shows the no-value text.
            if (tag_supply.getTags().size() > 0) {
                tag_supply.setVisibility(View.VISIBLE);
                supplynovalue.setVisibility(View.GONE);
            } else {
                tag_supply.setVisibility(View.GONE);
                supplynovalue.setVisibility(View.VISIBLE);
            }

            // Same parsing and styling as the supply tags, applied to needs.
            tag_need.removeAllTags();
            if (curUser.needs != null && curUser.needs.length() > 0) {
                String needArray[] = curUser.needs.split("\\}@\\$");
                if (needArray != null && needArray.length > 0) {
                    for (int i = 0; i < needArray.length; i++) {
                        if (needArray[i].length() == 0) {
                            continue;
                        }
                        Tag tag = new Tag(needArray[i]);
                        tag.layoutBorderSize = 1f;
                        tag.radius = 20f;
                        tag.tagTextColor = getResources().getColor(R.color.menu_sub_color);
                        tag.layoutBorderColor = getResources().getColor(R.color.menu_sub_color);
                        tag.layoutColor = getResources().getColor(R.color.white);
                        tag.layoutColorPress = getResources().getColor(R.color.font_black_content_disabled);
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
        // The local avatar path is wrapped in a ClickImageParam and set as the view's tag, for the
        // ClickSmallImage handler that onClick uses on avatar taps.
        String avatarfile =  "file://" + MsgMgr.instance(this).getLocalAvatarPath(curUser.globalkey);
        ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(avatarfile);
        avatarView.setTag(param);

    }

    @Override
    public void onRefresh() {
        // A pull while a fetch is pending starts nothing new. The spinner is still cleared when
        // the pending fetch returns.
        if (!isRefreshing) {
            isRefreshing = true;
            final long oldVer;
            TContact c = MsgMgr.instance(this).queryAContact(curUser.globalkey);
            // the avatar version lives above the low 16 bits of ver
            if (c != null) {
                // Masking clears the low 16 bits, so 0x30005 and 0x30009 compare equal and skip
                // the avatar step, while 0x40005 differs from both. A contact not yet stored
                // counts as 0.
                oldVer = c.getVer() & ~0xffffL;
            } else
                oldVer = 0L;
            MsgMgr.instance(this).fetchStrangerBasicInfo(curUser.globalkey, new DBMgrCompletion(){
                @Override
                public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error) {
                    isRefreshing = false;
                    swipeRefreshLayout.setRefreshing(false);
                    // Only a DCRT_YES result with a stored contact redraws. Any other result
                    // leaves the earlier data on screen.
                    if (result == DBCompletionResultType.DCRT_YES) {
                        final TContact t = MsgMgr.instance(F2_StrangerViewActivity.this).queryAContact(curUser.globalkey);
                        if (t != null) {
                            final long newVer = t.getVer() & ~0xffffL;
                            // When the avatar part changed, copying into curUser and redrawing
                            // wait for updateLocalAvatar's completion instead of happening at
                            // once.
                            if (oldVer != newVer) {
                                Log.d("[ZOZO]", "用户头像更新");
                                MsgMgr.instance(F2_StrangerViewActivity.this).updateLocalAvatar(t, new DBMgrCompletion() {
                                    @Override
                                    public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error) {
                                        Log.d("[ZOZO]", "用户头像更新 --> 用户更新");
                                        curUser.userFromTContact(t);
                                        displayUserInfo();
                                    }
                                });
                                return;
                            } else {
                                Log.d("[ZOZO]", "用户更新");
                                curUser.userFromTContact(t);
                                displayUserInfo();
                                return;
                            }
                        }
                    }

                }
            });
        }
    }

    @Click(R.id.toolbar_send)
    void toolbar_send() {
        // cid stays -1 when no chat with this user is in MsgMgr's list. Otherwise the loop takes
        // the cid of the first matching chat.
        long cid = -1;
        if (MsgMgr.instance(this)._chatsArray != null && MsgMgr.instance(this)._chatsArray.size() > 0) {
            for (XChatModel chat : MsgMgr.instance(this)._chatsArray) {
                if (chat.chatwith == curUser.globalkey) {
                    cid = chat.cid;
                    break;
                }
            }
        }
        Intent intent = new Intent(F2_StrangerViewActivity.this, C1_ChatActivity.class);
        intent.putExtra("cid", cid);
        intent.putExtra("chatwith", curUser.globalkey);
        // Cast to short so the extra is stored as a short rather than an int.
        intent.putExtra("chattype", (short) 1);
        startActivity(intent);
    }

    @Click(R.id.toolbar_add)
    void toolbar_add() {
        D2_2_AuthFriendActivity_.intent(this).curUser(curUser).start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Only the avatar registers this listener, in initView, so every other id falls
            // through.
            case R.id.avatarView:
                new ClickSmallImage(this).onClick(v);
                break;
            default:
                break;
        }
    }
}
