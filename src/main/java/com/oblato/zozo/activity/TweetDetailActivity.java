/*
 * Shows one tweet with its comment thread. onCreate reads the tweet from the launching intent,
 * binds it into a list header and loads its comments into mData, which a BaseAdapter displays.
 * Likes, comment posts and deletions go through WebMgr with the user's globalkey and session.
 * Their callbacks update tweetObject, mData and the header counters in place. Likes are shown at
 * once and rolled back unless the server answers with status 1. A dirty flag records confirmed
 * changes so that leaving returns the edited tweet to the caller, while deleting the tweet returns
 * its tid and finishes. The input bar's EditText tag carries the reply target from
 * prepareAddComment to the send listener.
 */
package com.oblato.zozo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.oblato.zozo.R;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.common.ClickSmallImage;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.common.LongClickLinkMovementMethod;
import com.oblato.zozo.dialog.DialogCopy;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Tweet;
import com.oblato.zozo.support.EmojiMapUtil;
import com.oblato.zozo.support.TweetLikeAnimation;
import com.oblato.zozo.view.layout.EnterEmojiLayout;
import com.oblato.zozo.view.layout.EnterLayout;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TweetDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;

    /**
     * Intent extra key holding the serialized Tweet.TweetObject. If it is absent, tweetObject
     * stays null, initHead leaves the header unbound and refreshComments never sends a request.
     */
    public static final String EXTRA_TWEET = "tweetObject";

    /**
     * Shared by every callback: the like, comment and delete handlers change its counters and
     * liked flag in place, and this same object is put in the result when the user backs out.
     */
    private Tweet.TweetObject tweetObject;

    private int mPxImageWidth;//图像所占大小

    private EnterEmojiLayout mEnterLayout;

    /**
     * Comments shown below the header. A posted reply is inserted at index 0, and a refresh
     * replaces the whole list only when it returns a non-empty array.
     */
    private ArrayList<Tweet.Comment> mData = new ArrayList<>();

    private Tweet.Comment commentObject;

    /**
     * Set only after a server-confirmed like, comment post or comment deletion; onBackPressed then
     * returns the tweet with RESULT_OK.
     */
    private boolean dirty;

    private boolean isLoading = false;//正在加载中

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tweet_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Three square thumbnails share one row: the dp width minus 30 is converted to pixels and
        // split in three, so with sWidthDp 360, a dpToPx(330) of 660 gives 220 px per side.
        mPxImageWidth = Global.dpToPx(ZozoApp.sWidthDp - 24 - 6) / 3;

        tweetObject = (Tweet.TweetObject) getIntent().getSerializableExtra(EXTRA_TWEET);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        listView = (ListView) findViewById(R.id.listView);

        // Text-only input bar limited to small emoji; onClickSend is its send handler.
        mEnterLayout = new EnterEmojiLayout(this, onClickSend, EnterLayout.Type.TextOnly, EnterEmojiLayout.EmojiType.SmallOnly);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.green);

        // The header is added before setAdapter because ListView on older Android versions accepts
        // header views only before an adapter is set.
        initHead();
        listView.setAdapter(adapter);

        // Targets the tweet itself without raising the keyboard, so the input's tag already holds
        // a Comment before the first send.
        prepareAddComment(tweetObject, false);

        refreshComments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tweet_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home is routed through onBackPressed so the dirty result is still delivered.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_tweet) {
            ActionSheet.createBuilder(this, getSupportFragmentManager()).
                    setCancelButtonTitle(getString(R.string.btn_dialog_cancel)).
                    setOtherButtonTitles(getString(R.string.tweet_illegal_report)).
                    setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                }

                @Override
                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                    // Opens the report screen with report type 2, the tweet id and the owner's
                    // globalkey.
                    ReportIllegalActivity_.intent(TweetDetailActivity.this).reporttype(2).
                            postid(tweetObject.tid).
                            globalkey(tweetObject.owner.globalkey).
                            start();
                }
            }).show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open input panel; the screen is left on a later
        // press.
        if (mEnterLayout.isEnterPanelShowing()) {
            mEnterLayout.closeEnterPanel();
        }
        else {
            // ACTION 3 with the whole tweet tells the caller to replace its copy; nothing is set
            // when no change was confirmed.
            if (dirty) {
                Intent intent = new Intent();
                intent.putExtra("ACTION", 3);
                intent.putExtra("DATA", tweetObject);
                setResult(RESULT_OK, intent);
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh while a load is running is ignored by refreshComments' isLoading
        // guard; the spinner stops when that earlier request answers.
        refreshComments();
    }

    /**
     * Header view, inflated once by initHead and later searched by refreshHeadCommentInfo and
     * doLike's failure path to redraw the counters and the like icon.
     */
    View mListHead;

    /**
     * Caches a comment row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView time;
        TextView content;
    }

    private void initHead() {
        // The null check lets initHead run again to rebind the existing header without adding a
        // second one; the false argument makes the header unselectable.
        if (mListHead == null) {
            mListHead = mInflater.inflate(R.layout.tweet_detail_head, null, false);
            listView.addHeaderView(mListHead, null, false);
        }

        ImageView avatar = (ImageView) mListHead.findViewById(R.id.avatar);
        TextView name = (TextView) mListHead.findViewById(R.id.name);
        TextView time = (TextView) mListHead.findViewById(R.id.time);
        TextView content = (TextView) mListHead.findViewById(R.id.content);
        final TextView info = (TextView) mListHead.findViewById(R.id.info);
        final ImageView likeBtn = (ImageView) mListHead.findViewById(R.id.likeBtn);
        ImageView commentBtn = (ImageView) mListHead.findViewById(R.id.commentBtn);
        TextView deleteBtn = (TextView) mListHead.findViewById(R.id.deleteBtn);
        View imagesLayout0 = mListHead.findViewById(R.id.imagesLayout0);
        View imagesLayout1 = mListHead.findViewById(R.id.imagesLayout1);
        ImageView image0 = (ImageView) mListHead.findViewById(R.id.image0);
        ImageView image1 = (ImageView) mListHead.findViewById(R.id.image1);
        ImageView image2 = (ImageView) mListHead.findViewById(R.id.image2);
        ImageView image3 = (ImageView) mListHead.findViewById(R.id.image3);
        ImageView image4 = (ImageView) mListHead.findViewById(R.id.image4);
        ImageView image5 = (ImageView) mListHead.findViewById(R.id.image5);
        final View tweetGood = mListHead.findViewById(R.id.tweetGood);

        // Long press on the text opens the shared copy dialog.
        content.setOnLongClickListener(DialogCopy.getInstance());
        // Tapping anywhere on the header starts a reply to the tweet and raises the keyboard.
        mListHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareAddComment(tweetObject, true);
            }
        });
        if (tweetObject != null) {
            String filepath = MsgMgr.instance(this).getLocalAvatarPath(tweetObject.owner.globalkey);
            String uri;
            File mFile = new File(filepath);
            if (mFile.exists() && mFile.isFile()) {
                uri = "file://" + filepath;
            }
            else {
                uri = tweetObject.owner.avatar;
            }
            ImageLoader.getInstance().displayImage(uri, avatar, ImageLoadTool.optionsAvatar);
            name.setText(tweetObject.owner.name);
            // created_at is in seconds; the L suffix makes the multiplication to milliseconds run
            // in long arithmetic.
            time.setText(Global.dayToNow(tweetObject.created_at * 1000L));
            String str = tweetObject.content.trim();
            // Whitespace-only content hides the text with GONE, so it takes no space in the
            // header.
            if (str.length() > 0) {
                content.setText(Global.changeHyperlinkColor(str));
                content.setVisibility(View.VISIBLE);
            }
            else {
                content.setVisibility(View.GONE);
            }
            content.setMovementMethod(LongClickLinkMovementMethod.getInstance(this));

            // Example: 3 comments and 0 likes give "3评论"; 0 comments and 2 likes give "  2点赞" with
            // two leading spaces; both zero give an empty string.
            String infotext = "";
            if (tweetObject.comments > 0) {
                infotext = tweetObject.comments + "评论";
            }
            if (tweetObject.likes > 0) {
                infotext = infotext + "  " + tweetObject.likes + "点赞";
            }
            info.setText(infotext);

            // Only the owner sees the delete button; INVISIBLE keeps its space so the row layout
            // does not shift.
            if (tweetObject.owner.globalkey == Login.instance().globalkey) {
                deleteBtn.setVisibility(View.VISIBLE);
            }
            else {
                deleteBtn.setVisibility(View.INVISIBLE);
            }

            likeBtn.setImageResource(tweetObject.liked ? R.drawable.tweet_btn_liked : R.drawable.tweet_btn_like);

            // Copy of every URI, handed to each thumbnail's click parameter so the viewer receives
            // the full list, including any URI beyond the sixth.
            ArrayList<String> images = null;
            if (tweetObject.uris != null && tweetObject.uris.size() > 0) {
                images = new ArrayList<>(tweetObject.uris.size());
                images.addAll(tweetObject.uris);
            }

            final ImageView[] imgViews = new ImageView[]{image0, image1, image2, image3, image4, image5};
            ClickSmallImage onClickImage;
            int imagecount = 0;
            if (tweetObject.uris != null && tweetObject.uris.size() > 0) {
                imagecount = tweetObject.uris.size();
            }

            // Fills six fixed slots: with 4 URIs, slots 0–3 get images, click handlers and square
            // sizes, while slots 4 and 5 turn INVISIBLE.
            for (int i = 0; i < 6; i++) {
                if (i < imagecount) {
                    ImageLoader.getInstance().displayImage(tweetObject.uris.get(i), imgViews[i], ImageLoadTool.optionsImage);
                    ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(images, i, false);
                    imgViews[i].setTag(param);
                    onClickImage = new ClickSmallImage(this);
                    imgViews[i].setOnClickListener(onClickImage);
                    ViewGroup.LayoutParams lp = imgViews[i].getLayoutParams();
                    lp.width = mPxImageWidth;
                    lp.height = mPxImageWidth;
                    imgViews[i].setVisibility(View.VISIBLE);
                }
                else {
                    imgViews[i].setVisibility(View.INVISIBLE);
                }
            }
            // The first row shows when there is at least one image, the second only when there are
            // more than three, so 4 URIs show both rows.
            if (tweetObject.uris != null && tweetObject.uris.size() > 0) {
                imagesLayout0.setVisibility(View.VISIBLE);
            }
            else {
                imagesLayout0.setVisibility(View.GONE);
            }
            if (tweetObject.uris != null && tweetObject.uris.size() > 3) {
                imagesLayout1.setVisibility(View.VISIBLE);
            }
            else {
                imagesLayout1.setVisibility(View.GONE);
            }

            // Copied into a final local so the listener below can capture it.
            final long globalkey = tweetObject.owner.globalkey;
            View.OnClickListener userClicked = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.gotoUserInfo(globalkey, TweetDetailActivity.this, false);
                }
            };
            avatar.setOnClickListener(userClicked);
            name.setOnClickListener(userClicked);
            commentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doCommentBtnClicked();
                }
            });
            likeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //本地先处理
                    boolean isLiked = Login.instance().tweetLikeMgr().queryIsLiked(tweetObject.tid);
                    if (!isLiked) {
                        TweetLikeAnimation.playAnimation(tweetGood, v);
                    }
                    // The icon and counters change before the request; doLike's callback reverts
                    // them if the server does not confirm. A count below zero is clamped to 0.
                    tweetObject.liked = !tweetObject.liked;
                    likeBtn.setImageResource(tweetObject.liked ? R.drawable.tweet_btn_liked : R.drawable.tweet_btn_like);
                    if (tweetObject.liked) {
                        tweetObject.likes++;
                    }
                    else {
                        tweetObject.likes--;
                        if (tweetObject.likes < 0) tweetObject.likes = 0;
                    }
                    String str = "";
                    if (tweetObject.comments > 0) {
                        str = tweetObject.comments + "评论";
                    }
                    if (tweetObject.likes > 0) {
                        str = str + "  " + tweetObject.likes + "点赞";
                    }
                    info.setText(str);
                    // Called after the toggle, so the request carries the new state.
                    doLike();
                }
            });
            if (tweetObject.owner.globalkey == Login.instance().globalkey) {
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteTweet();
                    }
                });
            }
            else {
                deleteBtn.setOnClickListener(null);
            }
        }
    }

    /**
     * Rebuilds the info text in the same format as initHead; it does nothing until the header
     * exists.
     */
    private void refreshHeadCommentInfo() {
        if (mListHead != null) {
            TextView info = (TextView) mListHead.findViewById(R.id.info);
            String str = "";
            if (tweetObject.comments > 0) {
                str = tweetObject.comments + "评论";
            }
            if (tweetObject.likes > 0) {
                str = str + "  " + tweetObject.likes + "点赞";
            }
            info.setText(str);
        }
    }

    private void doCommentBtnClicked() {
        prepareAddComment(tweetObject, true);
    }

    private void doLike() {
        RequestParams params = new RequestParams();
        // The type comes from the already-toggled flag: "like" when the tweet is now liked,
        // "unlike" otherwise.
        if (tweetObject.liked) params.put("type", "like");
        else params.put("type", "unlike");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("tid", tweetObject.tid);

        WebMgr.instance().request_Tweet_DoLike(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                // Success requires both no transport error and status 1; anything else takes the
                // rollback branch.
                boolean success = false;
                if (error == 0) {
                    int state = json.optInt("status");
                    if (state == 1) {
                        success = true;
                    }
                }
                if (success) {
                    // Keeps the local like record in step with the confirmed state, so the next
                    // tap's animation check agrees.
                    if (tweetObject.liked) {
                        Login.instance().tweetLikeMgr().addLiked(tweetObject.tid);
                    }
                    else {
                        Login.instance().tweetLikeMgr().removeLiked(tweetObject.tid);
                    }
                    dirty = true;
                    Log.d("[ZOZO]", "点赞成功!");
                }
                else {
                    // Undoes the optimistic toggle. Example: 5 likes, unliked, the tap shows 6 and
                    // liked, and a failure flips liked back to false and returns the count to 5.
                    showMiddleToast(R.string.tweet_like_failed);
                    tweetObject.liked = !tweetObject.liked;
                    if (tweetObject.liked) {
                        tweetObject.likes++;
                    }
                    else {
                        tweetObject.likes--;
                        if (tweetObject.likes < 0) tweetObject.likes = 0;
                    }
                    refreshHeadCommentInfo();
                    if (mListHead != null) {
                        ImageView likeBtn = (ImageView) mListHead.findViewById(R.id.likeBtn);
                        likeBtn.setImageResource(tweetObject.liked ? R.drawable.tweet_btn_liked : R.drawable.tweet_btn_like);
                    }
                }
            }

            @Override
            public void done() {

            }
        });
    }

    /**
     * No confirmation is asked here. It sends the tweet's own pid; on status 1 it returns ACTION 2
     * with the tid and finishes, otherwise it shows a toast and stays.
     */
    private void deleteTweet() {
        final RequestParams params = new RequestParams();
        params.put("type", "delete");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("tid", tweetObject.tid);
        params.put("pid", tweetObject.pid);

        WebMgr.instance().request_Tweet_DeleteTweet(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                if (error == 0) {
                    int state = json.optInt("status");
                    if (state == 1) {
                        Intent intent = new Intent();
                        intent.putExtra("ACTION", 2);
                        intent.putExtra("DATA", tweetObject.tid);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else {
                        showMiddleToast(R.string.tweet_remove_failed);
                    }
                }
                else {
                    showMiddleToast(R.string.tweet_remove_failed);
                }
            }

            @Override
            public void done() {

            }
        });
    }

    /**
     * Uses the same delete endpoint as deleteTweet but with the comment's pid and the tweet's tid.
     */
    private void deleteComment(final Tweet.Comment comment) {
        final RequestParams params = new RequestParams();
        params.put("type", "delete");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("tid", tweetObject.tid);
        params.put("pid", comment.pid);

        WebMgr.instance().request_Tweet_DeleteTweet(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                if (error == 0) {
                    int state = json.optInt("status");
                    if (state == 1) {
                        // ArrayList.remove matches by equals, so the bound Comment object is
                        // dropped; the comment count is then decremented and clamped at 0.
                        mData.remove(comment);
                        tweetObject.comments--;
                        if (tweetObject.comments < 0) {
                            tweetObject.comments = 0;
                        }
                        adapter.notifyDataSetChanged();
                        refreshHeadCommentInfo();
                        dirty = true;
                        // The return skips the failure toast that every other outcome reaches.
                        return;
                    }
                }
                showMiddleToast(R.string.tweet_remove_comment_failed);
            }

            @Override
            public void done() {

            }
        });
    }

    /**
     * For a comment the user owns, tapping asks for confirmation and then deletes it; for anyone
     * else's, it starts a reply addressed to that comment.
     */
    private void doCommentClicked(final Tweet.Comment comment) {
        if (comment.owner.globalkey == Login.instance().globalkey) {
            //是自己的评论
            showDialog(getString(R.string.tweet_tweet), getString(R.string.tweet_remove_comment_hint), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteComment(comment);
                }
            });
        }
        else {
            prepareAddComment(comment, true);
        }
    }

    /**
     * Backs the comment rows with mData; item ids are just positions, and the header is not
     * counted here.
     */
    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Inflates and caches a row only when ListView has no recycled view to reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.comment_item, parent, false);
                vh = new ViewHolder();
                vh.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                vh.name = (TextView) convertView.findViewById(R.id.name);
                vh.time = (TextView) convertView.findViewById(R.id.time);
                vh.content = (TextView) convertView.findViewById(R.id.content);
                convertView.setTag(vh);
            }
            else {
                vh = (ViewHolder) convertView.getTag();
            }

            final Tweet.Comment comment = mData.get(position);

            String filepath = MsgMgr.instance(TweetDetailActivity.this).getLocalAvatarPath(comment.owner.globalkey);
            String uri;
            File mFile = new File(filepath);
            if (mFile.exists() && mFile.isFile()) {
                uri = "file://" + filepath;
            }
            else {
                uri = comment.owner.avatar;
            }
            ImageLoader.getInstance().displayImage(uri, vh.avatar, ImageLoadTool.optionsAvatar);
            vh.name.setText(comment.owner.name);

            // Seconds to milliseconds, as in the header.
            vh.time.setText(Global.dayToNow(comment.created_at * 1000L));
            String str = comment.content.trim();
            if (str.length() > 0) {
                vh.content.setText(Global.changeHyperlinkColor(str));
                vh.content.setVisibility(View.VISIBLE);
            }
            else {
                // Unlike the header, an empty comment uses INVISIBLE, which keeps the row's text
                // height.
                vh.content.setVisibility(View.INVISIBLE);
            }

            // Listeners are set again on every bind so a recycled row acts on its current comment,
            // not the one it showed before.
            vh.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doCommentClicked(comment);
                }
            });
            vh.content.setOnLongClickListener(DialogCopy.getInstance());

            final long globalkey = comment.owner.globalkey;
            vh.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.gotoUserInfo(globalkey, TweetDetailActivity.this, false);
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doCommentClicked(comment);
                }
            });
            return convertView;
        }

    };

    private void refreshComments() {
        // The isLoading flag prevents overlapping requests; a null tweet never loads.
        if (!isLoading && tweetObject != null) {
            isLoading = true;

            showDialogLoading();
            RequestParams params = new RequestParams();
            params.put("type", "thread_detail");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("tid", tweetObject.tid);
            // Asks for page 1 with a page size of 200; no later pages are requested.
            params.put("page", 1);
            params.put("pagesize", 200);

            WebMgr.instance().request_Tweet_Comments(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    // The flag, the swipe spinner and the loading dialog are reset before the
                    // result is checked, so a failed request still allows a retry.
                    isLoading = false;
                    swipeRefreshLayout.setRefreshing(false);
                    hideDialogLoading();

                    if (error == 0) {
                        int state = json.optInt("status");
                        if (state == 1) {
                            JSONArray array = json.optJSONArray("data");
                            Log.d("[ZOZO]", "new tweetObject count=" + (array == null ? 0 : array.length()));
                            // The old list is cleared only when a non-empty array arrives; array
                            // entries that are not JSON objects are skipped.
                            if (array != null && array.length() > 0) {
                                JSONObject item;
                                Tweet.Comment comment;
                                mData.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    item = array.optJSONObject(i);
                                    if (item != null) {
                                        comment = new Tweet.Comment();
                                        comment.fromJson(item);

                                        mData.add(comment);
                                    }
                                }

                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                }

                @Override
                public void done() {

                }
            });
        }
    }

    /**
     * @param data             数据类型是Tweet或Comment
     * @param poppanelAndPopIm 是否弹出键盘
     */
    void prepareAddComment(Object data, boolean poppanelAndPopIm) {

        // The target is stored as the EditText tag, where onClickSend reads it back; for a tweet,
        // a new Comment is built from it. Data of any other type leaves the tag unchanged and
        // passes null to restoreLoad.
        Tweet.Comment comment = null;

        EditText content = mEnterLayout.content;

        if (data instanceof Tweet.Comment) {
            comment = (Tweet.Comment) data;
            content.setHint("回复 " + comment.owner.name);
            content.setTag(comment);
        }
        else if (data instanceof Tweet.TweetObject) {
            comment = new Tweet.Comment((Tweet.TweetObject) data);

            content.setHint("评论动态");
            content.setTag(comment);
        }

        mEnterLayout.restoreLoad(comment);

        // Focus is requested first so the soft keyboard opens on the input field.
        if (poppanelAndPopIm) {
            content.requestFocus();

            Global.popSoftkeyboard(this, content, true);

        }
    }

    View.OnClickListener onClickSend = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With no tweet, the tag never received a Comment, so sending stops with a toast.
            if (tweetObject == null) {
                showButtomToast(R.string.tweet_load_failed);
            }
            else {
                String input = mEnterLayout.getContent().trim();
                // Whitespace-only input returns before the progress bar appears.
                if (input.length() == 0) {
                    return;
                }
                showProgressBar(true);

                // Holds whichever target prepareAddComment stored last: the tweet or the comment
                // being answered.
                Tweet.Comment comment = (Tweet.Comment) mEnterLayout.content.getTag();
                long tid;
                tid = comment.tid;
                String str = EmojiMapUtil.unicode2emoji(input);

                // 回复他人评论时在内容前加上 @对方
                if (comment.pid > 0 && comment.owner != null) {
                    // Example: replying to a comment whose owner is named X, with input "hi",
                    // sends "@X hi".
                    str = "@" + comment.owner.name + " " + str;
                }

                RequestParams params = new RequestParams();
                params.put("type", "reply");
                params.put("globalkey", Login.instance().globalkey);
                params.put("session", Login.instance().websession);
                // Only the tweet id is sent, so the @name prefix is the only mark of the comment
                // being answered.
                params.put("tid", tid);
                params.put("message", str);

                WebMgr.instance().request_Tweet_DoComment(params, new WebMgrCompletion() {
                    @Override
                    public void parseJson(JSONObject json, int error) {
                        // Hidden first, so the progress bar closes on every outcome.
                        showProgressBar(false);
                        boolean succeed = false;
                        if (error == 0) {
                            int state = json.optInt("status");
                            if (state == 1) {
                                // The reply is read from the "data" object; a missing object
                                // counts as failure.
                                json = json.optJSONObject("data");
                                if (json != null) {
                                    succeed = true;

                                    Tweet.Comment item = new Tweet.Comment();
                                    item.fromJson(json);

                                    if (tweetObject != null) {
                                        // refreshHeadCommentInfo below redraws the header from
                                        // tweetObject's counters after this call.
                                        tweetObject.addNewComment(item);
                                    }

                                    // New replies go to the top of the list.
                                    mData.add(0, item);
                                    adapter.notifyDataSetChanged();
                                    refreshHeadCommentInfo();

                                    //回复成功,清除数据
                                    mEnterLayout.clearContent();
                                    // After a successful send, the input is cleared and the
                                    // keyboard is hidden.
                                    mEnterLayout.restoreDelete(item);
                                    mEnterLayout.hideKeyboard();

                                    showMiddleToast(R.string.tweet_comment_ok);
                                    dirty = true;
                                }
                            }
                        }
                        // Reached on a transport error, a status other than 1 or a missing data
                        // object.
                        if (!succeed) {
                            showMiddleToast(R.string.tweet_comment_failed);
                        }
                    }

                    @Override
                    public void done() {

                    }
                });

            }
        }
    };
}
