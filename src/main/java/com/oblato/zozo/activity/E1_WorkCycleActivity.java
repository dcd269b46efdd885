/*
 * Shows a paged list of tweets with pull-to-refresh and load-more at the bottom, fetching pages of
 * 20 through WebMgr into the shared mData list that the adapter renders. Every fetch goes through
 * sendRequest: the isLoading flag blocks overlapping requests, and willLoadMore chooses between
 * replacing the list (tid 0) and appending after lastid. Adapter callbacks from TweetListListener
 * open the detail or user screens, toggle likes, delete after a confirm dialog, or open the bottom
 * EnterEmojiLayout to post a comment. Results from the send and detail screens come back through
 * onActivityResult as an action code and update mData in place. Touching the list, or a click
 * while the comment input is open, only closes the input.
 */
package com.oblato.zozo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.oblato.zozo.R;
import com.oblato.zozo.adapter.E1_TweetAdapter;
import com.oblato.zozo.common.BlankViewDisplay;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.UpSlideInEffect;
import com.oblato.zozo.interf.TweetListListener;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Tweet;
import com.oblato.zozo.support.EmojiMapUtil;
import com.oblato.zozo.support.FootUpdate;
import com.oblato.zozo.view.layout.EnterEmojiLayout;
import com.oblato.zozo.view.layout.EnterLayout;
import com.loopj.android.http.RequestParams;
import com.twotoasters.jazzylistview.JazzyListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 朋友圈列表界面
 */
public class E1_WorkCycleActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, FootUpdate.LoadMore, TweetListListener {
    private JazzyListView listView;
    private View blankLayout;
    private View commonEnterRoot;// 其中包括EnterLayout
    /**
     * Set up in onCreate with the list and this activity as its LoadMore callback.
     */
    private FootUpdate mFootUpdate = new FootUpdate();
    /**
     * Updated after each non-empty page and sent as tid only when willLoadMore is true.
     */
    private long lastid = 0;// 列表中最后一条的id值，加载更多时用到
    /**
     * 记录是否还能加载更多
     */
    boolean bCanLoadMore = false;
    /**
     * 标记是否在加载中，防止无谓的重复请求
     */
    boolean isLoading = false;
    /**
     * 是否在加载更多
     */
    boolean willLoadMore = false;
    /**
     * Built over mData; every change to mData is followed by resetData(mData) and
     * notifyDataSetChanged().
     */
    private E1_TweetAdapter adapter;
    protected ArrayList<Tweet.TweetObject> mData = new ArrayList<Tweet.TweetObject>();
    /**
     * Request code used for both the send screen and the detail screen, so results from either
     * reach onActivityResult.
     */
    private static final int RESULT_EDIT_TWEET = 100;
    private SwipeRefreshLayout swipeRefreshLayout;

    protected final boolean isRefreshing() {
        return swipeRefreshLayout.isRefreshing();
    }

    protected final void setRefreshing(boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
    }

    protected final void initRefreshLayout() {
        // Needs setContentView to have run first, so the view can be found.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.green);
    }

