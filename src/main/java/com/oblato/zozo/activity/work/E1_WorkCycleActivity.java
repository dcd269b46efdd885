/*
 * Shows a paged list of tweets fetched from the server, where pull-to-refresh reloads from the
 * start and the footer's load-more appends the next page. Both paths go through sendRequest:
 * isLoading stops overlapping requests, willLoadMore tells the callback whether to clear or
 * append, and lastid carries the paging cursor. Comment, like and delete requests are sent per
 * tweet, and their results are applied to the shared mData list, which is then pushed back into
 * the adapter. Results from the send and detail screens come back through onActivityResult under
 * one request code. Several item actions first close an open input bar and go no further.
 */
package com.oblato.zozo.activity.work;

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
import com.oblato.zozo.activity.BaseActivity;
import com.oblato.zozo.activity.E1_1_TweetSendActivity;
import com.oblato.zozo.activity.TweetDetailActivity;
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
 * 工作圈
 */
public class E1_WorkCycleActivity
		extends
			BaseActivity
		implements
			SwipeRefreshLayout.OnRefreshListener,
			FootUpdate.LoadMore,
			TweetListListener
{
	/**
	 * Footer helper that calls loadMore through the FootUpdate.LoadMore interface; it is bound to
	 * listView in onCreate, so initViews must run first.
	 */
	private FootUpdate mFootUpdate = new FootUpdate();
	/**
	 * tid of the last tweet in mData, sent as the paging cursor on load-more; stays 0 until a page
	 * with data arrives.
	 */
	private long lastid = 0;
	private JazzyListView listView;
	/**
	 * Becomes true after a page returns data and false after an empty page, so loadMore stops
	 * asking once the server runs out.
	 */
	boolean bCanLoadMore = false;
	/**
	 * Set in sendRequest and cleared only in the request callback, so only one list request is in
	 * flight at a time.
	 */
	boolean isLoading = false;
	/**
	 * Read again inside the callback to choose clear or append; it cannot change mid-request
	 * because loadMore and onRefresh set it only while isLoading is false.
	 */
	boolean willLoadMore = false;
	private SwipeRefreshLayout swipeRefreshLayout;
	private View blankLayout;
	private View commonEnterRoot;// 输入栏布局
	/**
	 * Single list of tweets; after each change it is passed to adapter.resetData and then
	 * notifyDataSetChanged is called.
	 */
	protected ArrayList<Tweet.TweetObject> mData = new ArrayList<Tweet.TweetObject>();
	private E1_TweetAdapter adapter;

	/* 是否正在刷新 */
	protected final boolean isRefreshing()
	{
		return swipeRefreshLayout.isRefreshing();
	}

	/* 切换刷新状态 */
	protected final void setRefreshing(boolean refreshing)
	{
		swipeRefreshLayout.setRefreshing(refreshing);
	}

	/* 初始化刷新控件以及刷新事件。 */
	protected final void initRefreshLayout()
	{
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
		// 设置顶部刷新控件颜色
		swipeRefreshLayout.setColorSchemeResources(R.color.green);
	}

	/* 禁止下拉刷新 */
	protected final void disableRefreshing()
	{
		if (swipeRefreshLayout != null)
		{
			swipeRefreshLayout.setEnabled(false);
		}
	}

	/* 设置刷新样式是否可用 */
	protected final void enableSwipeRefresh(boolean enable)
	{
		swipeRefreshLayout.setEnabled(enable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.e1_activity_tweet);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Views must be found before FootUpdate and the adapter are bound to listView.
		initViews();
		initRefreshLayout();
		mFootUpdate.init(listView, mInflater, this);
		adapter = new E1_TweetAdapter(this, this, mData);
		listView.setAdapter(adapter);
		// The listener returns false, so touches still scroll and click the list after the input
		// bar is closed.
		listView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				/* 按下或移动时隐藏软键盘 */
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN :
						hideSoftkeyboard();// 隐藏软键盘
						break;
					case MotionEvent.ACTION_MOVE :
						hideSoftkeyboard();// 隐藏软键盘
						break;
					default :
						break;
				}

				return false;
			}
		});
		// onClickSendText is an instance field initializer, so it is already set when this runs.
		mEnterLayout = new EnterEmojiLayout(this, onClickSendText,
				EnterLayout.Type.TextOnly, EnterEmojiLayout.EmojiType.SmallOnly);
		mEnterLayout.hide();

		// First load goes through the refresh path with tid 0.
		onRefresh();// 刷新页面
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_tweet, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean zReturn = false;

		int id = item.getItemId();

		if (id == android.R.id.home)
		{
			finish();
			// Passing 0 for both animations closes the screen with no transition.
			overridePendingTransition(0, 0);
			zReturn = true;
		}

		switch (item.getItemId())
		{
			// The compose screen shares RESULT_EDIT_TWEET with the detail screen, so a new tweet
			// also comes back through onActivityResult; zReturn stays false here, so super still
			// sees the item.
			case R.id.action_new :
				Intent intent = new Intent(this, E1_1_TweetSendActivity.class);
				startActivityForResult(intent, RESULT_EDIT_TWEET);
				break;
		}

		return zReturn || super.onOptionsItemSelected(item);
	}

	private void initViews()
	{
		listView = (JazzyListView) findViewById(R.id.listView);
		blankLayout = findViewById(R.id.blankLayout);
		commonEnterRoot = findViewById(R.id.commonEnterRoot);

		listView.setTransitionEffect(new UpSlideInEffect());// 设置列表滑动效果
	}

	private static final int RESULT_EDIT_TWEET = 100;
	public static final String TWEET_ACTION = "ACTION";
	public static final String TWEET_ACTION_DATA = "DATA";
	public static final int TWEET_ACTION_ADD = 1;
	public static final int TWEET_ACTION_DELETE = 2;
	public static final int TWEET_ACTION_CHANGED = 3;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == RESULT_EDIT_TWEET)
		{
			if (data != null)
			{
				// A missing extra gives 0, which matches no action, so nothing changes.
				int nAction = data.getIntExtra(TWEET_ACTION, 0);
				if (nAction == TWEET_ACTION_ADD)
				{
					Tweet.TweetObject obj = (Tweet.TweetObject) data
							.getSerializableExtra(TWEET_ACTION_DATA);
					// New tweets go to the top, the same order a refresh shows.
					mData.add(0, obj);
					adapter.resetData(mData);
					adapter.notifyDataSetChanged();
				}
				else if (nAction == TWEET_ACTION_DELETE)
				{
					long tid = data.getLongExtra(TWEET_ACTION_DATA, 0);
					// Removes only the first tweet whose tid matches; a tid not in the list leaves
					// mData as it is.
					for (int i = 0; i < mData.size(); i++)
					{
						Tweet.TweetObject obj = mData.get(i);
						if (obj.tid == tid)
						{
							mData.remove(i);
							adapter.resetData(mData);
							adapter.notifyDataSetChanged();
							break;
						}
					}
				}
				else if (nAction == TWEET_ACTION_CHANGED)
				{
					Log.i("[ZOZO]", "TWEET_ACTION_CHANGED");
					Tweet.TweetObject obj2 = (Tweet.TweetObject) data
							.getSerializableExtra(TWEET_ACTION_DATA);
					// Only the comments, likes and liked fields are copied onto the existing
					// object, so the row keeps its other fields. The adapter is refreshed even
					// when obj2 is null or no tid matches.
					if (obj2 != null)
					{
						for (int i = 0; i < mData.size(); i++)
						{
							Tweet.TweetObject obj = mData.get(i);
							if (obj.tid == obj2.tid)
							{
								obj.comments = obj2.comments;
								obj.likes = obj2.likes;
								obj.liked = obj2.liked;
								break;// 找到就退出循环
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
	 * 隐藏键盘并把数据相应清空。
	 * 
	 * @return true如果执行了隐藏操作。
	 */
	private boolean hideSoftkeyboard()
	{
		// The return value tells callers whether this touch only closed the input bar, so that
		// same tap does not also open a tweet or a profile.
		if (!mEnterLayout.isShow())
			return false;// 如果没有显示，不执行任何操作

		boolean bReturn = false;
		if (mEnterLayout.isShow())
		{
			Log.d("[ZOZO]", "hideSoftkeyboard");

			// Runs restoreSaveStop before clearContent so the draft is handled before the text box
			// is emptied.
			mEnterLayout.restoreSaveStop();
			mEnterLayout.clearContent();

			mEnterLayout.hideKeyboard();
			mEnterLayout.hide();

			bReturn = true;
		}
		return bReturn;
	}

	@Override
	public void loadMore()
	{
		// Needs an earlier page with data; after an empty page, only a refresh turns load-more
		// back on.
		if (!isLoading && bCanLoadMore)
		{
			Log.d("[ZOZO]", "tweet loadMore");
			willLoadMore = true;
			sendRequest();
		}
	}

	@Override
	public void onRefresh()
	{
		// Refresh does not check bCanLoadMore, so it can always restart the list from tid 0.
		if (!isLoading)
		{
			Log.d("[ZOZO]", "tweet onRefresh");
			willLoadMore = false;
			sendRequest();
		}
	}

	/**
	 * 调用微博列表接口获取列表。
	 */
	private void sendRequest()
	{
		// The same guard as in the callers, so a direct call during a load is also ignored.
		if (isLoading)
			return;
		isLoading = true;

		/*
		 * 只有当没有数据的时候才显示，满屏的时候由刷新控件显示刷新状态。 请求loadMore时，此处判断false
		 */
		if (mData.size() <= 0)
		{
			// 开始请求数据
			showDialogLoading();
		}

		RequestParams params = new RequestParams();
		params.put("type", "thread_list");
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		// Example: a refresh sends tid 0 and gets 20 tweets; the next load-more sends the tid of
		// the 20th tweet.
		if (willLoadMore)
			params.put("tid", lastid);
		else
			params.put("tid", 0);
		params.put("pagesize", 20);
		WebMgr.instance().request_TweetsWithZip(params, new WebMgrCompletion()
		{
			@Override
			public void parseJson(JSONObject json, int error)
			{
				// Loading state and both spinners are reset before the result is checked, so a
				// failed request still lets the user retry.
				isLoading = false;
				swipeRefreshLayout.setRefreshing(false);
				hideDialogLoading();

				boolean bReturn = false;
				if (error == 0)
				{
					int status = json.optInt("status");
					if (status == 1)
					{
						JSONArray arr = json.optJSONArray("data");
						// An empty or missing array leaves mData as it is, even on refresh, and
						// only turns off load-more.
						if (arr != null && arr.length() > 0)
						{
							// Old rows are cleared only once a refresh has returned new rows, so a
							// failed refresh keeps the list on screen.
							if (!willLoadMore)
								mData.clear();
							for (int i = 0; i < arr.length(); i++)
							{
								JSONObject obj = arr.optJSONObject(i);
								if (obj != null)
								{
									Tweet.TweetObject tweet = new Tweet.TweetObject();
									tweet.fromJson(obj);
									mData.add(tweet);
								}
							}
							// mData cannot be empty here because at least one item arrived; with
							// 20 rows, this reads mData.get(19).tid.
							lastid = mData.get(mData.size() - 1).tid;// 取最后的一条的tid
							bCanLoadMore = true;
							adapter.resetData(mData);
							adapter.notifyDataSetChanged();
						}
						else
						{
							bCanLoadMore = false;
						}

						bReturn = true;

						// On success the blank view gets the current count; on error or a status
						// other than 1, the call below passes false with the onClickRetry handler.
						BlankViewDisplay.setBlank(mData.size(), this, true,
								blankLayout, onClickRetry);
					}
				}

				if (!bReturn)
				{
					BlankViewDisplay.setBlank(mData.size(), this, false,
							blankLayout, onClickRetry);
				}
			}

			@Override
			public void done()
			{
			}
		});
	}

	@Override
	public void onTweetClicked(Tweet.TweetObject tweet)
	{
		if (!hideSoftkeyboard())
		{
			Intent intent = new Intent(this, TweetDetailActivity.class);
			intent.putExtra("tweetObject", tweet);
			// The same request code as the compose screen, so comment, like and delete changes
			// made in detail flow back into mData.
			startActivityForResult(intent, RESULT_EDIT_TWEET);
		}
	}

	@Override
	public void onUserClicked(long globalkey)
	{
		if (!hideSoftkeyboard())
		{
			Helper.gotoUserInfo(globalkey, this, false);
		}
	}

	@Override
	public void onComment(Tweet.TweetObject tweet, View view)
	{
		if (!hideSoftkeyboard())
		{
			EditText etext = mEnterLayout.content;
			// The new Comment is kept as the text box tag; onClickSendText reads it back to learn
			// which tweet gets the reply.
			Tweet.Comment newone = new Tweet.Comment(tweet);
			etext.setHint("\u8bc4\u8bba");
			etext.setTag(newone);
			mEnterLayout.closeEnterPanel();
			mEnterLayout.show();
			// Loads any draft saved for this comment into the box.
			mEnterLayout.restoreLoad(newone);

			// 获取view(当前正点击的条目）Y坐标
			int[] firstPosition = new int[2];
			view.getLocationOnScreen(firstPosition); // 获得点击条目的Y坐标
			int itemHeight = view.getHeight();

			// 获取列表的Y坐标
			int[] listViewPosition = new int[2];
			listView.getLocationOnScreen(listViewPosition);
			int listViewBottomLine = listViewPosition[1] + listView.getHeight();// 列表的底部Y坐标

			// 计算需要滚动的距离，使条目不被输入栏遮挡
			int needScrollY = firstPosition[1]
					+ itemHeight
					+ commonEnterRoot.getHeight()
					- listViewBottomLine;
			Log.i("[ZOZO]", "needScrollY = " + needScrollY);
			// A 1 ms duration makes the scroll almost instant.
			listView.smoothScrollBy(needScrollY, 1);

			etext.requestFocus();

			Global.popSoftkeyboard(this, etext, true);
		}
	}

	EnterEmojiLayout mEnterLayout;
	View.OnClickListener onClickSendText = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String content = mEnterLayout.getContent().trim();
			// Text that is blank after trimming sends nothing.
			if (content.length() != 0)
			{
				showProgressBar(true);
				Tweet.Comment comment = (Tweet.Comment) mEnterLayout.content.getTag();
				// final so the callback can find the tweet by tid after the request returns.
				final long tid = comment.tid;
				// Converted before sending, so the message carries the text as
				// EmojiMapUtil.unicode2emoji returns it.
				content = EmojiMapUtil.unicode2emoji(content);
				RequestParams params = new RequestParams();
				params.put("type", "reply");
				params.put("globalkey", Login.instance().globalkey);
				params.put("session", Login.instance().websession);
				params.put("tid", tid);
				params.put("message", content);

				WebMgr.instance().request_Tweet_DoComment(params,
						new WebMgrCompletion()
						{
							@Override
							public void parseJson(JSONObject json, int error)
							{
								showProgressBar(false);

								boolean bReturn = false;
								if (error == 0)
								{
									int status = json.optInt("status");
									if (status == 1)
									{
										JSONObject obj = json
												.optJSONObject("data");
										if (obj != null)
										{
											bReturn = true;

											Tweet.Comment comment = new Tweet.Comment();
											comment.fromJson(obj);
											Tweet.TweetObject tweet = null;
											// The tweet is looked up again because mData may have
											// been reloaded while the request ran. If it is gone,
											// the comment is not added, but the box is still
											// cleared and the success toast is shown.
											for (Tweet.TweetObject obj2 : mData)
											{
												if (obj2.tid == tid)
												{
													tweet = obj2;
													break;
												}
											}
											if (tweet != null)
											{
												tweet.addNewComment(comment);
												adapter.resetData(mData);
												adapter
														.notifyDataSetChanged();
											}
											mEnterLayout.clearContent();
											// Drops the saved draft so the next comment on this
											// tweet starts empty.
											mEnterLayout
													.restoreDelete(comment);
											hideSoftkeyboard();

											showMiddleToast(R.string.tweet_comment_ok);
										}
									}
								}

								if (!bReturn)
								{
									showMiddleToast(R.string.tweet_comment_failed);
								}
							}

							@Override
							public void done()
							{
							}
						});
			}
		}
	};

	@Override
	public void onLike(final Tweet.TweetObject tweet)
	{
		RequestParams params = new RequestParams();
		// tweet.liked is taken as the state being requested: true sends like, false sends unlike.
		if (tweet.liked)
			params.put("type", "like");
		else
			params.put("type", "unlike");
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		params.put("tid", tweet.tid);
		WebMgr.instance().request_Tweet_DoLike(params, new WebMgrCompletion()
		{
			@Override
			public void parseJson(JSONObject json, int error)
			{
				boolean bReturn = false;

				if (error == 0)
				{
					int status = json.optInt("status");
					if (status == 1)
					{
						bReturn = true;
					}
				}

				if (bReturn)
				{
					/* 缓存点赞状态 */
					if (tweet.liked)
						Login.instance().tweetLikeMgr().addLiked(tweet.tid);
					else
						Login.instance().tweetLikeMgr().removeLiked(tweet.tid);
				}
				else
				{
					showMiddleToast(R.string.tweet_like_failed);

					/* 失败要还原回去 */
					tweet.liked = !tweet.liked;
					if (tweet.liked)
						tweet.likes++;
					else
					{
						tweet.likes--;
						if (tweet.likes < 0)
							tweet.likes = 0;
					}

					// The same objects are shown, so notifying the adapter is enough without
					// resetData.
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void done()
			{
			}
		});
	}

	@Override
	public void onDelete(final Tweet.TweetObject tweet)
	{
		if (!hideSoftkeyboard())
		{
			// 弹窗提示删除
			showDialog(getString(R.string.dlg_title_hint),
					getString(R.string.tweet_remove_hint),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							deleteTweet(tweet);
						}
					}, null, getString(R.string.txt_common_del),
					getString(R.string.btn_dialog_cancel));
		}
	}

	@Override
	public void onPullloadMore()
	{
		// Goes through loadMore, so the same isLoading and bCanLoadMore checks apply.
		loadMore();
	}

	public void deleteTweet(final Tweet.TweetObject tweet)
	{
		RequestParams params = new RequestParams();
		params.put("type", "delete");
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		params.put("tid", tweet.tid);
		// Both tid and pid of the tweet are sent.
		params.put("pid", tweet.pid);
		WebMgr.instance().request_Tweet_DeleteTweet(params,
				new WebMgrCompletion()
				{
					@Override
					public void parseJson(JSONObject json, int error)
					{
						boolean bReturn = false;

						if (error == 0)
						{
							int status = json.optInt("status");
							if (status == 1)
							{
								// Only the first matching tid is removed, and the adapter is
								// refreshed even if the tweet was already gone.
								for (int i = 0; i < mData.size(); i++)
								{
									if (mData.get(i).tid == tweet.tid)
									{
										mData.remove(i);
										break;
									}
								}
								adapter.resetData(mData);
								adapter.notifyDataSetChanged();

								bReturn = true;
							}
						}

						if (!bReturn)
						{
							showMiddleToast(R.string.tweet_remove_failed);
						}
					}

					@Override
					public void done()
					{
					}
				});
	}

	/**
	 * Given to BlankViewDisplay so the blank view can start a fresh refresh.
	 */
	View.OnClickListener onClickRetry = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			onRefresh();
		}
	};
}
