/*
 * Shows another user's profile: avatar, name, comment/order/cancel counts, grade, the state of
 * three verification sections and a list of their certificates. The annotation framework binds the
 * views, then initViews wires the swipe layout, attaches CertAdapter and draws the page once from
 * the curUser extra and the still-empty shifuV. onRefresh then asks the server for this user's
 * data. A successful reply is merged into shifuV and curUser, and displayUserInfo runs again,
 * rebuilding certArray, the list the adapter reads. The isRefreshing field keeps a second request
 * from starting while one is in flight.
 */
package com.oblato.zozo.activity.shifu;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.common.ClickSmallImage;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.ShifuUser;
import com.oblato.zozo.model.ShifuV;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.h3_8_activity_user)
public class H3_8_UserActivity extends BackActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener
{
    @ViewById LinearLayout gradedetail;
    @ViewById LinearLayout totalcomments;
    @ViewById TextView nickname;
    @ViewById TextView tv_level;
    @ViewById ImageView avatarView;
    @ViewById TextView nameView;
    @ViewById TextView commentsvalue;
    @ViewById TextView ordersvalue;
    @ViewById TextView removesvalue;
    @ViewById ListView listView;
    /**
     * Person whose page this is; its globalkey is sent as friendgk, and its fields are overwritten
     * by the server's basic object on each successful refresh.
     */
    @Extra ShifuUser curUser;
    @ViewById TextView personsecond;
    @ViewById TextView servicesecond;
    @ViewById TextView comsecond;


    /**
     * Verification data for curUser; it starts as a fresh object and is filled only by a
     * successful refresh, so the first draw shows its initial state.
     */
    ShifuV shifuV = new ShifuV();
    CertAdapter adapter;
    /**
     * Rows shown by CertAdapter; displayUserInfo clears and refills it on every call and never
     * leaves it empty.
     */
    private List<ShifuV.Cert> certArray = new ArrayList<>();

    /**
     * Asks the swipe layout whether its spinner is showing; this is separate from the isRefreshing
     * field below, which tracks the network request.
     */
    protected final boolean isRefreshing()
    {
        return swipeRefreshLayout.isRefreshing();
    }

    protected final void setRefreshing(boolean refreshing)
    {
        swipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * Must run before the other refresh helpers, since it is what assigns swipeRefreshLayout; it
     * also makes this activity the click listener for the grade and comment rows.
     */
    protected final void initRefreshLayout()
    {
        gradedetail = (LinearLayout) findViewById(R.id.gradedetail);
        totalcomments = (LinearLayout) findViewById(R.id.totalcomments);
        gradedetail.setOnClickListener(this);
        totalcomments.setOnClickListener(this);
        nickname = (TextView) findViewById(R.id.nickname);
        tv_level = (TextView) findViewById(R.id.tv_level);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.green);
    }