    /**
     * Checks for null, so it can be called before initRefreshLayout; enableSwipeRefresh does not
     * check.
     */
    protected final void disableRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    protected final void enableSwipeRefresh(boolean enable) {
        swipeRefreshLayout.setEnabled(enable);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.e1_activity_tweet);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must run before initRefreshLayout and mFootUpdate.init, which both use views assigned
        // here.
        initViews();
        initRefreshLayout();
        mFootUpdate.init(listView, mInflater, this);
        adapter = new E1_TweetAdapter(this, this, mData);
        listView.setAdapter(adapter);
        // Returns false, so the list still scrolls normally; the listener only closes any open
        // comment input.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        hideSoftkeyboard();
                        break;
                }
                return false;
            }
        });
        // Must exist before the first touch or click, because hideSoftkeyboard reads it; it stays
        // hidden until onComment.
        mEnterLayout = new EnterEmojiLayout(this, onClickSendText, EnterLayout.Type.TextOnly, EnterEmojiLayout.EmojiType.SmallOnly);
        mEnterLayout.hide();
        // First load with tid 0; mData is still empty, so sendRequest also shows the loading
        // dialog.
        onRefresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tweet, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Closes with no exit animation.
            finish();
            overridePendingTransition(0, 0);
            return true;
        } else if (id == R.id.action_new) {
            // Not returned as handled, so the event also reaches super.
            Intent intent = new Intent(this, E1_1_TweetSendActivity.class);
            startActivityForResult(intent, RESULT_EDIT_TWEET);
        }

        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        listView = (JazzyListView) findViewById(R.id.listView);
        blankLayout = findViewById(R.id.blankLayout);
        commonEnterRoot = findViewById(R.id.commonEnterRoot);
        listView.setTransitionEffect(new UpSlideInEffect());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The extra TWEET_ACTION picks the change; a missing value defaults to 0, which matches no
        // branch.
        if (requestCode == RESULT_EDIT_TWEET) {
            if (resultCode == RESULT_OK && data != null) {
                int type = data.getIntExtra(TWEET_ACTION, 0);
                if (type == TWEET_ACTION_ADD) {
                    Tweet.TweetObject addItem = (Tweet.TweetObject) data.getSerializableExtra(TWEET_ACTION_DATA);
                    // New tweets go to the top; lastid is unchanged because it tracks the bottom
                    // of the list.
                    mData.add(0, addItem);
                    adapter.resetData(mData);
                    adapter.notifyDataSetChanged();
                } else if (type == TWEET_ACTION_DELETE) {
                    // A missing tid defaults to 0; only the first tweet with that id is removed.
                    long tid = data.getLongExtra(TWEET_ACTION_DATA, 0);
                    for (int i = 0; i < mData.size(); i++) {
                        Tweet.TweetObject item = mData.get(i);
                        if (item.tid == tid) {
                            mData.remove(i);
                            adapter.resetData(mData);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                } else if (type == TWEET_ACTION_CHANGED) {
                    Log.i("[ZOZO]", "TWEET_ACTION_CHANGED");
                    // Only comments, likes and liked are copied onto the listed object; other
                    // fields keep their values. The list is redrawn even when no extra came back.
                    Tweet.TweetObject editItem = (Tweet.TweetObject) data.getSerializableExtra(TWEET_ACTION_DATA);
                    if (editItem != null) {
                        for (int i = 0; i < mData.size(); i++) {
                            Tweet.TweetObject item = mData.get(i);
                            if (item.tid == editItem.tid) {
                                item.comments = editItem.comments;
                                item.likes = editItem.likes;
                                item.liked = editItem.liked;
                                break;
                            }
                        }
                    }
                    adapter.resetData(mData);
                    adapter.notifyDataSetChanged();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @return 0、为默认，没有显示键盘；1、表示键盘已关闭；
     */
    private boolean hideSoftkeyboard() {
        // Returns true only when the input was showing. Click handlers use this so that a click
        // that closes the input does nothing else.
        boolean bRet = false;
        if (mEnterLayout.isShow()) {
            Log.d("[ZOZO]", "hideSoftkeyboard");
            mEnterLayout.restoreSaveStop();
            mEnterLayout.clearContent();
            mEnterLayout.hideKeyboard();
            mEnterLayout.hide();
            bRet = true;
        }
        return bRet;
    }

    /**
     * 滚动到底加载更多
     */
    @Override
    public void loadMore() {
        // Ignored while a request is running, or before a non-empty page has arrived, or after an
        // empty page has turned paging off.
        if (!isLoading && bCanLoadMore) {
            Log.d("[ZOZO]", "tweet loadMore");
            willLoadMore = true;
            sendRequest();
        }
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // A pull made while a request is running is ignored; that request's response clears the
        // spinner.
        if (!isLoading) {
            Log.d("[ZOZO]", "tweet onRefresh");
            willLoadMore = false;
            sendRequest();
        }
    }

    private void sendRequest() {
        if (!isLoading) {
            // Set before the request; the callback clears it first on every outcome.
            isLoading = true;
            // The dialog appears only over an empty list; refreshes over existing content show
            // just the swipe spinner.
            if (mData.size() <= 0) {
                showDialogLoading();
            }
            RequestParams params = new RequestParams();
            params.put("type", "thread_list");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            // tid 0 asks for the newest page; load-more sends the last id shown. For example, if
            // the last listed tweet has tid 8123, the next call sends tid=8123 with pagesize=20.
            if (willLoadMore) {
                params.put("tid", lastid);
            } else {
                params.put("tid", 0);
            }
            params.put("pagesize", 20);

            WebMgr.instance().request_TweetsWithZip(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject jsonObject, int error) {
                    // Loading state, spinner and dialog are cleared whether or not the call
                    // succeeded.
                    isLoading = false;
                    swipeRefreshLayout.setRefreshing(false);
                    hideDialogLoading();
                    boolean bOk = false;
                    if (error == 0) {
                        int status = jsonObject.optInt("status");
                        if (status == 1) {
                            bOk = true;
                            JSONArray dataArray = jsonObject.optJSONArray("data");
                            // An empty page leaves mData as it was, even on refresh, and turns
                            // paging off.
                            if (dataArray != null && dataArray.length() > 0) {
                                // Only a refresh drops the old items before the new page is
                                // appended.
                                if (!willLoadMore) {
                                    mData.clear();
                                }
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject tweetJson = dataArray.optJSONObject(i);
                                    if (tweetJson != null) {
                                        Tweet.TweetObject tweet = new Tweet.TweetObject();
                                        tweet.fromJson(tweetJson);
                                        mData.add(tweet);
                                    }
                                }
                                // lastid comes from the final list element after appending, so the
                                // next load-more continues from there.
                                lastid = mData.get(mData.size() - 1).tid;
                                // Any non-empty page allows another load, even one shorter than
                                // 20; the next empty page stops paging.
                                bCanLoadMore = true;
                                adapter.resetData(mData);
                                adapter.notifyDataSetChanged();
                            } else {
                                bCanLoadMore = false;
                            }
                            // Here `this` is the WebMgrCompletion instance, not the activity; the
                            // success flag is true.
                            BlankViewDisplay.setBlank(mData.size(), this, true, blankLayout, onClickRetry);
                        }
                    }
                    if (!bOk) {
                        // Reached on a network error or a status other than 1; the blank view gets
                        // the retry listener.
                        BlankViewDisplay.setBlank(mData.size(), this, false, blankLayout, onClickRetry);
                    }
                }

                @Override
                public void done() {
                }
            });
        }
    }

    /**
     * Retry runs a full refresh from the top.
     */
    View.OnClickListener onClickRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onRefresh();
        }
    };

    @Override
    public void onTweetClicked(Tweet.TweetObject tweet) {
        if (!hideSoftkeyboard()) {
            // Opened with the shared request code, so delete or change results from the detail
            // screen update this list.
            Intent intent = new Intent(this, TweetDetailActivity.class);
            intent.putExtra("tweetObject", tweet);
            startActivityForResult(intent, RESULT_EDIT_TWEET);
        }
    }

    @Override
    public void onUserClicked(long globalkey) {
        if (!hideSoftkeyboard()) {
            Helper.gotoUserInfo(globalkey, this, false);
        }
    }

    @Override
    public void onComment(Tweet.TweetObject tweet, View v) {
        if (!hideSoftkeyboard()) {
            EditText comment = mEnterLayout.content;
            // The Comment built from the tweet is stored as the EditText's tag; onClickSendText
            // reads it back to get the tid.
            Tweet.Comment rootComment = new Tweet.Comment(tweet);
            comment.setHint("评论");
            comment.setTag(rootComment);
            mEnterLayout.closeEnterPanel();
            mEnterLayout.show();
            mEnterLayout.restoreLoad(rootComment);
            // 获取在屏幕上的绝对坐标，用于计算需要滚动的距离
            int[] itemLocation = new int[2];
            v.getLocationOnScreen(itemLocation);
            int itemHeight = v.getHeight();
            int[] listLocation = new int[2];
            listView.getLocationOnScreen(listLocation);
            int listHeight = listView.getHeight();
            // Distance by which the item's bottom, plus the input bar's height, falls below the
            // list's bottom. For example, item top 900, height 200, bar 150, list top 100, height
            // 1000 gives 900+200+150-1100 = 150 px scrolled up; a negative value scrolls the other
            // way.
            int needScrollY = itemLocation[1] + itemHeight + commonEnterRoot.getHeight() - (listLocation[1] + listHeight);
            Log.i("[ZOZO]", "needScrollY = " + needScrollY);
            listView.smoothScrollBy(needScrollY, 1);
            comment.requestFocus();
            // Opens the keyboard after focus has moved to the input.
            Global.popSoftkeyboard(this, comment, true);
        }
    }

    @Override
    public void onLike(final Tweet.TweetObject tweet) {
        RequestParams params = new RequestParams();
        // Sends liked as the wanted state: "like" when liked is true, otherwise "unlike".
        if (tweet.liked) {
            params.put("type", "like");
        } else {
            params.put("type", "unlike");
        }
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("tid", tweet.tid);
        WebMgr.instance().request_Tweet_DoLike(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject jsonObject, int error) {
                boolean bOk = false;
                if (error == 0) {
                    int status = jsonObject.optInt("status");
                    if (status == 1) {
                        bOk = true;
                    }
                }
                // On success the like manager records the new state. On failure, liked is flipped
                // back and the count adjusted, never below 0, and the list is redrawn.
                if (bOk) {
                    if (tweet.liked) {
                        Login.instance().tweetLikeMgr().addLiked(tweet.tid);
                    } else {
                        Login.instance().tweetLikeMgr().removeLiked(tweet.tid);
                    }
                } else {
                    showMiddleToast(R.string.tweet_like_failed);
                    tweet.liked = !tweet.liked;
                    if (tweet.liked) {
                        tweet.likes++;
                    } else {
                        tweet.likes--;
                        if (tweet.likes < 0) {
                            tweet.likes = 0;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void done() {
            }
        });
    }

    @Override
    public void onDelete(final Tweet.TweetObject tweet) {
        // deleteTweet runs only from the positive button; the negative button has no listener.
        if (!hideSoftkeyboard()) {
            // 删除提示
            showDialog(
                    getString(R.string.dlg_title_hint),
                    getString(R.string.tweet_remove_hint),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 发送删除请求
                            deleteTweet(tweet);
                        }
                    }, null, E1_WorkCycleActivity.this.getString(R.string.txt_common_del),
                    E1_WorkCycleActivity.this.getString(R.string.btn_dialog_cancel));
        }
    }

    @Override
    public void onPullloadMore() {
        // Goes through loadMore, so the same isLoading and bCanLoadMore checks apply.
        loadMore();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    EnterEmojiLayout mEnterLayout;// 底部增加评论的布局
    /**
     * Sends the typed comment for the tweet stored in the input's tag. Blank or whitespace-only
     * input is ignored.
     */
    View.OnClickListener onClickSendText = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String input = mEnterLayout.getContent().trim();
            if (input.length() == 0)
                return;
            showProgressBar(true);
            Tweet.Comment commentObject = (Tweet.Comment) mEnterLayout.content.getTag();
            final long tid = commentObject.tid;
            // The text is converted with EmojiMapUtil before it is sent.
            String message = EmojiMapUtil.unicode2emoji(input);
            RequestParams params = new RequestParams();
            params.put("type", "reply");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("tid", tid);
            params.put("message", message);
            WebMgr.instance().request_Tweet_DoComment(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject jsonObject, int error) {
                    // The progress bar is hidden on every response.
                    showProgressBar(false);
                    boolean bOk = false;
                    if (error == 0) {
                        int status = jsonObject.optInt("status");
                        if (status == 1) {
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            if (dataObject != null) {
                                bOk = true;
                                Tweet.Comment comment = new Tweet.Comment();
                                comment.fromJson(dataObject);
                                // The tweet is found again by tid; if it is no longer in mData,
                                // only the input is cleared.
                                Tweet.TweetObject tw = null;
                                for (Tweet.TweetObject t : mData) {
                                    if (t.tid == tid) {
                                        tw = t;
                                        break;
                                    }
                                }
                                if (tw != null) {
                                    tw.addNewComment(comment);
                                    adapter.resetData(mData);
                                    adapter.notifyDataSetChanged();
                                }
                                mEnterLayout.clearContent();
                                mEnterLayout.restoreDelete(comment);
                                hideSoftkeyboard();
                                showMiddleToast(R.string.tweet_comment_ok);
                            }
                        }
                    }
                    // Also reached when status is 1 but "data" is missing.
                    if (!bOk) {
                        showMiddleToast(R.string.tweet_comment_failed);
                    }
                }

                @Override
                public void done() {
                }
            });
        }
    };
    //////////////////////////////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////
    public static final String TWEET_ACTION = "ACTION";
    /**
     * Key for the extra carrying a TweetObject for ADD and CHANGED, or a long tid for DELETE.
     */
    public static final String TWEET_ACTION_DATA = "DATA";
    /**
     * Action codes read in onActivityResult.
     */
    public static final int TWEET_ACTION_ADD = 1;
    public static final int TWEET_ACTION_DELETE = 2;
    public static final int TWEET_ACTION_CHANGED = 3;
    //////////////////////////////////////////////////////////////////////////////////////////
    // 	删除朋友圈
    public void deleteTweet(final Tweet.TweetObject tweet) {
        // Sends both tid and pid of the tweet.
        RequestParams params = new RequestParams();
        params.put("type", "delete");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("tid", tweet.tid);
        params.put("pid", tweet.pid);
        WebMgr.instance().request_Tweet_DeleteTweet(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject jsonObject, int error) {
                boolean bOk = false;
                if (error == 0) {
                    int status = jsonObject.optInt("status");
                    if (status == 1) {
                        bOk = true;
                    }
                }
                // On success the first tweet with that tid is removed; on failure the list is left
                // unchanged and a toast is shown.
                if (bOk) {
                    for (int i = 0; i < mData.size(); i++) {
                        if (mData.get(i).tid == tweet.tid) {
                            mData.remove(i);
                            break;
                        }
                    }
                    adapter.resetData(mData);
                    adapter.notifyDataSetChanged();
                } else {
                    showMiddleToast(R.string.tweet_remove_failed);
                }

            }

            @Override
            public void done() {
            }
        });
    }
}
