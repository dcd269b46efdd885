/*
 * Shows a list of tweets loaded page by page from the server, with pull-to-refresh and a footer
 * that loads more. Both refresh and load-more go through sendRequest: isLoading stops a second
 * request while one is running, and willLoadMore decides whether the response replaces mData or is
 * added to its end. The adapter wraps the shared mData list and is told to reset and redraw after
 * each change. Results from the send and detail screens patch mData in onActivityResult. Comments,
 * likes and deletes are sent through WebMgr, and the list is updated or reverted in their
 * callbacks.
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

public class E1_TweetActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
		FootUpdate.LoadMore, TweetListListener {
	/**
	 * Keys for the result intent: TWEET_ACTION holds one of the codes below, and TWEET_ACTION_DATA
	 * holds a serialized tweet for add or changed, or a long tid for delete.
	 */
	public static final String TWEET_ACTION = "ACTION";
	public static final String TWEET_ACTION_DATA = "DATA";
	public static final int TWEET_ACTION_ADD = 1, TWEET_ACTION_DELETE = 2,
			TWEET_ACTION_CHANGED = 3;

	/**
	 * Used for both the send screen and the detail screen, so onActivityResult handles their
	 * results the same way.
	 */
	private static final int RESULT_EDIT_TWEET = 100;

	EnterEmojiLayout mEnterLayout;

	private FootUpdate mFootUpdate = new FootUpdate();
	private JazzyListView listView;
	private View blankLayout, commonEnterRoot;		
	/**
	 * Paging cursor: the tid of the last item after a non-empty page, sent as "tid" on load-more;
	 * a refresh sends 0 instead.
	 */
	private long lastid = 0;
	/**
	 * Stays false until a page comes back non-empty, and is reset to false by an empty page, so
	 * loadMore does nothing until then.
	 */
	boolean bCanLoadMore = false;
	/**
	 * Set in sendRequest and cleared at the top of the response callback.
	 */
	boolean isLoading = false;
	/**
	 * Read inside the response callback; it cannot change while a request runs because onRefresh
	 * and loadMore both return early while isLoading is set.
	 */
	boolean willLoadMore = false;
	protected ArrayList<Tweet.TweetObject> mData = new ArrayList<Tweet.TweetObject>();

	private E1_TweetAdapter adapter;

	private SwipeRefreshLayout swipeRefreshLayout;

	protected final boolean isRefreshing() {
		return swipeRefreshLayout.isRefreshing();
	}

	protected final void setRefreshing(boolean refreshing) {
		swipeRefreshLayout.setRefreshing(refreshing);
	}

	protected final void initRefreshLayout() {
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.green);
	}

	/**
	 * Null-checked because it may run before initRefreshLayout has found the view.
	 */
	protected final void disableRefreshing() {
		if (swipeRefreshLayout != null)
			swipeRefreshLayout.setEnabled(false);
	}

	protected final void enableSwipeRefresh(boolean enable) {
		swipeRefreshLayout.setEnabled(enable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.e1_activity_tweet);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// initViews must run first, because mFootUpdate.init and setAdapter below need listView,
		// and the initial onRefresh needs the adapter in place.
		initViews();

		initRefreshLayout();
		
		mFootUpdate.init(listView, mInflater, this);
		adapter = new E1_TweetAdapter(this, this, mData);
		listView.setAdapter(adapter);

		// Touching or scrolling the list closes the comment input
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
					hideSoftkeyboard();
				}
				// Returning false lets the list still scroll and handle clicks after the input is
				// closed.
				return false;
			}
		});
		
		mEnterLayout = new EnterEmojiLayout(this, this.onClickSendText,
				EnterLayout.Type.TextOnly, EnterEmojiLayout.EmojiType.SmallOnly);
		// Hidden at start; onComment shows it for a chosen tweet.
		mEnterLayout.hide();
		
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
			finish();
			overridePendingTransition(0, 0);
			return true;
		} else if (id == R.id.action_new) {
			Intent intent = new Intent(this, E1_1_TweetSendActivity.class);
			startActivityForResult(intent, RESULT_EDIT_TWEET);
		}
		return super.onOptionsItemSelected(item);
	}

	private void initViews() {
		listView = (JazzyListView) findViewById(R.id.listView);
		blankLayout = (View) findViewById(R.id.blankLayout);
		commonEnterRoot = (View) findViewById(R.id.commonEnterRoot);
		listView.setTransitionEffect(new UpSlideInEffect());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A missing TWEET_ACTION extra gives 0, which matches no branch, so nothing in the list
		// changes.
		if (requestCode == RESULT_EDIT_TWEET
				&& (resultCode == RESULT_OK && data != null)) {
			int type = data.getIntExtra(TWEET_ACTION, 0);
			if (type == TWEET_ACTION_ADD) {
				Tweet.TweetObject addItem = (Tweet.TweetObject) data.getSerializableExtra(TWEET_ACTION_DATA);
				// A new tweet goes to the top of the list.
				mData.add(0, addItem);
				adapter.resetData(mData);
				adapter.notifyDataSetChanged();
			} else if (type == TWEET_ACTION_DELETE) {
				long tid = data.getLongExtra(TWEET_ACTION_DATA, 0);
				// Removes only the first item whose tid matches; if none matches, the list is left
				// as it is.
				for (int i=0;i<mData.size();i++) {
					Tweet.TweetObject _item = mData.get(i);
					if (_item.tid == tid) {
						mData.remove(i);
						adapter.resetData(mData);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			} else if (type == TWEET_ACTION_CHANGED) {
				Log.i("[ZOZO]", "TWEET_ACTION_CHANGED");
				Tweet.TweetObject addItem = (Tweet.TweetObject) data.getSerializableExtra(TWEET_ACTION_DATA);
				if (addItem != null) {
					// Copies comments, likes and liked onto the existing object instead of
					// replacing it, so every other field of the listed tweet stays as loaded.
					for (int i=0;i<mData.size();i++) {
						Tweet.TweetObject _item = mData.get(i);
						if (_item.tid == addItem.tid) {
							_item.comments = addItem.comments;
							_item.likes = addItem.likes;
							_item.liked = addItem.liked;
							break;
						}
					}
				}
				adapter.resetData(mData);
				adapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns true only when the input was showing, and callers use that to treat the tap as
	 * "close input" and do nothing else. restoreSaveStop runs before clearContent, so it still
	 * sees the typed text.
	 */
	private boolean hideSoftkeyboard() {
		if (mEnterLayout.isShow() == false) {
			return false;
		}
		Log.d("[ZOZO]", "hideSoftkeyboard");
		mEnterLayout.restoreSaveStop();
		mEnterLayout.clearContent();
		mEnterLayout.hideKeyboard();
		mEnterLayout.hide();
		return true;
	}
	
	public void loadMore() {
		if (isLoading || !bCanLoadMore) {
			return;
		}
		Log.d("[ZOZO]", "tweet loadMore");
		willLoadMore = true;
		this.sendRequest();
	}

	@Override
	public void onRefresh() {
		if (isLoading) {
			return;
		}
		Log.d("[ZOZO]", "tweet onRefresh");
		willLoadMore = false;
		this.sendRequest();
	}
	
	private void sendRequest() {
		if (isLoading)
			return;
		isLoading = true;
		// The loading dialog appears only while the list is empty; otherwise the swipe spinner or
		// the footer is the only progress shown.
		if (mData.size() <= 0)
			this.showDialogLoading();

		RequestParams params = new RequestParams();
		params.put("type", "thread_list");
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		// For example, if the last loaded tweet has tid 500, load-more asks for tid=500 with
		// pagesize 20, and a refresh asks for tid=0.
		if (willLoadMore) {
			params.put("tid", lastid);
		} else {
			params.put("tid", 0);
		}
		params.put("pagesize", 20);
		WebMgr.instance().request_TweetsWithZip(params,
				new WebMgrCompletion() {
					@Override
					public void parseJson(JSONObject json, int error) {
						// Loading state and indicators are reset before the result is checked, so
						// a failed request does not block the next refresh.
						isLoading = false;
						E1_TweetActivity.this.swipeRefreshLayout
								.setRefreshing(false);
						E1_TweetActivity.this.hideDialogLoading();
						boolean bSuc = false;
						if (error == 0) {
							int status = json.optInt("status");
							if (status == 1) {
								bSuc = true;
								JSONArray dataArray = json.optJSONArray("data");
								if (dataArray != null && dataArray.length() > 0) {
									// The list is cleared only on a refresh that returned data, so
									// an empty refresh response leaves the old tweets on screen.
									if (!willLoadMore) {
										mData.clear();
									}
									for (int i = 0; i < dataArray.length(); i++) {
										JSONObject _item = dataArray
												.optJSONObject(i);
										// Null entries are skipped, so a page can add fewer items
										// than dataArray.length().
										if (_item == null) {
											continue;
										}
										Tweet.TweetObject thisObject = new Tweet.TweetObject();
										thisObject.fromJson(_item);
										mData.add(thisObject);
									}
									// The cursor is taken from the end of the whole list, which
									// after a load-more is the last item just added.
									lastid = mData.get(mData.size() - 1).tid;
									bCanLoadMore = true;
									adapter.resetData(mData);
									adapter.notifyDataSetChanged();
								} else {

									bCanLoadMore = false;
								}
								// Shows or hides the blank view by list size; on failure the false
								// flag is passed instead, and a tap on retry runs onRefresh.
								BlankViewDisplay.setBlank(mData.size(), this, true,
										blankLayout, onClickRetry);
							}
						}
						if (bSuc == false) {
							BlankViewDisplay.setBlank(mData.size(), this, false,
									blankLayout, onClickRetry);
						}
					}

					@Override
					public void done() {
					}
				});
	}
	
	View.OnClickListener onClickRetry = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			E1_TweetActivity.this.onRefresh();
		}
	};

	@Override
	public void onTweetClicked(Tweet.TweetObject tweet) {
		if (this.hideSoftkeyboard()) {
			return;
		}
		Intent intent = new Intent(this, TweetDetailActivity.class);
		intent.putExtra("tweetObject", tweet);
		startActivityForResult(intent, RESULT_EDIT_TWEET);
	}
	
	@Override
	public void onUserClicked(long globalkey) {
		if (this.hideSoftkeyboard()) {
			return;
		}
		Helper.gotoUserInfo(globalkey, this, false);
	}
	
	/**
	 * The Comment built from the tweet is stored as the EditText's tag, and onClickSendText later
	 * reads the tid from that tag.
	 */
	@Override
	public void onComment(final Tweet.TweetObject tweet, View v) {
		if (this.hideSoftkeyboard()) {
			return;
		}

		EditText comment = mEnterLayout.content;
		Tweet.Comment newobj = new Tweet.Comment(tweet);
		comment.setHint("评论");

		comment.setTag(newobj);
		mEnterLayout.closeEnterPanel();
		mEnterLayout.show();
		mEnterLayout.restoreLoad(newobj);

		// Scroll so that the tapped item stays visible above the input bar
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		int v_height = v.getHeight();
		int[] location2 = new int[2];
		listView.getLocationOnScreen(location2);
		int l_height = listView.getHeight();
		// The distance is the bottom of the tapped view plus the input bar height minus the bottom
		// of the list. For example, view bottom 900 + bar 100 - list bottom 960 = 40, so the list
		// scrolls 40 px and the item ends up above the bar.
		int d_height = location[1] + v_height + commonEnterRoot.getHeight() - (location2[1] + l_height);
		Log.i("[ZOZO]", "needScrollY = " + d_height);
		listView.smoothScrollBy(d_height, 1);
		
		comment.requestFocus();
		Global.popSoftkeyboard(this, comment, true);
	}
	
	View.OnClickListener onClickSendText = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String strContent = mEnterLayout.getContent().trim();
			// Text that is only whitespace is ignored, and no request is sent.
			if (strContent.length() == 0) {
				return;
			}
			showProgressBar(true);

			Tweet.Comment comment = (Tweet.Comment) mEnterLayout.content.getTag();
			final long tid = comment.tid;
			
			strContent = EmojiMapUtil.unicode2emoji(strContent);
			
			RequestParams params = new RequestParams();
			params.put("type", "reply");
			params.put("globalkey", Login.instance().globalkey);
			params.put("session", Login.instance().websession);
			params.put("tid", tid);
			params.put("message", strContent);
			WebMgr.instance().request_Tweet_DoComment(params,
					new WebMgrCompletion() {
						@Override
						public void parseJson(JSONObject json, int error) {
							showProgressBar(false);
							boolean bSuccess = false;

							if (error == 0) {
								int status = json.optInt("status");
								if (status == 1) {
									JSONObject dataobj = json
											.optJSONObject("data");
									if (dataobj != null) {
										bSuccess = true;
										final Tweet.Comment newobj = new Tweet.Comment();
										newobj.fromJson(dataobj);	
										Tweet.TweetObject ts = null;
										// The tweet is found again by tid, because the list may
										// have been refreshed while the request ran; if it is
										// gone, the comment is not added, but the input is still
										// cleared and closed.
										for(Tweet.TweetObject _itema:mData) {
											if (_itema.tid == tid) { 
												ts = _itema;
												break;
											}
										}
										if (ts != null) {
											ts.addNewComment(newobj);
											adapter.resetData(mData);
											adapter.notifyDataSetChanged();
										}
										mEnterLayout.clearContent();
										mEnterLayout.restoreDelete(newobj);	
										hideSoftkeyboard();
										showMiddleToast(R.string.tweet_comment_ok);
									}
								}
							}
							// A network error, a status other than 1 or a missing "data" object
							// all show the failure toast.
							if (bSuccess == false) {
								showMiddleToast(R.string.tweet_comment_failed);
							}
						}

						@Override
						public void done() {
						}
					});
		}
	};

	@Override
	public void onLike(final Tweet.TweetObject tweet) {
		RequestParams params = new RequestParams();
		if (tweet.liked) { 
			params.put("type", "like");
		} else	{
			params.put("type", "unlike");
		}
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		params.put("tid", tweet.tid);
		WebMgr.instance().request_Tweet_DoLike(params,
				new WebMgrCompletion() {
					@Override
					public void parseJson(JSONObject json, int error) {
						boolean bSuccess = false;

						if (error == 0) {
							int status = json.optInt("status");
							if (status == 1) {
								bSuccess = true;
							}
						}
						// On success the shared like record from Login is updated to match, and
						// the list is not redrawn.
						if (bSuccess) { //成功
							if (tweet.liked) {
								Login.instance().tweetLikeMgr().addLiked(tweet.tid);
							} else {
								Login.instance().tweetLikeMgr().removeLiked(tweet.tid);
							}
						} else {
							E1_TweetActivity.this.showMiddleToast(R.string.tweet_like_failed);
							tweet.liked = tweet.liked ? false : true;
							if (tweet.liked) {
								tweet.likes = tweet.likes + 1; 
							} else {
								tweet.likes = tweet.likes - 1;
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
	
	/**
	 * If the comment input was open, the tap only closes it. Otherwise a confirm dialog appears,
	 * and only its delete button calls deleteTweet.
	 */
	@Override
	public void onDelete(final Tweet.TweetObject tweet) {
		if (this.hideSoftkeyboard()) {
			return;
		}
		showDialog(getString(R.string.dlg_title_hint),
				getString(R.string.tweet_remove_hint),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteTweet(tweet);
					}
				},
				null,
				getString(R.string.txt_common_del),
				getString(R.string.btn_dialog_cancel));
	}

	/**
	 * Sends both tid and pid. On success it removes the first item with that tid; on failure the
	 * list is left as it is and a toast is shown.
	 */
	public void deleteTweet(final Tweet.TweetObject tweet) {
		RequestParams params = new RequestParams();
		params.put("type", "delete");
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		params.put("tid", tweet.tid);
		params.put("pid", tweet.pid);
		WebMgr.instance().request_Tweet_DeleteTweet(params,
				new WebMgrCompletion() {
					@Override
					public void parseJson(JSONObject json, int error) {
						boolean bSuccess = false;
						if (error == 0) {
							int status = json.optInt("status");
							if (status == 1) {
								bSuccess = true;
								for (int i = 0; i < mData.size(); i++) {
									if (mData.get(i).tid == tweet.tid) {
										mData.remove(i);
										break;
									}
								}
								adapter.resetData(mData);
								adapter.notifyDataSetChanged();
							}
						}
						if (bSuccess == false) {
							E1_TweetActivity.this.showMiddleToast(R.string.tweet_remove_failed);
						}
					}

					@Override
					public void done() {
					}
				});
	}

	/**
	 * Callback from the list footer; it goes through the same guards as loadMore.
	 */
	@Override
	public void onPullloadMore() {
		loadMore();
	}
	
}