    /**
     * Checks for null, unlike the other helpers, so it has no effect if called before
     * initRefreshLayout.
     */
    protected final void disableRefreshing()
    {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    protected final void enableSwipeRefresh(boolean enable)
    {
        swipeRefreshLayout.setEnabled(enable);
    }


    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters: the adapter must exist before displayUserInfo calls notifyDataSetChanged, and
     * the first draw gives the page content while onRefresh waits for the server.
     */
    @AfterViews
    void initViews()
    {
        initRefreshLayout();
        adapter = new CertAdapter(this);
        listView.setAdapter(adapter);
        displayUserInfo();
        onRefresh();
    }

    /**
     * Fills every view from curUser and shifuV; it can run again after each refresh because it
     * rebuilds the cert list from scratch.
     */
    private void displayUserInfo()
    {
        getSupportActionBar().setTitle(curUser.name);

        // 找到本地的头像缓存
        String filepath = MsgMgr.instance(this).getLocalAvatarPath(curUser.globalkey);
        File mFile = new File(filepath);
        // A cached file takes precedence over the server copy; either URI is also stored as the
        // view's tag so ClickSmallImage can open the full image.
        if(mFile.exists() && mFile.isFile()){
            final String avataruri = "file://" + filepath;
            ImageLoader.getInstance().displayImage(avataruri, avatarView, ImageLoadTool.circleAvatar);
            ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(avataruri);
            avatarView.setTag(param);
        }else {
            final String uri = WebMgr.composeAvatarPath(curUser.avatar);
            ImageLoader.getInstance().displayImage(uri, avatarView, ImageLoadTool.circleAvatar);
            ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(uri);
            avatarView.setTag(param);
        }
        nameView.setText(curUser.getSFName());
        // The comment total is the sum of the three ratings, e.g. 3 good + 1 mid + 0 bad shows
        // "4"; the empty-string prefix turns the int into text.
        final String value = "" + (curUser.commentgood + curUser.commentmid + curUser.commentbad);
        commentsvalue.setText(value);
        ordersvalue.setText("" + curUser.totalorders);
        removesvalue.setText("" + curUser.removeorders);
        // Levels 1 to 5 map to the five grade names; any other value, including 0 or a negative
        // one, falls to the last branch and shows the top grade.
        if (curUser.level == 1){
            tv_level.setText(getString(R.string.grade_chuji));
        }else if (curUser.level == 2){
            tv_level.setText(getString(R.string.grade_tongpai));
        }else if (curUser.level == 3){
            tv_level.setText(getString(R.string.grade_yinpai));
        }else if (curUser.level == 4){
            tv_level.setText(getString(R.string.grade_jinpai));
        }else if (curUser.level == 5){
            tv_level.setText(getString(R.string.grade_zuanshi));
        }else{
            tv_level.setText(getString(R.string.grade_zuanshi));
        }

        // Cleared first so repeated calls do not duplicate rows; certs are then appended in the
        // order person, service, company.
        certArray.clear();
        // A section counts as verified, and its certs are listed, only with code 1 (2 is in review,
        // higher values carry the reviewer's error bits).
        if(shifuV.bpersonV == 1){
            personsecond.setText(getString(R.string.common_verfied));
            if(shifuV.personV.certs.size() > 0){
                certArray.addAll(shifuV.personV.certs);
            }
        }else{
            personsecond.setText(getString(R.string.common_notverfied));
        }
        if(shifuV.bserviceV == 1){
            servicesecond.setText(getString(R.string.common_verfied));
            if(shifuV.serviceV.certs.size() > 0){
                certArray.addAll(shifuV.serviceV.certs);
            }
        }else{
            servicesecond.setText(getString(R.string.common_notverfied));
        }
        if(shifuV.bcomV == 1){
            comsecond.setText(getString(R.string.common_verfied));
            if(shifuV.comV.certs.size() > 0){
                certArray.addAll(shifuV.comV.certs);
            }
        }else{
            comsecond.setText(getString(R.string.common_notverfied));
        }

        // With no certs, a single placeholder row carries the no-data text so the list is not
        // blank; its empty serverurl makes the adapter hide the image.
        if(certArray.size() == 0){
            ShifuV.Cert cert = new ShifuV.Cert();
            cert.name = getString(R.string.shifu_cert_no_data);
            cert.serverurl = "";
            certArray.add(cert);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Bound by the annotation framework to the view with the same id; opens the avatar using the
     * tag set in displayUserInfo.
     */
    @Click
    void avatarView()
    {
        new ClickSmallImage(this).onClick(avatarView);
    }

    @Click
    void totalorders()
    {
    }

    /**
     * Guards onRefresh against overlapping requests; it is set before the request is sent and
     * cleared at the start of the callback.
     */
    private boolean isRefreshing = false;

    @Override
    public void onRefresh()
    {
        if (!isRefreshing)
        {
            isRefreshing = true;
            showProgressBar(true);

            RequestParams params = new RequestParams();
            params.put("type", "getperson");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("friendgk", curUser.globalkey);
            WebMgr.instance().request_Shifu_TemplateZip(params, new WebMgrCompletion() {
                        @Override
                        public void parseJson(JSONObject json, int error) {
                            // Flags and spinners are reset before the reply is checked, so every
                            // outcome, success or failure, allows the next refresh.
                            isRefreshing = false;
                            swipeRefreshLayout.setRefreshing(false);
                            showProgressBar(false);

                            // Success needs both a transport error of 0 and status 1; every other
                            // case reaches the toast below.
                            if (error == 0) {
                                int status = json.optInt("status");
                                Log.d("[ZOZO]", "onRefresh:" + json.toString());
                                if (status == 1) {

                                    // A missing data or basic object leaves the previous values in
                                    // place rather than clearing them.
                                    JSONObject vObject = json.optJSONObject("data");
                                    if (vObject != null) {
                                        shifuV.fromJson(vObject);
                                    }

                                    JSONObject bObject = json.optJSONObject("basic");
                                    if (bObject != null) {
                                        curUser.fromJson(bObject);
                                    }

                                    displayUserInfo();

                                    // Returns early so the failure toast is skipped.
                                    return;
                                }
                            }

                            showMiddleToast(R.string.shifu_getuser_failed_hint);
                        }

                        @Override
                        public void done() {
                        }
                    }
            );
        }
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
            // Another user's grade details are not opened; only a toast is shown.
            case R.id.gradedetail:
                showMiddleToast("只有本人才能查看自己的等级详情");
               break;
            // Opens the comment list for the viewed user, passing their globalkey as friendgk.
            case R.id.totalcomments:
                H3_2_CommentActivity_.intent(H3_8_UserActivity.this)
                        .friendgk(curUser.globalkey)
                        .start();

                break;
        }

    }

    static class ViewHolder{
        View certline;
        TextView certtitle;
        ImageView certimg;
    }

    /**
     * Reads certArray directly from the enclosing activity, so it only learns of changes through
     * notifyDataSetChanged.
     */
    private class CertAdapter extends BaseAdapter
    {
        private Context ctx;
        private LayoutInflater mLayoutInflater = null;

        public CertAdapter(Context context)
        {
            ctx = context;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return certArray == null ? 0 : certArray.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Positions outside the list return null instead of throwing.
            return (position < getCount() && position >= 0) ? certArray.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Recycled rows keep their child views in a ViewHolder stored as the row's tag, which
            // avoids findViewById on each bind.
            final ShifuV.Cert cert = certArray.get(position);
            ViewHolder vh ;
            if (convertView == null)
            {
                convertView = mLayoutInflater.inflate(R.layout.h3_8_certitem, parent, false);
                vh = new ViewHolder();
                vh.certline = convertView.findViewById(R.id.certline);
                vh.certtitle = (TextView) convertView.findViewById(R.id.certtitle);
                vh.certimg = (ImageView) convertView.findViewById(R.id.certimg);
                convertView.setTag(vh);
            }else {
                vh = (ViewHolder) convertView.getTag();
            }

            vh.certtitle.setText(cert.name);

            // Rows with an empty serverurl, such as the placeholder, hide the image entirely.
            if(cert.serverurl.length() > 0){
                final String url = WebMgr.instance().composeComZSPath(cert.serverurl);
                // 认证内容图片
                ImageLoader.getInstance().displayImage(url, vh.certimg, ImageLoadTool.options);
                if(url.length() > 0){
                    ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(url);
                    vh.certimg.setTag(param);
                }
                vh.certimg.setVisibility(View.VISIBLE);
            }else{
                vh.certimg.setVisibility(View.GONE);
            }

            // The divider is hidden on the last row only; e.g. with 3 certs, positions 0 and 1
            // show it and position 2 does not.
            if(position == getCount() - 1){
                vh.certline.setVisibility(View.GONE);
            }else{
                vh.certline.setVisibility(View.VISIBLE);
            }

            // The listener is set on every bind, so a recycled row opens whatever image tag it
            // currently holds.
            vh.certimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ClickSmallImage(H3_8_UserActivity.this).onClick(v);
                }
            });

            return convertView;
        }
    }
}
